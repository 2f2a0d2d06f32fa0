/*
 * Builds every adapter row at once inside one LinearLayout, the single child a
 * HorizontalScrollView allows, and passes a tap to the listener with the row's position.
 */
package com.elnoren.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's rows side by side and scrolls horizontally, and tells which row
 * is tapped.
 */
public class HorizontalListView extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	private final LinearLayout row;
	private OnItemClickListener onItemClickListener;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout is horizontal by default, which lays the rows side by side.
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// No view is recycled and the adapter is not observed, so changes show only after
			// setAdapter runs again.
			View item = adapter.getView(i, null, row);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set before or after
					// setAdapter.
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(position);
					}
				}
			});
			row.addView(item);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
}
