package com.fanzhou.util;

/**
 * Another name of {@link ToastUtil}.
 */
public class ToastUtils extends ToastUtil {
}
