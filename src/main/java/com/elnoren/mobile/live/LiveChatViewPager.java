package com.elnoren.mobile.live;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pages of a live room's chat area: chat, courseware, introduction.
 */
public class LiveChatViewPager extends ViewPager {
	public LiveChatViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
