package com.fanzhou.util;

public class HttpUtil {

	/** The body of a GET of the URL, or null when it can't be had. */
	public static String get(String url) {
		return NetUtil.getString(url);
	}
}
