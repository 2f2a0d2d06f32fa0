package com.elnoren.mobile.live;

/**
 * A chat message of a live room: who sent it, what, and at which time of the live.
 */
public class ChatMessage {
	private final String sender;
	private final String content;
	private final String time;

	public ChatMessage(String sender, String content, String time) {
		this.sender = sender;
		this.content = content;
		this.time = time;
	}

	public String getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
