/*
 * Feeds a list widget with chat rows: each newly inflated item_live_cxim row has its
 * LiveChatItemView found once and cached in a holder stored as the view's tag, so recycled rows
 * skip the lookup. Every getView call then pushes the ChatMessage at that position into the view's
 * time tag and message.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnoren.mobile.R;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

	private Context mContext;
	private List<ChatMessage> mItems;

	public ChatMessageAdapter(Context context, List<ChatMessage> items) {
		this.mContext = context;
		this.mItems = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, and getItem likewise returns null instead of failing.
		return null == mItems ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null == mItems ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatItemViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_live_cxim, null);

			holder = new ChatItemViewHolder();
			holder.chatItemView = convertView.findViewById(R.id.item_live_chat_view);

			convertView.setTag(holder);
		} else {
			// A recycled view carries the holder that was attached when this adapter inflated it.
			holder = (ChatItemViewHolder) convertView.getTag();
		}

		ChatMessage message = (ChatMessage) getItem(position);

		LiveChatItemView chatItemView = holder.chatItemView;

		chatItemView.setTimeTag(message);

		chatItemView.setMessage(message);

		return convertView;
	}

	private class ChatItemViewHolder {
		LiveChatItemView chatItemView;
	}
}
