/*
 * Carries a web viewer's URL and tool-bar flag through intents and fragment arguments as a
 * Parcelable. writeToParcel writes the URL and then the flag, and CREATOR reads them back in that
 * same order. A field added to one side must be added to the other at the same position.
 */
package com.elnoren.mobile.webapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a web page viewer shows: its URL, and whether the client's tool bar is used (1) or not (0).
 */
public class WebViewerParams implements Parcelable {

	private String url;
	private int useClientTool;

	public WebViewerParams() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getUseClientTool() {
		return useClientTool;
	}

	public void setUseClientTool(int useClientTool) {
		this.useClientTool = useClientTool;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(useClientTool);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WebViewerParams> CREATOR = new Creator<WebViewerParams>() {
		@Override
		public WebViewerParams createFromParcel(Parcel in) {
			WebViewerParams params = new WebViewerParams();
			params.url = in.readString();
			params.useClientTool = in.readInt();
			return params;
		}

		@Override
		public WebViewerParams[] newArray(int size) {
			return new WebViewerParams[size];
		}
	};
}
