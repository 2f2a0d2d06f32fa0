package com.elnoren.mobile.live;

/**
 * How the live window is shown.
 */
public enum WindowStyle {
	NORMAL, FULL_SCREEN, FLOAT
}
