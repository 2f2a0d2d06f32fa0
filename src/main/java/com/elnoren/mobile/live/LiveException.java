/*
 * Checked exception for a live that cannot be handled, carrying a message.
 */
package com.elnoren.mobile.live;

public class LiveException extends Exception {
	public LiveException(String message) {
		super(message);
	}
}
