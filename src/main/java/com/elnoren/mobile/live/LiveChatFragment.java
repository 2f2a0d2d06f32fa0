/*
 * Builds the live room's pager with a chat page, an optional courseware web page and an optional
 * introduction page, plus a tab bar whose underline slides to the selected page. onCreateView runs
 * initArguments, initViews and bindClicks in that order, because the pages and click targets
 * depend on flags and sizes read from the arguments. Page indexes follow the order in which pages
 * are added to fragments, and both the click handlers and PageChangeListener assume that order.
 * currentTab remembers the previous page so the underline can animate from its old slot, each slot
 * being the screen width divided by the page count.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.app.BaseFragment;
import com.elnoren.mobile.login.AccountManager;
import com.elnoren.mobile.webapp.WebViewerParams;
import com.elnoren.mobile.webapp.ui.WebAppViewerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> 直播间聊天、直播简介Fragment </p>
 */
public class LiveChatFragment extends BaseFragment {

	private Context context;
	private ImageView underline;
	private LiveChatViewPager viewPager;
	private final List<Fragment> fragments = new ArrayList<>();
	/**
	 * Page that was shown before the latest selection; PageChangeListener reads it as the
	 * underline's start slot and then overwrites it.
	 */
	private int currentTab = 0;
	private TextView tabChat, tabIntroduction, tabCourseWare;
	private LiveParams liveParams;
	private int type;
	private RelativeLayout headView;
	private int screenWidth;
	/**
	 * Set by the host through setDanMuTimeProvider; while it is null, the chat fragment's callback
	 * gets an empty string.
	 */
	private DanMuTimeProvider danMuTimeProvider;
	private InputMethodManager inputMethodManager;
	private boolean hasIntro;
	private boolean showWebTab;
	private View rootView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
		initArguments();
		initViews();
		bindClicks();
		return rootView;
	}

	private void initArguments() {

		context = getActivity();
		// The arguments must carry a "liveParams" parcelable, since the next lines dereference it.
		liveParams = getArguments().getParcelable("liveParams");
		type = getArguments().getInt("type");

		String title = liveParams.getLiveTitle();
		String text = liveParams.getLiveIntroduce();

		// The intro page appears if either the title or the introduction text is non-empty.
		hasIntro = !TextUtils.isEmpty(title) || !TextUtils.isEmpty(text);
		// The courseware page requires source "19" and a live whose puid differs from the
		// signed-in account's puid.
		showWebTab = "19".equals(liveParams.getSource()) && !isOwnLive(context, liveParams);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
	}

	private void initViews() {

		viewPager = rootView.findViewById(R.id.live_viewpager);

		ChatFragment chatFragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("liveParams", liveParams);
		bundle.putInt("type", type);
		chatFragment.setArguments(bundle);
		// Chat is always page 0, which tabChat's click relies on.
		fragments.add(chatFragment);

		//课件
		if (showWebTab) {
			WebViewerParams params = new WebViewerParams();
			params.setUseClientTool(0);
			params.setUrl(GroupFolderUrls.getLiveCoursewareUrl(liveParams.getStreamName()));
			Fragment coursewareFragment = WebAppViewerFragment.newInstance(params);
			// When present, courseware is page 1, which pushes the intro page to index 2.
			fragments.add(coursewareFragment);
		}

		//直播简介
		if (hasIntro) {
			LiveIntroFragment introFragment = new LiveIntroFragment();
			Bundle introBundle = new Bundle();
			introBundle.putParcelable("liveParams", liveParams);
			introFragment.setArguments(introBundle);
			fragments.add(introFragment);
		}

		viewPager.setAdapter(new ChatPagerAdapter(getChildFragmentManager(), fragments));
		// The listener is only needed when there is more than one page to switch between.
		if (showWebTab || hasIntro) {
			viewPager.addOnPageChangeListener(new PageChangeListener());
		} else {
			viewPager.addOnPageChangeListener(null);
		}

		headView = rootView.findViewById(R.id.rlo_head_view);
		tabChat = rootView.findViewById(R.id.tv_live_cxim);                          //聊天
		tabCourseWare = rootView.findViewById(R.id.tv_live_course_ware);     //课件
		tabIntroduction = rootView.findViewById(R.id.tv_live_introduction);  //简介
		underline = rootView.findViewById(R.id.underline);                  //标签栏下划线
		// Kept hidden until the posted runnable has moved it under the chat tab.
		underline.setVisibility(View.INVISIBLE);

		if (showWebTab || hasIntro) {
			headView.setVisibility(View.VISIBLE);
			tabCourseWare.setVisibility(showWebTab ? View.VISIBLE : View.GONE);
			tabIntroduction.setVisibility(hasIntro ? View.VISIBLE : View.GONE);
		} else {
			headView.setVisibility(View.GONE);
		}

		//设置弹幕时间回调
		chatFragment.setDanMuTimeCallback(new ChatFragment.DanMuTimeCallback() {
			@Override
			public String getDanMuTime() {
				return null == danMuTimeProvider ? "" : danMuTimeProvider.getDanMuTime2();
			}
		});

		// Posting defers the work until the view has been laid out, so underline.getWidth()
		// returns a measured width rather than 0. With 1080 px, 3 pages and a 100 px line, the
		// start offset is 1080 / 3 / 2 - 50 = 130.
		headView.post(new Runnable() {
			@Override
			public void run() {

				//默认显示聊天
				float underlineWidth = underline.getWidth();
				float scrollX = (float) screenWidth / fragments.size() / 2f - underlineWidth / 2f;
				TranslateAnimation animation = new TranslateAnimation(0, scrollX, 0, 0);
				// Fill-after keeps the line drawn at its end offset, since a TranslateAnimation
				// moves only the drawing, not the view's layout position.
				animation.setFillAfter(true);
				animation.setDuration(50);
				underline.startAnimation(animation);
				underline.setVisibility(View.VISIBLE);
				setTabColors(R.color.tab_live_chat, R.color.color_333333, R.color.color_333333);
			}

		});
	}

	private void bindClicks() {
		//Tab点击事件，跳转对应的页面
		tabChat.setOnClickListener(new View.OnClickListener() {       //聊天
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(0, true);
			}
		});

		tabCourseWare.setOnClickListener(new View.OnClickListener() {   //课件
			@Override
			public void onClick(View view) {
				hideKeyboard();
				// The courseware tab is only visible when its page exists, and that page is always
				// index 1.
				viewPager.setCurrentItem(1, true);
			}
		});

		tabIntroduction.setOnClickListener(new View.OnClickListener() { //简介
			@Override
			public void onClick(View view) {
				hideKeyboard();
				// The intro page is index 2 after a courseware page and index 1 without one,
				// matching the order in initViews.
				if (showWebTab) {
					viewPager.setCurrentItem(2, true);
				} else {
					viewPager.setCurrentItem(1, true);
				}
			}
		});
	}

	private void hideKeyboard() {
		// Any view's window token identifies this window to the input method manager;
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
		inputMethodManager.hideSoftInputFromWindow(tabIntroduction.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void setTabColors(int chatColor, int courseWareColor, int introductionColor) {
		tabChat.setTextColor(getResources().getColor(chatColor));
		tabCourseWare.setTextColor(getResources().getColor(courseWareColor));
		tabIntroduction.setTextColor(getResources().getColor(introductionColor));
	}

	private void animateUnderline(float from, float to) {
		// from and to are x offsets from the underline's laid-out position, as computed by
		// PageChangeListener.
		TranslateAnimation animation = new TranslateAnimation(from, to, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(200);
		underline.startAnimation(animation);
	}

	private boolean isOwnLive(Context context, LiveParams liveParams) {

		AccountManager accountManager = AccountManager.getInstance(context);
		String uid = accountManager.getAccount().getPuid();

		// The account puid is compared as a string, so the live's puid is turned into text first;
		// a null liveParams counts as not own.
		if (liveParams != null && TextUtils.equals("" + liveParams.getPuid(), uid)) {
			return true;
		}
		return false;
	}

	public void setDanMuTimeProvider(DanMuTimeProvider danMuTimeProvider) {
		this.danMuTimeProvider = danMuTimeProvider;
	}

	public interface DanMuTimeProvider {
		String getDanMuTime2();
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			// The underline x for slot i is i * tabWidth + scrollX. For example, 1080 px, 2 pages
			// and a 100 px line give tabWidth 540, scrollX 220, and slot 1 at 760.
			float tabWidth = (float) screenWidth / fragments.size();
			float underlineWidth = underline.getWidth();
			float scrollX = tabWidth / 2f - underlineWidth / 2f;

			float from = 0;
			float to = 0;

			// Position 1 is the courseware or the intro page depending on showWebTab, and position
			// 2 exists only when both extra pages do.
			switch (position) {
				case 0://聊天

					if (currentTab == 1) {
						from = tabWidth * 1 + scrollX;
						to = scrollX;
					} else if (currentTab == 2) {
						from = tabWidth * 2 + scrollX;
						to = scrollX;
					}

					animateUnderline(from, to);

					setTabColors(R.color.tab_live_chat, R.color.color_333333, R.color.color_333333);
					currentTab = 0;
					break;

				case 1://课件

					if (currentTab == 0) {
						from = scrollX;
						to = tabWidth * 1 + scrollX;
					} else if (currentTab == 2) {
						from = tabWidth * 2 + scrollX;
						to = tabWidth * 1 + scrollX;
					}

					animateUnderline(from, to);
					// Page 1 is the intro page when no courseware page exists, so the intro tab
					// gets the highlight in that case.
					setTabColors(R.color.color_333333, showWebTab ? R.color.tab_live_chat : R.color.color_333333,
							showWebTab ? R.color.color_333333 : R.color.tab_live_chat);
					currentTab = 1;
					break;

				case 2://简介

					if (currentTab == 0) {
						from = scrollX;
						to = tabWidth * 2 + scrollX;
					} else if (currentTab == 1) {
						from = tabWidth * 1 + scrollX;
						to = tabWidth * 2 + scrollX;
					}

					animateUnderline(from, to);
					setTabColors(R.color.color_333333, R.color.color_333333, R.color.tab_live_chat);
					currentTab = 2;
					break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Serves the prebuilt fragments list instead of creating pages on demand, so each page keeps
	 * its single instance.
	 */
	private class ChatPagerAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments;

		public ChatPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * Not calling super keeps a page's fragment from being removed when it leaves the pager's
		 * offscreen range.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			//默认不实现该方法
		}
	}
}
