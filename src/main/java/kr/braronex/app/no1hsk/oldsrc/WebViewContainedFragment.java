package kr.braronex.app.no1hsk.oldsrc;

import android.os.Bundle;
import android.webkit.WebView;

import kr.braronex.app.no1hsk.BaseFragment;

public class WebViewContainedFragment extends BaseFragment {

    /**
     * To save WebView when tab switching
     */
    public WebView mWebView;
    Bundle mWebViewBundle = null;
    /**
     * Set this field in child fragment, then need to reset WebView
     */
    protected boolean mRequestResetWebView = true;

    public void saveWebViewState() {
        // A new Bundle each time, so only the latest state is kept; mWebView must already be set.
        mWebViewBundle = new Bundle();
        mWebView.saveState(mWebViewBundle);
    }

    public void restoreWebViewState() {
        // Nothing is restored if no state was saved or a reset was requested.
        if (mWebViewBundle != null) {
            mWebView.restoreState(mWebViewBundle);
        }
    }

    public void requestResetWebView() {
        mRequestResetWebView = true;
        // Dropping the saved state makes a later restore a no-op, so the old page does not return.
        mWebViewBundle = null;
    }
}
