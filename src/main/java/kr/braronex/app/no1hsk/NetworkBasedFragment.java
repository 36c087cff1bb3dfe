/*
 * Base fragment that overlays a network-error layout on its root view when the device is offline
 * on resume or a subclass calls onNetworkErrorOccurred. The overlay is inflated once and reused.
 * Its retry button hides it only once connectivity returns, while its other buttons ask
 * MoonActivity to switch to the download or settings screen. setUseNetworkErrorView turns
 * automatic display off.
 */
package kr.braronex.app.no1hsk;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.widget.XImageButton;

public class NetworkBasedFragment extends BaseFragment {
    // NetworkError
    View mNetworkErrorView;
    protected boolean mUseNetworkErrorView = true;

    protected void showNetworkErrorView() {
        // a fragment on the back stack has no view to show it in
        if (getActivity() != null && getView() != null) {
            if (mNetworkErrorView == null) {
                loadNetworkErrorView();
            }

            // The same view is reused across calls, so it is detached from any previous parent
            // first; ViewGroup.addView throws for a child that still has a parent.
            if (mNetworkErrorView.getParent() != null) {
                ((ViewGroup)mNetworkErrorView.getParent()).removeView(mNetworkErrorView);
            }

            // The root view must be a ViewGroup for the overlay to be added.
            ViewGroup view = (ViewGroup) getView();
            view.addView(mNetworkErrorView);

            mNetworkErrorView.bringToFront();
            mNetworkErrorView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideNetworkErrorView() {
        if (mNetworkErrorView != null) {
            mNetworkErrorView.setVisibility(View.GONE);
        }
    }

    public void onRetryButtonClicked() {
        // A positive connectivity status hides the overlay; otherwise a toast reports the network
        // as disconnected and the overlay stays.
        if (KPsUtils.getConnectivityStatus(getActivity()) > 0) {
            hideNetworkErrorView();
        } else {
            Toast.makeText(getActivity(), R.string.msg_disconnected_network, Toast.LENGTH_SHORT).show();
        }
    }

    public void onNetworkErrorOccurred() {
        if (mUseNetworkErrorView) {
            showNetworkErrorView();
        }
    }

    public void setUseNetworkErrorView(boolean use) {
        mUseNetworkErrorView = use;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mUseNetworkErrorView) {
            // A status of 0 on resume shows the overlay.
            if (KPsUtils.getConnectivityStatus(getActivity()) == 0) {
                showNetworkErrorView();
            }
        }
    }

    void loadNetworkErrorView() {
        if (getActivity() != null) {
            // Inflated without a parent, since showNetworkErrorView attaches it; the white
            // background covers the fragment content underneath.
            mNetworkErrorView = LayoutInflater.from(getActivity()).inflate(R.layout.networkerror, null);
            mNetworkErrorView.setBackgroundColor(Color.WHITE);

            XImageButton btnNetworkAgain = (XImageButton) mNetworkErrorView.findViewById(R.id.btn_NetworkError_Again);
            XImageButton btnDownload = (XImageButton) mNetworkErrorView.findViewById(R.id.btn_NetworkError_download);
            XImageButton btnSettings = (XImageButton) mNetworkErrorView.findViewById(R.id.btn_NetworkError_settings);

            View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves all three buttons by view id; navigation happens only
                    // when the activity's class is exactly MoonActivity.
                    switch(v.getId()) {
                        case R.id.btn_NetworkError_Again:
                            onRetryButtonClicked();
                            break;
                        case R.id.btn_NetworkError_download:
                            if(getActivity().getClass() == MoonActivity.class) {
                                ((MoonActivity)getActivity()).changeToDownloadFragment();
                            }
                            break;
                        case R.id.btn_NetworkError_settings:
                            if(getActivity().getClass() == MoonActivity.class) {
                                ((MoonActivity)getActivity()).changeToSettingFragment();
                            }
                            break;
                    }
                }
            };

            btnNetworkAgain.setOnClickListener(buttonClickListener);
            btnDownload.setOnClickListener(buttonClickListener);
            btnSettings.setOnClickListener(buttonClickListener);
        }
    }
}
