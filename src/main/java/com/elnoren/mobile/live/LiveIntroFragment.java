/*
 * Builds the introduction view in code: a vertical, padded layout holding the live's title in
 * larger text and its introduction below, both read from the parcelled live parameters.
 */
package com.elnoren.mobile.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.app.BaseFragment;

/**
 * The introduction of a live: the title and introduction of its "liveParams" argument.
 */
public class LiveIntroFragment extends BaseFragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The arguments must carry a "liveParams" parcelable, which is read again on every view
		// creation.
		LiveParams liveParams = getArguments().getParcelable("liveParams");
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		int padding = getResources().getDimensionPixelSize(R.dimen.live_padding);
		root.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(getActivity());
		// Size 18 is in scaled pixels, the TextView default unit, so it follows the user's font
		// scale.
		title.setTextSize(18);
		title.setTextColor(getResources().getColor(R.color.color_333333));
		title.setText(liveParams.getLiveTitle());
		root.addView(title);
		TextView introduce = new TextView(getActivity());
		introduce.setTextColor(getResources().getColor(R.color.color_333333));
		introduce.setText(liveParams.getLiveIntroduce());
		root.addView(introduce);
		return root;
	}
}
