/*
 * Base type for push messages. build() reads the "type" field of a JSON string and hands the
 * object to the matching parser, and the static helpers read fields with default values.
 */
package com.calvodor.sdkbase.impl;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONObject;

/**
 * 推送到客户端的消息
 */
public abstract class PushMsg {

	private static final String TAG = PushMsg.class.getSimpleName();

	/**
	 * 消息类型
	 */
	public abstract String getType();

	/**
	 * 把消息对象打包成JSON
	 */
	public abstract String getJson();

	/**
	 * 解析JSON字符串，未知类型或解析失败时返回null
	 */
	public static PushMsg build(String content) {
		// Returns null for null or empty content, for an unknown type, and for any parse error. A
		// missing "type" key throws inside the try and is caught there.
		PushMsg msg = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject jo = new JSONObject(content);
				String type = jo.getString("type");
				if (PPM.TYPE.equals(type)) {
					msg = PPM.parseNotifyMsg(jo);
				} else if ("PPMC".equals(type)) {
					// "PPMC" is parsed as a PPM, so getType() on the result returns "PPM".
					msg = PPM.parseNotifyMsg(jo);
				}

				else {
					RKCloudLog.w(TAG, "unKnow message = " + content);

				}

			} catch (Exception e) {
				RKCloudLog.e(TAG, "build -- error info=" + e.getMessage(), e);
			}
		}
		return msg;
	}

	/**
	 * Returns "" when the key is absent, and also when reading it throws, after logging the key.
	 */
	static String getString(JSONObject jo, String key) {
		String result = "";
		try {
			result = jo.has(key) ? jo.getString(key) : "";
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
		}
		return result;
	}

	static int getInt(JSONObject jo, String key) {
		int result = 0;
		try {
			result = jo.has(key) ? jo.getInt(key) : 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		}
		return result;
	}

	static long getLong(JSONObject jo, String key) {
		long result = 0;
		try {
			result = jo.has(key) ? jo.getLong(key) : 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		}
		return result;
	}

}
