/*
 * newInstance stores the params in the arguments under "webViewerParams". onCreateView reads them
 * back and loads their URL into a new WebView, so the fragment must be made through newInstance.
 * The plain WebViewClient keeps followed links inside this WebView instead of handing them to
 * another app. Arguments survive recreation, so the page reloads from the same params.
 */
package com.elnoren.mobile.webapp.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnoren.mobile.app.BaseFragment;
import com.elnoren.mobile.webapp.WebViewerParams;

/**
 * Shows the URL of its {@link WebViewerParams} in a WebView.
 */
public class WebAppViewerFragment extends BaseFragment {

	public static WebAppViewerFragment newInstance(WebViewerParams params) {
		WebAppViewerFragment fragment = new WebAppViewerFragment();
		Bundle args = new Bundle();
		args.putParcelable("webViewerParams", params);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		WebViewerParams params = getArguments().getParcelable("webViewerParams");
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(params.getUrl());
		return webView;
	}
}
