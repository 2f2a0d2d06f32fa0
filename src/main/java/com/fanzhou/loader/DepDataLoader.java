package com.fanzhou.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.fanzhou.to.TData;
import com.fanzhou.util.NetUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Fetches the "url" argument and parses the answer ({"result", "errorMsg", "data"}) into a
 * {@link TData}: its data is one {@code dataClass}, or with {@code dataIsList} its list holds them. An answer that can't be had or
 * read gives result 0 with a message.
 */
public class DepDataLoader<T> extends AsyncTaskLoader<TData<T>> {

    private final String url;
    private final Class<T> dataClass;
    private final boolean dataIsList;

    public DepDataLoader(Context context, Bundle args, Class<T> dataClass, boolean dataIsList) {
        super(context);
        this.url = args.getString("url");
        this.dataClass = dataClass;
        this.dataIsList = dataIsList;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public TData<T> loadInBackground() {
        String json = NetUtil.getString(url);
        TData<T> data = new TData<>();
        if (json == null) {
            data.setErrorMsg("network error");
            return data;
        }
        try {
            JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
            Gson gson = new Gson();
            data.setErrorMsg(answer.has("errorMsg") ? answer.get("errorMsg").getAsString() : null);
            if (answer.has("data")) {
                if (dataIsList) {
                    data.setList(gson.fromJson(answer.get("data"),
                            TypeToken.getParameterized(ArrayList.class, dataClass).getType()));
                } else {
                    data.setData(gson.fromJson(answer.get("data"), dataClass));
                }
            }
            data.setResult(answer.get("result").getAsInt());
        } catch (RuntimeException e) {
            data.setResult(0);
            data.setErrorMsg("bad answer");
        }
        return data;
    }
}
