/*
 * Checks whether the device reports any camera, and makes new call ids as random UUID strings.
 */
package com.calvodor.multiVoice.util;

import android.hardware.Camera;

import java.util.UUID;

public class Util {

	public static boolean checkCameraHardware() {
		return Camera.getNumberOfCameras() > 0;
	}

	public static String createNewCallId() {
		return UUID.randomUUID().toString();
	}
}
