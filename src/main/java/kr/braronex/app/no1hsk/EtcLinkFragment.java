/*
 * Shows a web page in a WebBaseFragment whose start URL is supplied through the constructor or
 * setDefaultUrl. Each live instance sits in a static list from onCreate to onDestroy, which
 * getFragments exposes. URLs on the matched dictionary host are loaded straight into the web view
 * and skip the base class's user-token loading.
 */
package kr.braronex.app.no1hsk;

import android.os.Bundle;

import java.util.ArrayList;

public class EtcLinkFragment extends WebBaseFragment {
	/**
	 * Shared by all instances; an entry stays here only between that fragment's onCreate and
	 * onDestroy.
	 */
	static ArrayList<EtcLinkFragment> s_list = new ArrayList<EtcLinkFragment>();

	public static ArrayList<EtcLinkFragment> getFragments() {
		return s_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_list.add(this);
	}

	@Override
	public void onDestroy() {
		s_list.remove(this);
		super.onDestroy();
	}

	public EtcLinkFragment() {
	}

	public EtcLinkFragment(String defaultUrl) {
		setDefaultUrl(defaultUrl);
	}

	/**
	 * 네이버사전을 위해 loadUrlWithUserToken Override
	 */
	String mDefaultUrl;

	public void setDefaultUrl(String url) {
		this.mDefaultUrl = url;
	}

	@Override
	public String getDefaultUrl() {
		return mDefaultUrl;
	}

	/**
	 * Only URLs on the matched host bypass the base method; every other URL still goes through
	 * super.
	 */
	@Override
	public void loadUrlWithUserToken(String baseURL) {
		if (baseURL.contains("cndic.naver.com") == true) {
			mWebView.loadUrl(baseURL);
		} else {
			super.loadUrlWithUserToken(baseURL);
		}
	}

	@Override
	public void loadDefaultUrlWithUserToken() {
		// mDefaultUrl must be set before this runs, because contains is called on it directly.
		if (mDefaultUrl.contains("cndic.naver.com") == true) {
			mWebView.loadUrl(mDefaultUrl);
		} else {
			super.loadDefaultUrlWithUserToken();
		}
	}
}
