package com.fanzhou.to;

import java.util.ArrayList;

/**
 * A server answer: its result (1 is success), its message, and its data, one item or a list.
 */
public class TData<T> {

    private int result;
    private String errorMsg;
    private T data;
    private ArrayList<T> list;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ArrayList<T> getList() {
        return list;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
    }
}
