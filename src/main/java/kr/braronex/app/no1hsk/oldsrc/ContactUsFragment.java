package kr.braronex.app.no1hsk.oldsrc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.data.MoonUrl;

/**
 * "Contact us" of ServiceCenterFragment: the inquiry board (MoonUrl.LEC_0902), in the container
 * that ServiceCenterFragment replaces. A BaseFragment, since MainActivity casts its container's
 * fragment to one.
 */
public class ContactUsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView webView = new WebView(inflater.getContext());
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(MoonUrl.LEC_0902.toString());
		return webView;
	}
}
