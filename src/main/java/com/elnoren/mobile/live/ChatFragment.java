/*
 * Builds the chat view in code: a list over the fragment's messages fills the space above an input
 * bar with a text box and a send button. Sending trims the text and skips it if blank. Otherwise
 * it appends a ChatMessage built from the current user's real name, the text and the live time
 * from the callback, then redraws the list.
 */
package com.elnoren.mobile.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.app.BaseFragment;
import com.elnoren.mobile.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat of a live room: the messages, and a box to send one. Each message is tagged with the
 * time of the live that the {@link DanMuTimeCallback} gives.
 */
public class ChatFragment extends BaseFragment {

	public interface DanMuTimeCallback {
		String getDanMuTime();
	}

	/**
	 * Kept in the fragment, not the view, so a rebuilt view gets a new adapter over the same
	 * messages.
	 */
	private final List<ChatMessage> messages = new ArrayList<>();
	private DanMuTimeCallback danMuTimeCallback;
	private ChatMessageAdapter adapter;

	public void setDanMuTimeCallback(DanMuTimeCallback callback) {
		this.danMuTimeCallback = callback;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		ListView listView = new ListView(getActivity());
		listView.setId(R.id.lv_chat);
		adapter = new ChatMessageAdapter(getActivity(), messages);
		listView.setAdapter(adapter);
		// Height 0 with weight 1 lets the list take whatever height the input bar leaves.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout inputBar = new LinearLayout(getActivity());
		final EditText input = new EditText(getActivity());
		input.setId(R.id.et_chat);
		input.setHint(R.string.live_chat_hint);
		inputBar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(getActivity());
		send.setId(R.id.btn_send);
		send.setText(R.string.live_chat_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (text.length() > 0) {
					// Without a callback, the time is an empty string.
					messages.add(new ChatMessage(LoginManager.getInstance(getActivity()).getCurrentUser().getRealName(),
							text, danMuTimeCallback == null ? "" : danMuTimeCallback.getDanMuTime()));
					// The adapter holds this same list, so notifying it is what makes the new row
					// appear.
					adapter.notifyDataSetChanged();
					input.setText("");
				}
			}
		});
		inputBar.addView(send);
		root.addView(inputBar);
		return root;
	}
}
