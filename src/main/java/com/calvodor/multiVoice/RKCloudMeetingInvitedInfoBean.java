package com.calvodor.multiVoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation to a meeting (a type-6 message of type "INV"): the room, who invites, the meeting
 * type and when.
 */
public class RKCloudMeetingInvitedInfoBean {
	public String roomId;
	public String inviter;
	public int meetingType;
	public long time;

	/** The invitation in the message, or null when it is not one. */
	public static RKCloudMeetingInvitedInfoBean parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (!"INV".equals(obj.optString("type"))) {
				return null;
			}
			RKCloudMeetingInvitedInfoBean bean = new RKCloudMeetingInvitedInfoBean();
			bean.roomId = obj.getString("room");
			bean.inviter = obj.optString("srcname", "");
			bean.meetingType = obj.optInt("mtype", RKCloudMeetingType.MEETING_TYPE_AUDIO.getMeetingType());
			bean.time = obj.optLong("time");
			return bean;
		} catch (JSONException e) {
			return null;
		}
	}
}
