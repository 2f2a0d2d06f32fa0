package com.calvodor.android.http;

/**
 * The progress of a request, as {@link com.calvodor.sdkbase.Progress}.
 */
public class Progress extends com.calvodor.sdkbase.Progress {
}
