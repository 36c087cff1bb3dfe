package kr.braronex.app.no1hsk.oldsrc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;
import kr.braronex.app.no1hsk.network.SMSReceiver;

import org.apache.http.Header;
import org.json.JSONObject;

//------------------------------------------------------------------------------
public class MylectureWebViewFragment extends WebViewContainedFragment {

    /**
     * Log tag used by onNewIntent.
     */
    private final String TAG="WebViewActivity";
    /**
     * Static, so one value is shared by every instance of this fragment and outlives any single
     * instance. GetUserInfomation branches on it three ways: null reloads the return URL with the
     * token added, a non-empty value is loaded once and then reset to "", and "" closes the
     * fragment. onActivityResult appends the user ID to it before loading it.
     */
    static String strHandledUrl;

	/**
	 * Full-screen loading overlay, shown from onPageStarted until onPageFinished.
	 */
	RelativeLayout rlProgress;
	/**
	 * Back/forward bar; updateNavigation hides it when the WebView has neither back nor forward
	 * history.
	 */
	RelativeLayout rlNavigation;
    /**
     * Start URL, rebuilt on each onCreateView and loaded by onResume when there is no saved state
     * to restore.
     */
    String strUrl = null;
	//Member of Result Layout
	ImageButton ibWebViewGoBack;
	/**
	 * Enabled and disabled icons for this button and the back button are chosen by
	 * updateNavigation.
	 */
	ImageButton ibWebViewGoForward;
	/**
	 * One button that acts as stop while a page loads and as reload once it has finished;
	 * onPageStarted and onPageFinished swap its icon, and the click handler checks
	 * loadingFinished.
	 */
	ImageButton ibWebViewCancelOrRefresh;
    /**
     * Belongs to the activity's layout, not this fragment's view, so its listener is attached in
     * onCreateView and detached again in onDestroyView.
     */
    ImageButton ibViewchangeDelete;
    WebBackForwardList mWebhistory;
	
	//layout에 따라 새로고침, 취소버튼 role 
	boolean loadingFinished;

    /**
     * Set to true each time a page is loaded after a login or a token refresh.
     */
    boolean isLogin = false;

    // 자동로그인 정보 가져와서 넣기
    KPsSharedPreferences pref = null;

    // 문자수신 BroadCast
    BroadcastReceiver mSMSReceiver = null;

    //---------------------------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The history list is created here rather than in onCreateView, so the in-app link history
        // survives when the view is destroyed and recreated while the fragment instance lives on.
        super.onCreate(savedInstanceState);
        pref = new KPsSharedPreferences(getActivity().getApplicationContext());
		mWebViewHistory = new ArrayList<>();
    }

    //---------------------------------------------------------------------------
    @SuppressLint({ "JavascriptInterface", "InflateParams" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v= inflater.inflate(R.layout.fragment_webview, container, false);
        // Cleared first so a recreated view never reuses the URL from earlier arguments.
        strUrl = null;
        
        Bundle arg = getArguments();
        
        // 전역변수를 초기화한다. getArguments()의 결과가 각각 다를 수 있기 때문이다.
        // 전역에서 처리한다. 각페이지마다 uri 가 달라도됨.
        if( arg != null ) {
            // The caller's "uri" argument replaces the default lecture page; the token is appended
            // to either one below.
            strUrl = arg.getString("uri");
        }else { // 인수가 없으면 기본 수강정보 페이지를 넣어준다.
            strUrl = "http://www.lecture-app.example/app_moon/mylecture.php";
        }

        // The stored token is decoded once more before use; if decoding fails the raw value is
        // kept. With no token stored, decodeToken stays "" and the URL still gets an empty
        // token_user parameter.
        String UserToken = pref.get("userToken", "");
        String decodeToken = "";

        if (!UserToken.isEmpty()) {
            try {
                decodeToken = URLDecoder.decode(UserToken, "UTF-8");
            } catch (Exception e) {
                decodeToken = UserToken;
            }
        }

        // url 에 토큰 정보를 넣어준다.
        Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
        // appendQueryParameter encodes the value itself, so the decoded token ends up encoded
        // exactly once in the URL; a stored "a%2Bb" decodes to "a+b" and is sent as "a%2Bb" again.
        uriBuilder.appendQueryParameter("token_user", decodeToken);
        strUrl = uriBuilder.build().toString();
        
        rlProgress = (RelativeLayout) v.findViewById(R.id.rlProgress);
		// A clickable overlay consumes touches, so the page below cannot be tapped while it is
		// shown.
		rlProgress.setClickable(true);

		rlNavigation = (RelativeLayout)v.findViewById(R.id.rlNavigation);
		ibWebViewGoBack = (ImageButton) v.findViewById(R.id.ibWebViewGoBack);
		ibWebViewGoForward = (ImageButton) v.findViewById(R.id.ibWebViewGoForward);
		ibWebViewCancelOrRefresh = (ImageButton) v.findViewById(R.id.ibWebViewCancelOrRefresh);
		
		// All three buttons share one listener that switches on the view id.
		ibWebViewGoBack.setOnClickListener(mContactClickListener);
		ibWebViewGoForward.setOnClickListener(mContactClickListener);
		ibWebViewCancelOrRefresh.setOnClickListener(mContactClickListener);
	
        // Looked up through the activity because the button sits in the activity's toolbar; the
        // click handler casts the activity to MainActivity, so this fragment must be hosted by
        // one.
        ibViewchangeDelete = (ImageButton) getActivity().findViewById(R.id.ibmylecturedelete);
        ibViewchangeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // Two-step delete: while the trash icon shows, a tap asks the page to enter
                // selection mode through app_lecture_del and switches the icon; the next tap runs
                // app_lecture_del_process on the page's selection. goBackPage leaves selection
                // mode through app_lecture_del_cancel instead of navigating.
                if( mainActivity.isDeleteShowingAsTrash()){
                    mWebView.loadUrl("javascript:app_lecture_del()");

                    mainActivity.setDeleteImageAsDelete();
                }else {
                    mWebView.loadUrl("javascript:app_lecture_del_process()");
                }
            }
        });
		
		mWebView = (WebView) v.findViewById(R.id.mWebView);
		// The clients are set before any URL is loaded so every link passes through
		// shouldOverrideUrlLoading and every load updates the progress overlay.
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomCromeClient());
		// Together with the wide viewport, the page is laid out at its own viewport width and then
		// zoomed out to fit the screen.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		   
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Lets page scripts open new windows without a user gesture.
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Page scripts reach AndroidBridge as the global object "HybridApp"; only its
		// @JavascriptInterface methods are callable from the page.
		mWebView.addJavascriptInterface(new AndroidBridge(v.getContext()),"HybridApp");

		// An exact class comparison, so any activity other than MainActivity itself skips the
		// setScreenRotation(false) call.
		if(getActivity().getClass().equals(MainActivity.class))
			 ((MainActivity) getActivity()).setScreenRotation(false);
		
        return v;
    }
    
    /**
     * Object exposed to page JavaScript; the WebView calls its methods on its own background
     * thread, not on the UI thread.
     */
    @SuppressLint("JavascriptInterface")
    class AndroidBridge {
        /**
         * The view's context, used only for the version lookups below.
         */
        Context ctx;

        AndroidBridge(Context ctx){
        	this.ctx = ctx;
        }

        /**
         * Callable from the page but does nothing; setSMSReceiver is not called here.
         */
        @JavascriptInterface
        public void startSMSReceive(){
        }
        
        /**
         * Callable from the page but does nothing.
         */
        @JavascriptInterface
        public void moonGoHome(){
        }
    	@JavascriptInterface
    	public int getApplicationVersionCode(){
    		// Lets the page read this app's version code through KPsUtils.
    		return KPsUtils.getApplicationVersionCode(ctx);
    	}
    	
    	@JavascriptInterface
    	public String getApplicationVersionName(){
    		// Lets the page read this app's version name through KPsUtils.
    		return KPsUtils.getApplicationVersionName(ctx);
    	}

    }

    // 고객정보 가져오기
//---------------------------------------------------------------------------
    public void GetUserInfomation( final String returnUrl) {
        // Asks the server for member info with the stored token and, on "success", records the
        // login and chooses the page to show. The token is URL-encoded by hand because it goes
        // into a format string, not through Uri.Builder; if encoding fails the empty catch leaves
        // encodeToken as "".
        String UserToken = pref.get("userToken", "");
        String encodeToken ="";

        try {
            encodeToken = URLEncoder.encode(UserToken, "UTF-8");
        } catch (Exception e) {
        }
        String api = String.format("http://www.lecture-app.example/mobile/json_mem_info.php?mode=mem_info&token_user=%s", encodeToken);
        MyAsyncHttpClient client = new MyAsyncHttpClient();
        // The handler gets the application context, not the activity, while the callbacks below
        // still call getActivity() when they run.
        client.get(api, new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getString throws if "mem_result" is missing; the outer catch only prints the
                    // trace, so nothing changes on screen.
                    String memResult = response.getString("mem_result");

                    // Only "success" and "logout" are handled; any other value leaves the fragment
                    // as it is.
                    switch (memResult) {
                        case "success":
                            String userToken = response.optString("token_uesr", "");
                            String userTokenExpire = response.optString("token_expire", "");

                            String userID = response.optString("moonID", "");
                            String userPW = response.optString("moonPW", "");
                            String userName = response.optString("name", "");
                            String decodeName = URLDecoder.decode(userName, "UTF-8");
                            // Only the exact string "Y" marks a lifetime member; a missing or
                            // other value gives false.
                            boolean isLifeTime = response.optString("isLifeTime", "").equals("Y") ? true : false;
                            String repeat = response.optString("repeat", "");

                            String mem_result = response.optString("mem_result", "logout");
                            String mem_result_reason = response.optString("mem_result_reason", "");

                            // Saves ID, password and decoded name with both flags true, then the
                            // toast and MainActivity.setUserLogin reflect the new state.
                            pref.login(userID, true, userPW, true, decodeName, isLifeTime);
                            Toast.makeText(getActivity().getApplicationContext(), "로그인 되었습니다.", Toast.LENGTH_SHORT).show();
                            ((MainActivity) getActivity()).setUserLogin();
                            // An empty return URL or the main index page means "go back where the
                            // user was", decided by strHandledUrl below; any other return URL is
                            // loaded as given.
                            if (returnUrl.equals("http://www.lecture-app.example/app_moon/index.php") || returnUrl.isEmpty()) {
                                    /*
                                    리턴페이지가 메인으로 지정되 있으면, 원래 페이지로 돌아감
                                     */
                                if (strHandledUrl == null) {
                                    // strHandledUrl is null: reload the return URL with the
                                    // current token appended, built the same way as in
                                    // onCreateView.
                                    isLogin = true;

                                    String UserToken = pref.get("userToken", "");
                                    String decodeToken = "";

                                    if (!UserToken.isEmpty()) {
                                        try {
                                            decodeToken = URLDecoder.decode(UserToken, "UTF-8");
                                        } catch (Exception e) {
                                            decodeToken = UserToken;
                                        }
                                    }

                                    String reTurnURL = returnUrl;
                                    Uri.Builder uriBuilder = Uri.parse(reTurnURL).buildUpon();
                                    uriBuilder.appendQueryParameter("token_user", decodeToken);

                                    reTurnURL = uriBuilder.build().toString();

                                    mWebView.loadUrl(reTurnURL);
                                } else if ( !strHandledUrl.isEmpty()) {
                                    isLogin = true;
                                    mWebView.loadUrl(strHandledUrl);
                                    strHandledUrl = "";
                                } else {
                                    // strHandledUrl is "": nothing to return to, so the fragment
                                    // is closed.
                                    finishFragment();
                                }
                            } else {
                                // 현재페이지 새로고침
                                if (!returnUrl.isEmpty()) {
                                    isLogin = true;
                                    // Loaded as given, without appending the token as the null
                                    // branch does.
                                    mWebView.loadUrl(returnUrl);
                                }
                            }
                            break;

                        case "logout":
                            String memResultReason = response.optString("mem_result_reason", "");
                            // Every reason, the three listed and any other, ends in
                            // processCancelLogOut(false), which logs out on the server and clears
                            // the local token.
                            switch (memResultReason) {
                                case "token_user_empty":
                                case "token_not_found":
                                case "token_expire":
                                default:
                                    processCancelLogOut(false);
                                    break;
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both failure variants only run the base handler; no screen change or logout happens
            // on a failed request.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Sends the token to the member endpoint with mode "appcode_deny" when isCancel is true (used
     * when the user refuses to register this device) or "logout" otherwise. Either way a
     * successful reply clears the token, logs out in preferences and closes the fragment; a failed
     * request keeps the token.
     */
    public void processCancelLogOut(boolean isCancel) {
        String UserToken = pref.get("userToken", "");
        String encodeToken ="";

        try {
            encodeToken = URLEncoder.encode(UserToken, "UTF-8");
        } catch (Exception e) {
        }

        String logOutApi;
        // Both URLs differ only in the mode value; the token is hand-encoded as in
        // GetUserInfomation.
        if (isCancel)
            logOutApi = String.format("http://www.lecture-app.example/mobile/json_mem_info.php?mode=%s&token_user=%s", "appcode_deny", encodeToken);
        else
            logOutApi = String.format("http://www.lecture-app.example/mobile/json_mem_info.php?mode=%s&token_user=%s", "logout", encodeToken);

        MyAsyncHttpClient client = new MyAsyncHttpClient();
        client.get(logOutApi, new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The token is cleared before pref.logout, so later requests build URLs with an
                // empty token.
                pref.put("userToken", "");
                pref.logout();

                finishFragment();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
//---------------------------------------------------------------------------
    public void showAlert( String message, String positive, DialogInterface.OnClickListener positiveButtonClick,
                           String negative, DialogInterface.OnClickListener negativeButtonClick ) {
        // A null listener still shows its button, and tapping it just dismisses the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(message);
        alert.setPositiveButton(positive, positiveButtonClick);
        alert.setNegativeButton(negative, negativeButtonClick);
        alert.show();
    }
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false;
     * the GET_ACTIVITIES flag only adds activity details to the returned info, which is discarded.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    //------------------------------------------------------------------------------
	@Override
	public void onResume() {
		// A reset request or the absence of a saved bundle loads strUrl from scratch; otherwise
		// the page saved in onPause is restored. The navigation bar is refreshed in either case.
		super.onResume();

        if( mRequestResetWebView || mWebViewBundle == null) {
            mWebView.loadUrl(strUrl);
        } else {
            restoreWebViewState();
        }

        updateNavigation();
	}

    /**
     * Saving the WebView state on pause is what lets onResume restore the same page instead of
     * reloading the start URL.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveWebViewState();
    }

    /**
     * Unregisters the SMS receiver while the activity is still attached; removeSMSReceiver does
     * nothing when none was registered.
     */
    @Override
	public void onDestroy() {
        removeSMSReceiver();
		super.onDestroy();
    }

    @Override
    public void onDestroyView() {
		// A progress below 100 means a page is still loading; it is stopped so later load
		// callbacks do not touch views being torn down.
		if( mWebView.getProgress() < 100 )
            mWebView.stopLoading();

        // The activity-owned button would otherwise keep a listener that reaches this fragment's
        // WebView after the view is gone; its icon is also reset to the select-all state.
        ibViewchangeDelete.setOnClickListener(null);
        ((MainActivity) getActivity()).changeDeleteToAllpass();

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 1 is handled; any other code just goes to super.
        switch (requestCode) {

            case 1:
                // On OK the user ID is appended to strHandledUrl, which is stored back and loaded;
                // on any other result the WebView goes back one page if it can.
                if (resultCode == Activity.RESULT_OK) {
                    Uri.Builder urlBuilder = Uri.parse(strHandledUrl).buildUpon();
                    urlBuilder.appendQueryParameter("moonID", UserInformation.getUserID());
                    strHandledUrl = urlBuilder.build().toString();

                    mWebView.loadUrl(strHandledUrl);
                } else {
                    if( mWebView.canGoBack())
                        mWebView.goBack();
                }
                break;
        }
    }

    protected void onNewIntent(Intent intent) {
        MLOG.d(TAG, "onNewIntent!!");
        if (intent!=null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            MLOG.d(TAG, uri.toString());

            // The prefix checks are nested, so "no1hskisp" is tested first and a URI matching an
            // earlier prefix never reaches the later tests.
            if (!String.valueOf(uri).startsWith("no1hskisp")) {
                if(!String.valueOf(uri).startsWith("no1hsktransfer")) {
                    if(!String.valueOf(uri).startsWith("no1hskpaypin")) {
                        if(!String.valueOf(uri).startsWith("no1hskpaynow")) {
                            mWebView.loadUrl(uri.toString());
                        }
                    }else{
                        mWebView.loadUrl("javascript:doPostProcess();");
                    }
                }
            } else { // 결제모듈 실행 후 돌아오는 화면
                // "success" continues the payment, "cancel" cancels it, and any other value,
                // including a missing result parameter, runs doNoteProcess.
                String result = uri.getQueryParameter("result");
                if("success".equals(result)) { // 안심클릭 성공시
                    mWebView.loadUrl("javascript:doPostProcess();");
                } else if("cancel".equals(result)) { // 안심클릭 취소시
                    mWebView.loadUrl("javascript:doCancelProcess();");
                } else {// 안심클릭 실패시
                    mWebView.loadUrl("javascript:doNoteProcess();");
                }
            }
        }
    }

    /**
     * The null check keeps a second call from registering a second receiver; it pairs with
     * removeSMSReceiver.
     */
    private void setSMSReceiver() {
    	if (mSMSReceiver == null) {
    		mSMSReceiver = new SMSReceiver();
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
    		getActivity().registerReceiver(mSMSReceiver, intentFilter);
    	}
    }
    
    /**
     * The field is nulled so setSMSReceiver can register again and a repeated call does not
     * unregister twice, which Android rejects with an IllegalArgumentException.
     */
    private void removeSMSReceiver() {
    	if (mSMSReceiver != null) {
    		getActivity().unregisterReceiver(mSMSReceiver);
    		mSMSReceiver = null;    		
    	}
    }	
    
    /**
     * Uses the fragment's own link history rather than the WebView's back list; index 0 is the
     * first page, so true means at least one earlier entry exists.
     */
    public boolean canGoBackPage() {
    	return mWebViewIndex > 0;
    }
    
    
    /**
     * While the page is in selection mode, back leaves that mode instead of navigating. Otherwise
     * the index steps back and that entry is loaded: at index 2, history[1] is loaded. From index
     * 0 it drops to -1 and is reset to 0 with nothing loaded. loadUrl does not pass through
     * shouldOverrideUrlLoading, so walking the history does not add new entries.
     */
    public void goBackPage() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if(!mainActivity.isDeleteShowingAsTrash()) {
            // 수정 모드일 때, 변경명령 실행
            mWebView.loadUrl("javascript:app_lecture_del_cancel()");
            mainActivity.setDeleteImageAsTrash();
        } else {
    		mWebViewIndex--;
    		if (mWebViewIndex >= 0) {
    			String loadurl = mWebViewHistory.get(mWebViewIndex);
    			// The toolbar button is switched to match the target page before the load starts.
    			crossButtonAllpassDelete( loadurl );
    			mWebView.loadUrl(loadurl);
    		} else {
    			mWebViewIndex = 0;
    		}
    	}
    }

    /**
     * True when entries exist after the current one; size 3 at index 1 gives 2 > 1.
     */
    public boolean canGoForwardPage() {
    	return (mWebViewHistory.size()-1) > mWebViewIndex;
    }
    /**
     * Steps forward and loads that entry; past the end the index is clamped to the last entry, so
     * size 3 at index 2 goes to 3 and is set back to 2 with nothing loaded.
     */
    public void goForwardPage() {
    	mWebViewIndex++;
    	if (mWebViewHistory.size() > mWebViewIndex) {
    		String loadurl = mWebViewHistory.get(mWebViewIndex);
    		crossButtonAllpassDelete( loadurl );
    		mWebView.loadUrl(loadurl);
    	} else {
    		mWebViewIndex = mWebViewHistory.size()-1;
    	}
    }
    
    /**
     * Drops every entry from index to the end, removing from the highest position down so earlier
     * positions do not shift during the loop. With listsize 5 and index 3, positions 4 and then 3
     * go, leaving 0 to 2; when listsize is at most index nothing is removed.
     */
    public void removeAllForwardPage(int listsize, int index) {
    	
    	//remove forwadpage
    	if(listsize > index) {
    		for(int i = listsize-1; i >= index; i-- )
    			mWebViewHistory.remove(i);
    	}
    }
    
    // 수강정보 화면에서 삭제 및 전체 선택 버튼 처리
    public void crossButtonAllpassDelete(String url){
    	// Any URL containing "my_lec_list" shows the delete button; every other page shows the
    	// select-all button.
    	if(url.contains("my_lec_list")) {
    		((MainActivity) getActivity()).changeAllpassToDelete();

    	} else {
            ((MainActivity) getActivity()).changeDeleteToAllpass();
        }
    }
    
    /**
     * URLs of in-app http/https link clicks; entry 0 is the page that was showing before the first
     * click. Created in onCreate.
     */
    public ArrayList<String> mWebViewHistory = null;
    /**
     * Position of the current page in mWebViewHistory; shouldOverrideUrlLoading moves it forward,
     * goBackPage and goForwardPage move it within the list.
     */
    public int mWebViewIndex = 0;

	/**
	 * Reads the WebView's own back/forward list, not mWebViewHistory. The bar is hidden when
	 * neither direction is possible; otherwise each arrow shows its enabled or disabled icon.
	 */
	public void updateNavigation() {
		 if(!mWebView.canGoBack() && !mWebView.canGoForward()) {
			 rlNavigation.setVisibility(View.GONE);
		 } else {
			 rlNavigation.setVisibility(View.VISIBLE);
			 if(mWebView.canGoBack())
				 ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back);
			 else
				 ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back_dis);
			 
			 if(mWebView.canGoForward()) 
				 ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward);
			 else
				 ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward_dis);
		 }
	}

    /**
     * Replaces the WebView's default JavaScript dialogs with app-titled AlertDialogs. Returning
     * true tells the WebView the app shows the dialog, and the page script stays paused until
     * confirm or cancel is called on the JsResult.
     */
    private class CustomCromeClient extends WebChromeClient {

        /**
         * The dialog is not cancelable, so OK is the only way out and confirm is called once per
         * alert.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * OK maps to confirm and Cancel to cancel, giving the page script true or false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();
            return true;
        }
    }

	private class CustomWebViewClient extends WebViewClient {
		
		// 웹, 앱 스킴, 결제 앱 호출 url 을 구분해서 처리한다.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Cleared so the stop/reload button stops the load until onPageFinished sets it again.
            loadingFinished = false;
            // Logs the URL with its query removed, so token parameters are not written to the log.
            MLOG.i("shouldOverrideUrlLoading", Uri.parse(url).buildUpon().clearQuery().build().toString());

            // true tells the WebView that this code handled the URL and it must not load it
            // itself; false lets the WebView load it.
            boolean retval = true;
			// An .apk link starts the background download, and the base client's result decides
			// whether the WebView also loads the URL.
			if (url.endsWith(".apk")) {
				downloadFile(url);
                retval = super.shouldOverrideUrlLoading(view, url);
			} else {
				// An .mp4 link stops the current load and defers to the base client.
				if (url.endsWith(".mp4")) {
					view.stopLoading();
                    retval = super.shouldOverrideUrlLoading(view, url);
				}
				else if(!url.startsWith("http:") && !url.startsWith("https:")) {
					if (url.startsWith("moonchina://")) {
						// open app activity

						String scheme = Uri.parse(url).getHost();
						String decodeToken;
						// The host match is case-sensitive, and any host not listed falls through
						// with retval still true, so the link is dropped.
						switch(scheme) {
							// Login flow: store the token, check this device with the server, then
							// either continue to GetUserInfomation, offer device registration, or
							// refuse the login.
							case "LoginSuccess":
								// getQueryParameter already decodes the value once; it is decoded
								// again below, and a failure leaves decodeToken as "".
								String UserToken = Uri.parse(url).getQueryParameter("token_user");
								String ReturnUrl = Uri.parse(url).getQueryParameter("URL");
								decodeToken = "";
								try {
									decodeToken = URLDecoder.decode(UserToken, "UTF-8");
								} catch (Exception e) {
									e.printStackTrace();
								}

								/*
									token_user 앞에 0또는 1이 붙음 0:자동로그인 안함 1:자동로그인 함
									자동로그인 여부 체크
								 */
								if (decodeToken.startsWith("0")) { // 자동로그인 안함
									// The first character of the token carries the auto-login
									// choice: "1abc" stores true, "0abc" stores false, and any
									// other first character leaves the setting unchanged.
									pref.put("isAutoLogin", false);
								} else if (decodeToken.startsWith("1")) { // 자동로그인함

									pref.put("isAutoLogin", true);
								}

								//앱 토큰값 저장
								pref.put("userToken", decodeToken);

								// The received token is URL-encoded here because it goes into a
								// format string rather than through Uri.Builder.
								try {
									decodeToken = URLEncoder.encode(UserToken, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								// The device ID is sent as app_code, which the server compares
								// with the device registered for the account.
								String uuid = KPsUtils.getDeviceID(getActivity().getApplicationContext());

								/*
								받아온 토큰값을 이용해서 등록된 앱 고유값 조회
								 */

								String deviceCheckAPI = String.format("http://www.lecture-app.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s",
										"login", uuid, decodeToken, "", "");
								// reg_id and email are sent as empty strings; ver=3 and
								// device=android are fixed.
								MyAsyncHttpClient client = new MyAsyncHttpClient();
								client.get(deviceCheckAPI, new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
                                        // return_appcode is read with a default of "", so a
                                        // missing field matches no case and nothing happens.
                                        try {
                                            // return_appcode (not_exist:기기가 미등록상태  other_appcode:다른 앱에서 등록됨  success:정상완료)
                                            switch (response.optString("return_appcode", "")) {
                                                case "success":
                                                    // The device is already registered: load member info
                                                    // and continue to the URL parameter from the login
                                                    // link.
                                                    GetUserInfomation(ReturnUrl);
                                                    break;

                                                // Not registered yet: the user is asked to bind the
                                                // account to this device; OK registers it, Cancel
                                                // sends the refusal through
                                                // processCancelLogOut(true).
                                                case "not_exist":
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setTitle("기기 미등록");
                                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The token is read from preferences at click time,
                                                            // so it is the value stored by this login flow.
                                                            String UserToken = pref.get("userToken", "String");
                                                            String encodeToken = "";

                                                            try {
                                                                encodeToken = URLEncoder.encode(UserToken, "UTF-8");
                                                            } catch (Exception e) {
                                                            }
                                                            // 기기 등록 (insert_appcode 리턴코드 success:정상완료 fail:실패)
                                                            String RegisterDiviceAPI = String.format("http://www.lecture-app.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s",
                                                                    "appcode_insert", uuid, encodeToken, "", "");

                                                            MyAsyncHttpClient client = new MyAsyncHttpClient();
                                                            client.get(RegisterDiviceAPI, new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
                                                                @Override
                                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                                    try {
                                                                        // "success" shows a toast and continues to
                                                                        // GetUserInfomation; "fail" explains and logs out
                                                                        // when OK is tapped; any other value does nothing.
                                                                        switch (response.optString("insert_appcode", "")) {
                                                                            case "success":
                                                                                Toast.makeText(getActivity().getApplicationContext(), "기기가 등록 되었습니다.", Toast.LENGTH_SHORT).show();
                                                                                GetUserInfomation(ReturnUrl);
                                                                                break;

                                                                            case "fail":
                                                                                AlertDialog.Builder dialog;
                                                                                dialog = new AlertDialog.Builder(getActivity());
                                                                                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        processCancelLogOut(false);
                                                                                    }
                                                                                });
                                                                                dialog.setMessage("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.");
                                                                                dialog.show();
                                                                                break;
                                                                        }
                                                                    } catch (Exception e) {
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                                    super.onFailure(statusCode, headers, responseString, throwable);
                                                                }

                                                                @Override
                                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                                }
                                                            });
                                                        }
                                                    });
                                                    builder.setMessage("해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.");
                                                    // Cancel sends mode "appcode_deny", which also
                                                    // clears the local token on a successful reply.
                                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            processCancelLogOut(true);
                                                        }
                                                    });
                                                    builder.show();
                                                    break;

                                                // The account is bound to another device: the login
                                                // is refused, and OK logs out.
                                                case "other_appcode":
                                                    AlertDialog.Builder dialog;
                                                    dialog = new AlertDialog.Builder(getActivity());
                                                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            processCancelLogOut(false);
                                                        }
                                                    });
                                                    dialog.setMessage("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.");
                                                    dialog.show();
                                                    break;
                                            }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										super.onFailure(statusCode, headers, responseString, throwable);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
										super.onFailure(statusCode, headers, throwable, errorResponse);
									}
								});
								break;

							// Logout is delegated to MainActivity.userLogOut with the URL
							// parameter of the link.
							case "LogoutSuccess":

								String logoutReturnUrl = Uri.parse(url).getQueryParameter("URL");
								((MainActivity) getActivity()).userLogOut(logoutReturnUrl);
								break;

							// Stores the new decoded token and loads the URL parameter directly,
							// without appending the token; a decode failure stores "".
							case "TokenUpdate":
								String newUserToken = Uri.parse(url).getQueryParameter("token_user");
								String newReturnUrl = Uri.parse(url).getQueryParameter("URL");
								String newDecodeToken = "";
								try {
									newDecodeToken = URLDecoder.decode(newUserToken, "UTF-8");
								} catch (Exception e) {
								}
								pref.put("userToken", newDecodeToken);

								isLogin = true;
								// Marks the user as logged in before loading the page given by the
								// link.
								mWebView.loadUrl(newReturnUrl);

								break;

							// mode "lecture_del" reloads the page and resets the delete button to
							// the trash icon; any other mode does nothing.
							case "AppControl":
								String mode = Uri.parse(url).getQueryParameter("mode");

								if (mode.equals("lecture_del")) { // 강의수정,삭제 버튼누름
									mWebView.reload();
									((MainActivity) getActivity()).setDeleteImageAsTrash();

								}
								break;
						}
					} else { // 앱스토어
                        // Any other non-web scheme leaves the app: the first matching rule below
                        // builds an intent, and false is returned only where no activity could be
                        // started, letting the WebView try the URL itself.
                        Intent intent = null;

                        // URLs containing any of these substrings are parsed as intent URIs. This
                        // test runs first, so a URL that also starts with one of the payment
                        // prefixes checked later is handled here.
                        if(url != null && ( url.contains("vguard") || url.contains("droidxantivirus") || url.contains("smhyundaiansimclick://") || /* 현대 앱카드 */
                                url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://") ||
                                url.contains("smartwall://") || url.contains("appfree://") ||
                                url.contains("v3mobile") || url.endsWith(".apk") || url.contains("market://")
                                || url.contains("ansimclick") || url.contains("market://details?id=com.shcard.smartpay")
                                || url.contains("shinhan-sr-ansimclick://") || url.contains("kakaolink://")
                                || url.contains("storylink://"))) {

                            try {
                                // With URI_INTENT_SCHEME an "intent:" URI yields the full intent
                                // it describes, while other schemes yield a VIEW intent carrying
                                // the URL as data; bad syntax is logged and returned as false.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                MLOG.e("intent getScheme     +++===>",intent.getScheme());
                                MLOG.e("intent getDataString +++===>",intent.getDataString());
                                retval = true;

                            } catch (URISyntaxException ex) {

                                MLOG.e("Browser","Bad URI " + url + ":" + ex.getMessage());
                                return false;
                            }

                            try {
                                // For "intent" URLs, a target that no installed activity resolves
                                // leads to a store search for its package; without a package
                                // nothing is started and true is still returned.
                                if (url.startsWith("intent")) {
                                    if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
                                        String packagename = intent.getPackage();
                                        if (packagename != null) {
                                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                            retval = true;
                                        }
                                    } else {//설치되있을 경우
                                        // Adding BROWSABLE and clearing component and selector
                                        // makes the system match the intent only by action, data
                                        // and category, not by a class named in the URL.
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setComponent(null);
                                        intent.setSelector(null);
                                        startActivity(intent);
                                        retval = true;
                                    }
                                } else {
                                    // Non-intent URLs in this group open with a plain VIEW intent.
                                    Uri uri = Uri.parse(url);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    retval = true;
                                }
                            }
                            catch (ActivityNotFoundException e) {
                                // No app can handle the intent, so false lets the WebView attempt
                                // the URL.
                                MLOG.e("error ===>",e.getMessage());
                                e.printStackTrace();
                                retval = false;
                            }
                        } else if (url.startsWith("smartxpay-transfer://")) {
                            // This payment scheme and the three after it use one pattern: if the
                            // app's package is installed, a VIEW intent opens the URL and retval
                            // becomes true only when startActivity succeeds; if not, the user is
                            // sent towards installing it.
                            if (isPackageInstalled(getActivity().getApplicationContext(),"kr.co.uplus.ecredit")) {
                                retval = false;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                try {
                                    startActivity(intent);
                                    retval = true;
                                } catch (ActivityNotFoundException ex) {

                                }
                            } else {
                                // Asks before leaving for the store page; either answer leaves
                                // retval true, so the WebView does not load the URL.
                                showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                                startActivity(intent);
                                                getActivity().overridePendingTransition(0,0);

                                            }
                                        }, "취소", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                retval = true;
                            }
                        } else if (url.startsWith("ispmobile://")) {
                            if (isPackageInstalled(getActivity().getApplicationContext(),"kvp.jjy.MispAndroid320")) {
                                retval = false;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                try {
                                    startActivity(intent);
                                    retval = true;
                                } catch (ActivityNotFoundException ex) {

                                }
                            } else {
                                showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                view.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                                            }
                                        }, "취소", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                retval = true;
                            }
                        } else if (url.startsWith("paypin://")) {
                            if (isPackageInstalled(getActivity().getApplicationContext(),"com.skp.android.paypin")) {
                                retval = false;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                try {
                                    startActivity(intent);
                                    retval = true;
                                } catch (ActivityNotFoundException ex) {

                                }
                            } else {

                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                startActivity(intent);
                                getActivity().overridePendingTransition(0,0);

                                retval = true;
                            }
                        } else if (url.startsWith("lguthepay://")) {
                            if (isPackageInstalled(getActivity().getApplicationContext(),"com.lguplus.paynow")) {
                                retval = false;
                                intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID,  getActivity().getPackageName());
                                try {
                                    startActivity(intent);
                                    retval = true;
                                } catch (ActivityNotFoundException ex) {
                                }
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                startActivity(intent);
                                getActivity().overridePendingTransition(0,0);
                                retval = true;
                            }
                        } else if (url.startsWith("intent://")) {
                            int packageIndex = url.lastIndexOf("package=");
                            int endIndex = url.lastIndexOf(";end");
                            String packageName = url.substring(packageIndex + 8, endIndex);
                            if (isPackageInstalled(getActivity().getApplicationContext(),packageName)) {
                                retval = false;
                                try {
                                    // Installed: parse and launch with component and selector
                                    // cleared; any exception is printed and retval stays false.
                                    Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                                    i.setComponent(null);
                                    i.setSelector(null);
                                    startActivity(i);
                                    retval = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Not installed: opens the store page for that package.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                                startActivity(intent);
                                getActivity().overridePendingTransition(0,0);
                                retval = true;
                            }
                        } else {
                            // Any remaining scheme gets a plain VIEW intent; if no activity
                            // handles it, retval stays false and the WebView tries the URL.
                            retval = false;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                            try {
                                startActivity(intent);
                                retval = true;
                            } catch (ActivityNotFoundException ex) {
                                MLOG.i("Webview Custom Scheme", "커스텀 스킴 처리 오류");
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    // http and https: the token is appended only to pages MoonUrl.isSchoolPage
                    // accepts, the link is recorded in the history, and the URL is loaded here.
                    String UserToken = pref.get("userToken", "");
                    String decodeToken = "";
                    if (!UserToken.isEmpty()) {
                        try {
                            decodeToken = URLDecoder.decode(UserToken, "UTF-8");
                        } catch (Exception e) {
                            decodeToken = UserToken;
                        }
                    }

                    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                    if (MoonUrl.isSchoolPage(url)) // 학교 사이트 페이지에만
                        uriBuilder.appendQueryParameter("token_user", decodeToken);

                    url = uriBuilder.build().toString();

                    crossButtonAllpassDelete( url );

                    // On the first recorded click the current page is stored as entry 0, so the
                    // index step below gives 1 for the new page.
                    if (mWebViewHistory.isEmpty()) // 첫 이동이면 지금 페이지를 0번에 둔다.
                        mWebViewHistory.add(view.getUrl());
                    // After going back, forward entries are dropped before the new URL is added:
                    // with [A, B, C] at index 1, clicking D sets the index to 2, removes C and
                    // gives [A, B, D].
                    mWebViewIndex++; // 다음 페이지는 + 1 한다.

                    // 앞으로 가기 기록을 삭제함.
                    removeAllForwardPage( mWebViewHistory.size(), mWebViewIndex );
                    mWebViewHistory.add(url);

                    // The WebView loads the possibly changed URL here, and returning true stops it
                    // from also loading the original link.
                    view.loadUrl(url);
                    retval = true;
                }
            }
            return retval;
		}

		//페이지로드가 started 되었을때 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // A new load is running, so the stop/reload button acts as stop until onPageFinished.
            loadingFinished = false;
            
            String cookies = CookieManager.getInstance().getCookie(".lecture-app.example");
            if (cookies != null)
                cookies.split("; ");
                
            updateNavigation();
            // The overlay blocks taps and the third button shows the cancel icon for the duration
            // of the load.
            rlProgress.setVisibility(View.VISIBLE);
			ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_cancel);
			MLOG.i("onPageStarted", Uri.parse(url).buildUpon().clearQuery().build().toString());
		}
		
		@Override
 		public void onPageFinished(WebView view, String url) {
            loadingFinished = true;

			// After a reset, the history is cleared once the new page has loaded, so that page
			// becomes the only entry and back is disabled; the flag is then cleared so later pages
			// keep their history.
			if (mRequestResetWebView) {
				mWebView.clearHistory();
				mRequestResetWebView = false;				
			}

			mWebView.canGoBack();
			
			// The load has ended, so the overlay is hidden and the third button shows refresh
			// again.
			updateNavigation();
			rlProgress.setVisibility(View.GONE);
			ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_refresh);
        }
		
		//페이지내의 리소스가 로딩될때마다 출력
		@Override
		public void onLoadResource(WebView view, String url) {

		}
		
		/**
		 * Downloads the URL to a fixed .apk file on a background thread and returns the file name,
		 * or "" after an IOException; onPostExecute then opens the package installer for that
		 * file.
		 */
		private class DownloadFileTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... mUrl){
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(mUrl[0]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				String filename = "";
				try {
					// The connection is opened and its input stream read on the background thread,
					// so the network work never runs on the UI thread.
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					int size;

					String mPath = "sdcard/v3mobile.apk";
					File f = new File(mPath);
					// The old file is deleted first because createNewFile returns false when the
					// file already exists.
					f.delete();
					if (f.createNewFile()) {
						// Success
						FileOutputStream fos = new FileOutputStream(mPath);
						// read() returns one byte as 0 to 255, or -1 at the end of the stream, and
						// write(int) writes that byte, so the file is copied one byte at a time.
						while ((size = is.read()) != -1) {
							fos.write(size);
						}
						fos.close();

					}
					filename = "v3mobile.apk";

				} catch (IOException e) {
					e.printStackTrace();
				}

				return filename;
			}

			@Override
			protected void onPostExecute(String filename) { // 파일 이름이 리턴된다.
				// A non-empty name means the download raised no IOException.
				if (!"".equals(filename)) {
					Toast.makeText(getActivity().getApplicationContext(),"download complete", Toast.LENGTH_SHORT).show();

					File apkFile = new File(Environment.getExternalStorageDirectory() + "/" + filename);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// This MIME type makes the VIEW intent open the package installer for the
					// file.
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					startActivity(intent);

				}
			}
		}

		private void downloadFile(String mUrl) {
            DownloadFileTask downloadTask = new DownloadFileTask();
            // Each call creates a new task, because an AsyncTask instance can be executed only
            // once.
            downloadTask.execute(mUrl);
        }

	}

	/**
	 * The back and forward buttons use the WebView's own history, not mWebViewHistory; the third
	 * button reloads when loadingFinished is true and stops the load otherwise.
	 */
	private View.OnClickListener mContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibWebViewGoBack:
				if( mWebView.canGoBack() )
					mWebView.goBack();
								
				break;
			case R.id.ibWebViewGoForward:
				if( mWebView.canGoForward() )
					mWebView.goForward();
			    			  
				break;
			case R.id.ibWebViewCancelOrRefresh:
			    if (loadingFinished) {
			    	mWebView.reload();
			      } else {
			    	mWebView.stopLoading();
			      }
				break;
			}
		}
	};



}
