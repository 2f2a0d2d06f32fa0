/*
 * Shows a horizontal strip of video filters and applies the tapped one to the streamer held by
 * LiveStreamManager2. The strip is built from one static list of title and icon maps shared by all
 * instances. Nothing appears until setupAdapter is called, which inflates the portrait layout into
 * this view and binds the list through a SimpleAdapter. In landscape setupAdapter adds nothing.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.elnoren.core.widget.HorizontalListView;
import com.elnoren.mobile.R;
import com.ksyun.media.streamer.kit.KSYStreamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveFilterView extends RelativeLayout {
	/**
	 * Titles and icons are parallel arrays matched by index, with 14 entries each. The static
	 * block reads filterIcons[i] for every title, so adding a title without an icon would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] filterTitles = {
			"原图", "小清新", "靓丽", "甜美", "怀旧", "蓝调", "老照片", "樱花",
			"樱花(补光)", "红润(补光)", "阳光(补光)", "红润", "阳光", "自然" };

	private static final int[] filterIcons = {
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher,
			R.mipmap.ic_launcher, R.mipmap.ic_launcher
	};

	private static final List<Map<String, Object>> filterItems;

	static {
		// The "title" and "image" keys must match the from array given to SimpleAdapter below, or
		// those views stay unbound.
		filterItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < filterTitles.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("title", filterTitles[i]);
			item.put("image", filterIcons[i]);
			filterItems.add(item);
		}
	}

	public LiveFilterView(Context context) {
		super(context);
	}

	public LiveFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LiveFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setupAdapter(Context context, boolean isLandscape) {
		if (!isLandscape) {
			// Inflating with this as the root attaches the layout to this view and returns this
			// view, so findViewById searches inside the inflated layout.
			View view = LayoutInflater.from(context).inflate(R.layout.view_filters_protrait, this);
			HorizontalListView lv = view.findViewById(R.id.filter_listview);
			SimpleAdapter adapter = new SimpleAdapter(context,
					filterItems, R.layout.item_view_filter_portrait,
					new String[]{ "title", "image" },
					new int[]{ R.id.filter_title, R.id.filter_image });
			lv.setAdapter(adapter);
			// the n-th filter of the strip is the streamer's filter n
			lv.setOnItemClickListener(new HorizontalListView.OnItemClickListener() {
				@Override
				public void onItemClick(int position) {
					// The streamer is fetched again on each tap rather than kept, so a tap always
					// uses whatever streamer the manager holds at that moment.
					KSYStreamer streamer = LiveStreamManager2.getInstance().getStreamer();
					streamer.getImgTexFilterMgt().setFilter(streamer.getGLRender(), position);
				}
			});
		}
	}
}
