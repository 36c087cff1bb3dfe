/*
 * Shows the user's lecture page in the base fragment's WebView and ties MoonActivity's top-right
 * buttons to it. A custom WebView client switches the button after each page load: the trash
 * button on list pages, otherwise the rhythm or all-pass button depending on the lifetime flag.
 * The trash, delete-OK and cancel buttons call JavaScript functions of the loaded page. When the
 * view is recreated on a page carrying order_no and cnt, the page is reloaded with fresh values
 * from loadDefaultUrlWithUserToken.
 */
package kr.braronex.app.no1hsk;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.net.URLEncoder;

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;

/**
 * '나의강좌' 화면 Controller
 * 이 화면은 WebView를 이용하여 '나의강좌' 페이지를 보여준다.
 *
 */
public class MyLectureFragment extends WebBaseFragment {
    WebBaseFragment.MoonWebViewClient    mMyLectureWebViewClient    = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

        mMyLectureWebViewClient = new MoonWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Button changes apply only while attached and only when the activity's class is
                // exactly MoonActivity; subclasses are skipped.
                if (getActivity() != null) {
                    if(getActivity().getClass() == MoonActivity.class) {
                        if(url.contains("my_lec_list")){
                            ((MoonActivity) getActivity()).changeTopRightButtonTrash();
                        } else {
                            if (pref.getIsLifeTime()) {
                                ((MoonActivity)getActivity()).changeTopRightButtonRhythm();
                            } else {
                                ((MoonActivity)getActivity()).changeTopRightButtonAllPass();
                            }
                        }
                    }
                    super.onPageFinished(view, url);
                }
            }
        };
        mWebView.setWebViewClient(mMyLectureWebViewClient);


        if(getActivity().getClass() == MoonActivity.class) {
			final MoonActivity activity = (MoonActivity) getActivity();

			// 강좌 삭제 버튼
			ImageButton btnTrash = activity.getTrashButton();
			btnTrash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mWebView != null) {
						mWebView.loadUrl("javascript:app_lecture_del()");
                        // Once the page enters delete mode the top-right area shows the delete
                        // controls; cancel switches back to the trash button.
                        activity.changeTopRightButtonDelete();
					}
				}
			});
			
			// 강좌 삭제 OK버튼
			ImageButton btnDelete = activity.getDeleteOkButton();
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mWebView != null) {
						mWebView.loadUrl("javascript:app_lecture_del_process()");
					}
				}
			});
			
			// 리스트 삭제 모드를 취소
			ImageButton btnCancel = activity.getDeleteCancelButton();
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mWebView != null) {
						mWebView.loadUrl("javascript:app_lecture_del_cancel()");
                        activity.changeTopRightButtonTrash();
					}
				}
			});
		}

        String url = mWebView.getUrl();
        // A URL with both order_no and cnt, as built by loadDefaultUrlWithUserToken, is rebuilt so
        // those parameters reflect the current local downloads.
        if(url != null && url.contains("order_no") && url.contains("cnt")){
            resetWebView();
            loadDefaultUrlWithUserToken();
        }

		return v;
	}

    /**
     * Reinstalls this fragment's client after the base reset so button switching on page finish
     * keeps working.
     */
    public void resetWebView(){
        super.resetWebView();
        if(mWebView != null){
            mWebView.setWebViewClient(mMyLectureWebViewClient);
        }
    }

	@Override
	public void onDestroyView() {
		// Leaving the screen restores the rhythm or all-pass button chosen by the lifetime flag.
		if(getActivity().getClass() == MoonActivity.class) {
            if (pref.getIsLifeTime()) {
                ((MoonActivity)getActivity()).changeTopRightButtonRhythm();
            } else {
                ((MoonActivity)getActivity()).changeTopRightButtonAllPass();
            }
		}

		super.onDestroyView();
	}

    public String getDefaultUrl(){
        return "http://www.lecture-site.example/app_moon/mylecture.php";
    }

    /**
     * Builds the page URL with token_user and the activity's fragment height as h. Only when a
     * token is saved does it add the order number from getLastDownloadedFileOrderNo and the
     * downloaded lecture count. With no token, token_user is sent empty, and an encoding failure
     * falls back to the raw token.
     */
    public void loadDefaultUrlWithUserToken(){
        String strUrl = getDefaultUrl();
        String UserToken = pref.get("userToken", "");

        String encodeToken = "";
        if(!UserToken.isEmpty()){
            try{
                encodeToken = URLEncoder.encode(UserToken, "UTF-8");
            }catch(Exception e){
                encodeToken = UserToken;
            }
        }

        Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
        uriBuilder.appendQueryParameter("token_user", encodeToken);

        if (! UserToken.equals("")) {
            uriBuilder.appendQueryParameter("order_no", MoonDatabaseHelper.getLastDownloadedFileOrderNo(getActivity()));
            uriBuilder.appendQueryParameter("cnt", Integer.toString(MoonDatabaseHelper.getDownloadedLecCount(getActivity())));
        }

        String height = ((MoonActivity)getActivity()).getFragmentHeight();
       uriBuilder.appendQueryParameter("h", height);


        strUrl = uriBuilder.build().toString();
        if(mWebView != null)    mWebView.loadUrl(strUrl);
    }

}
