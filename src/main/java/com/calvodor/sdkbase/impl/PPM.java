/*
 * A PushMsg of type "PPM" that carries content, sender and time. parseNotifyMsg() fills these from
 * the JSON keys "content", "srcname" and "time", and getJson() writes them back under the same
 * keys together with "type".
 */
package com.calvodor.sdkbase.impl;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PPM extends PushMsg {

	public static final String TYPE = "PPM";

	public String content;

	public String sender;

	public long time;

	/**
	 * The lenient helpers mean a missing or wrongly typed key gives "" or 0 instead of an
	 * exception.
	 */
	public static PPM parseNotifyMsg(JSONObject jo) {

		PPM obj = new PPM();
		obj.time = getLong(jo, "time");

		obj.sender = getString(jo, "srcname");

		obj.content = getString(jo, "content");

		return obj;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", TYPE);
			jo.put("srcname", sender);
			jo.put("time", time);
			jo.put("content", content);
		} catch (JSONException e) {
			// On a JSON error the returned string holds only the keys added before the failure.
			RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
		}
		return jo.toString();
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(TYPE).append("[");
		sb.append("sender=").append(sender).append(", ");
		sb.append("time=").append(time).append(", ");
		sb.append("content=").append(content).append("]");
		return sb.toString();
	}

}
