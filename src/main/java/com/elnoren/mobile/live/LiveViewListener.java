/*
 * Told once a view of a live has been reported.
 */
package com.elnoren.mobile.live;

public interface LiveViewListener {
	void onViewReported();
}
