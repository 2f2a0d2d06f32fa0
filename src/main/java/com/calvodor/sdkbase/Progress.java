package com.calvodor.sdkbase;

/**
 * The progress of a request.
 */
public class Progress {
}
