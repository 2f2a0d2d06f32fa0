/*
 * A chat row that finds its two text views once inflated and fills them from a ChatMessage.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.mobile.R;

/**
 * One chat row: the time tag of the message, then its sender and text.
 */
public class LiveChatItemView extends LinearLayout {

	private TextView timeView;
	private TextView messageView;

	public LiveChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the setters must not run before this.
		timeView = (TextView) findViewById(R.id.tv_chat_time);
		messageView = (TextView) findViewById(R.id.tv_chat_message);
	}

	public void setTimeTag(ChatMessage message) {
		// An empty or null time hides the tag, so no blank line is left above the message.
		timeView.setVisibility(TextUtils.isEmpty(message.getTime()) ? GONE : VISIBLE);
		timeView.setText(message.getTime());
	}

	public void setMessage(ChatMessage message) {
		messageView.setText(message.getSender() + "：" + message.getContent());
	}
}
