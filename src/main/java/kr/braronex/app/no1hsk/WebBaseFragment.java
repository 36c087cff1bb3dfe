/*
 * Hosts a web page inside the lecture app and turns what the page asks for into native actions.
 * onCreateView builds the view, wires the back, forward and refresh-or-stop bar, and exposes
 * AndroidBridge to page scripts. MoonWebViewClient then intercepts navigations: it appends the
 * stored user token to site pages, turns custom-scheme links into tab switches and login or logout
 * steps, and hands payment or store links to other apps. Login runs loginWithDeviceInfo, then
 * onDeviceCheckSucceeded or processCancelLogOut, all sharing the token kept in pref. The page
 * callbacks set mLoadFinished, which drives updateNavigation, while MoonWebChromeClient moves the
 * activity into and out of fullscreen for video.
 */
package kr.braronex.app.no1hsk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.JsonHttpResponseHandler;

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

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class WebBaseFragment extends NetworkBasedFragment {

	/**
	 * Current page view; resetWebView replaces this instance with a new one, so a reference kept
	 * elsewhere stops pointing at the view on screen.
	 */
	protected WebView mWebView;
	RelativeLayout rlNavigation;
	ImageButton ibWebViewGoBack;
	ImageButton ibWebViewGoForward;
	ImageButton ibWebViewCancelOrRefresh;
	
	/**
	 * Overlay shown from onPageStarted until onPageFinished; getProgressView also lends it to the
	 * lecture-list request.
	 */
	RelativeLayout rlProgress;
	
	/**
	 * Shared preference store holding "userToken", login data and push settings; created in
	 * onCreateView, or lazily in loadUrlWithUserToken if that runs first.
	 */
	KPsSharedPreferences pref = null; 

	/**
	 * WebView history and state saved in onDestroyView and replayed by the next onCreateView, so a
	 * fragment whose view is rebuilt reopens where it was; resetWebView clears it.
	 */
	Bundle mWebViewBundle = null;
	/**
	 * True when no page load is in progress; onPageStarted and shouldOverrideUrlLoading set it
	 * false, onPageFinished sets it true, and the navigation bar reads it to choose between
	 * refresh and stop.
	 */
	boolean mLoadFinished = true;
	/**
	 * When false, onDestroyView saves nothing and onCreateView restores nothing, so each new view
	 * starts with empty history.
	 */
	boolean mSaveAndRestoreState = true;
	
	/**
	 * Only affects the next onDestroyView or onCreateView; state already saved stays in
	 * mWebViewBundle until it is overwritten or reset.
	 */
	public void setSaveAndRestoreState(boolean setting) {
		mSaveAndRestoreState = setting;
	}
	
	/**
	 * One listener serves all three bar buttons, dispatching on the clicked view's id.
	 */
	View.OnClickListener mNavigationClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibWebViewGoBack:
				if (mWebView.canGoBack())
					mWebView.goBack();
				break;
			case R.id.ibWebViewGoForward:
				if (mWebView.canGoForward())
					mWebView.goForward();
				break;
			// A single button does two jobs: while a load runs (mLoadFinished false) it stops it,
			// otherwise it reloads the current page.
			case R.id.ibWebViewCancelOrRefresh:
				if (mLoadFinished)
					mWebView.reload();
				else
					mWebView.stopLoading();
				break;				
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inflates the layout, configures the WebView and its clients, and restores saved state; pref
	 * is created here before any client callback can read it.
	 */
	@SuppressLint({ "JavascriptInterface", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		pref = new KPsSharedPreferences(inflater.getContext());	
		
		View v = inflater.inflate(R.layout.fragment_webview, container, false);
		
		rlProgress = (RelativeLayout)v.findViewById(R.id.rlProgress);
		// Making the overlay clickable lets it consume touches, so the page underneath cannot be
		// tapped while it is visible.
		rlProgress.setClickable(true);
		
		rlNavigation = (RelativeLayout)v.findViewById(R.id.rlNavigation);

		ibWebViewGoBack 		= (ImageButton)v.findViewById(R.id.ibWebViewGoBack);
		ibWebViewGoForward 		= (ImageButton)v.findViewById(R.id.ibWebViewGoForward);
		ibWebViewCancelOrRefresh= (ImageButton)v.findViewById(R.id.ibWebViewCancelOrRefresh);
		
		ibWebViewGoBack.setOnClickListener(mNavigationClickListener);
		ibWebViewGoForward.setOnClickListener(mNavigationClickListener);
		ibWebViewCancelOrRefresh.setOnClickListener(mNavigationClickListener);
		
		mWebView = (WebView) v.findViewById(R.id.mWebView);  
		mWebView.setWebViewClient(new MoonWebViewClient());
		mWebView.setWebChromeClient(new MoonWebChromeClient());
		
		// Overview mode with a wide viewport makes pages lay out at their declared width and start
		// zoomed out to fit the screen.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);  		// 자바 스크립트를 사용가능하고 
		// Script-opened windows are allowed, so window.open calls are not silently blocked.
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version guard;
		// with false, media can start without a tap.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	  		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		  
		// Page scripts reach AndroidBridge as window.HybridApp; on API 17 and later only its
		// @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(new AndroidBridge(v.getContext()), "HybridApp");  //자바스크립와 커플링을 시켜줌 
		
		// Must come after the buttons and the WebView are assigned, since it reads history and
		// sets their images.
		updateNavigation();

		// The exact-class check keeps the MoonActivity cast from failing under another host
		// activity.
		if(getActivity().getClass().equals(MoonActivity.class))
			((MoonActivity)getActivity()).setScreenRotation(false);
		
		// Restoring after the clients are set lets the restored page get the same URL handling as
		// a fresh load.
		if(mSaveAndRestoreState && mWebViewBundle != null)
			mWebView.restoreState(mWebViewBundle);
		
		// Returning false means the listener consumes nothing, so the WebView still handles every
		// touch itself.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return false;
	        }
	    });
		
	    return v;
	}

	/**
	 * Saves state first and destroys second; saveState on a destroyed WebView would no longer have
	 * the history to record.
	 */
	@Override
	public void onDestroyView() {
		
		// A fresh Bundle each time, so state from an older view is replaced rather than merged.
		if(mSaveAndRestoreState) {
			mWebViewBundle = new Bundle();
			mWebView.saveState(mWebViewBundle);
		}
		
		if(mWebView != null) 
			destroyWebView(mWebView);
		
		super.onDestroyView();
	}
	
	/**
	 * Stops any load, wipes the cache and releases the WebView's native resources; the view must
	 * not be used afterwards.
	 */
	public void destroyWebView(WebView webView) {
		
		if(webView != null) {

				webView.stopLoading();
				// The true argument also clears cached files on disk, not only in memory.
				webView.clearCache(true);
				webView.destroy();
		}
	}
	
	public WebView getWebView() {
		return mWebView;
	}
	
	/**
	 * Replaces the WebView with a new, empty one in the same slot, dropping history, cache and
	 * saved state; MyLectureFragment uses it before reloading its default page.
	 */
	@SuppressLint("NewApi")
	public void resetWebView() {
		
		// Clearing the saved bundle keeps the next onCreateView from restoring the old history
		// into the fresh view.
		mWebViewBundle = null;
		
		if(mWebView != null) {

			Context context = mWebView.getContext();
			
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			// The cast requires the WebView's parent to be a LinearLayout; under any other parent
			// this throws ClassCastException.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
			// The child index is read before removal so the new view goes back into the same
			// position among its siblings.
			int index = parent.indexOfChild(mWebView);
			
			parent.removeView(mWebView);
			destroyWebView(mWebView);
			
			// The new view uses the old one's context, so it belongs to the same activity.
			mWebView = new WebView(context);
			
			parent.addView(mWebView, index);
			mWebView.setLayoutParams(layoutParams);
			
			// These settings and the bridge repeat onCreateView's setup; a change made in one
			// place has to be made in the other for both views to behave alike.
			mWebView.setWebViewClient(new MoonWebViewClient());
			mWebView.setWebChromeClient(new MoonWebChromeClient());
			
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setJavaScriptEnabled(true);  		// 자바 스크립트를 사용가능하고 
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		  		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			  
			mWebView.addJavascriptInterface(new AndroidBridge(context), "HybridApp");  //자바스크립와 커플링을 시켜줌 
		}
	}
	
	/**
	 * Subclasses return their start page; the base returns null, which makes
	 * loadDefaultUrlWithUserToken a no-op.
	 */
	public String getDefaultUrl() {
		return null;
	}
	
	public void loadUrl(String url) {
		if(mWebView != null)
			mWebView.loadUrl(url);
	}
	
	/**
	 * Appends the stored token as the token_user query parameter and loads the result; nothing
	 * happens while the fragment is detached.
	 */
	public void loadUrlWithUserToken(final String _url) {
		
		String url = _url;
		
		// Without an activity there is no context for preferences, so the load is skipped
		// entirely.
		if(getActivity() != null) {
			
			if(pref == null)
				pref = new KPsSharedPreferences(getActivity());
			
			String UserToken = pref.get("userToken", "");
			// An empty token is left empty, so the URL still gains token_user with an empty value.
			if(!UserToken.isEmpty()) {
			    try {
			    	UserToken = URLEncoder.encode(UserToken, "UTF-8");
			    } catch(Exception e){
			         
			    }
			}
			
			// The builder keeps the existing path and query and adds token_user after them.
			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			uriBuilder.appendQueryParameter("token_user", UserToken);
				
			url = uriBuilder.build().toString();

			if(mWebView != null)
				mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Loads the subclass's default page with the token, or does nothing when getDefaultUrl returns
	 * null.
	 */
	public void loadDefaultUrlWithUserToken() {
		
		String url = getDefaultUrl();

		if(url != null)
			loadUrlWithUserToken(url);
	}
	
	/**
	 * Assumes the host is MoonActivity, since the cast here is unchecked.
	 */
	@Override
	public void onResume() {
		
	    super.onResume();
	    
	    ((MoonActivity)getActivity()).setScreenRotation(false);
	    
	    // A connectivity status above zero means some network is up; offline, the page is left as
	    // it is.
	    if(KPsUtils.getConnectivityStatus(getActivity()) > 0 ) {

	    	// A WebView that has never loaded anything has no URL, so the first resume loads the
	    	// default page; later resumes keep the current page.
	    	if(mWebView.getUrl() == null) {
	    		loadDefaultUrlWithUserToken();
	    	}
	    	else {
	    	    // If the window is still fullscreen, for example while video is shown, landscape
	    	    // is requested again so the resumed video keeps its orientation.
	    	    boolean fullScreen = ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	    	    if(fullScreen) {
	    			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    	    }
	    	}
	    }
	}
	
	/**
	 * Hands rotation control back to the activity's locked setting when leaving, guarded by the
	 * exact-class check.
	 */
	@Override
	public void onPause() {
		
	    super.onPause();
	    
	    if(getActivity().getClass().equals(MoonActivity.class))
	    	((MoonActivity)getActivity()).setScreenRotation(false);
	}

	@SuppressLint("DefaultLocale") 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Only the base retry handling runs; the connectivity branch does nothing.
	 */
	@Override
	public void onRetryButtonClicked() {
		super.onRetryButtonClicked();
		
		// 다시 시도하기 버튼 눌렀을 뿐 아직은 의미 없음.
		if(KPsUtils.getConnectivityStatus(getActivity()) > 0) {

		}
	}	
	
	/**
	 * Refreshes the bar's visibility and button images from the WebView's history and
	 * mLoadFinished; called from the page callbacks and after fullscreen ends.
	 */
	public void updateNavigation() {
		
		// The bar appears only when there is a page to go back to; on the first page of a history
		// it is hidden.
		if(mWebView.canGoBack()) {
			
			rlNavigation.setVisibility(View.VISIBLE);
			
			if(mWebView.canGoBack())
				ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back);
			else
				ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back_dis);
				
			
			if(mWebView.canGoForward())
				ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward);
			else
				ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward_dis);
			
			// Refresh icon when idle, cancel icon during a load, matching what a click on that
			// button will do.
			if(mLoadFinished)
				ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_refresh);
			else
				ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_cancel);

		}
		else
			rlNavigation.setVisibility(View.GONE);

		// 전체 화면일 땐 Navigation 없어야 함.
		if(getActivity() != null) {
		    // The fullscreen window flag overrides everything above, so the bar never shows over
		    // fullscreen content.
		    boolean fullScreen = ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		    if(fullScreen)
		    	rlNavigation.setVisibility(View.GONE);
		}
	}
    
    /**
     * Object exposed to page scripts as HybridApp; ctx is the view's context, used to read package
     * information.
     */
    class AndroidBridge {
        Context ctx;
         
        AndroidBridge(Context ctx){
            this.ctx = ctx;
        }
         
        @JavascriptInterface
        public void startSMSReceive() {
 
        }
        
        @JavascriptInterface
        public void moonGoHome() {
        }
        
        /**
         * Lets the page read the installed app's version code and name, for example to decide
         * which features to offer.
         */
        @JavascriptInterface
        public int getApplicationVersionCode() {
        	return KPsUtils.getApplicationVersionCode(ctx);
        }
        
        @JavascriptInterface
        public String getApplicationVersionName() {
        	return KPsUtils.getApplicationVersionName(ctx);
        }
    }
    
    /**
     * Decides where each navigation goes: site pages load with the token, custom schemes become
     * native actions, and other schemes are passed to installed apps or the store.
     */
    public class MoonWebViewClient extends WebViewClient {

        /**
         * Handles the LoginSuccess callback: stores the token from the URL, asks the server
         * whether this device is registered to the account, and branches on its answer.
         */
        private void loginWithDeviceInfo(final String loginUrl) {
        	// The link carries the token and the page to return to as token_user and URL
        	// parameters, both percent-encoded.
        	String userTokenParam = Uri.parse(loginUrl).getQueryParameter("token_user");
        	String returnUrlParam =  Uri.parse(loginUrl).getQueryParameter("URL");
        	String userToken_decoded = null;
        	try {
        		userToken_decoded = URLDecoder.decode(userTokenParam, "UTF-8");
        		returnUrlParam = URLDecoder.decode(returnUrlParam, "UTF-8");
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	final String returnUrl = returnUrlParam;
        	
        	// The decoded token is stored before the server call, so onDeviceCheckSucceeded and
        	// processCancelLogOut read it from pref.
        	pref.put("userToken", userToken_decoded);

        	String userToken_encoded = "";
			try {
				userToken_encoded = URLEncoder.encode(userToken_decoded, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			// The device id, push registration id and stored mail are sent so the server can tie
			// the account to this device.
			final String uuid = KPsUtils.getDeviceID(getActivity());
			
        	String gcmmail = pref.get("GCM_Mail", "");
        	final String regId = GCMRegistrar.getRegistrationId(getActivity());
        	
			String deviceCheckAPI =  String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s", "login", uuid, userToken_encoded, regId, gcmmail);
	    	
			final Context context = getActivity();
			// A detached fragment has no context for dialogs or requests, so no device check is
			// sent.
			if(context != null) {
				
				MyAsyncHttpClient client = new MyAsyncHttpClient();
				client.get(deviceCheckAPI, new MyJsonHttpResponseHandler(context) {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						try {
							
							// An absent return_appcode gives an empty string, which matches no
							// case and leaves the screen unchanged.
							String appResult = response.optString("return_appcode", "");
							switch (appResult) {
							// 정상 등록
							case "success":
								// Device already registered to this account: go straight to
								// fetching the member data.
								onDeviceCheckSucceeded(returnUrl);
								break;
							// 이 기기로 등록된 아이디가 없음
							case "not_exist":
								// No device is registered for the account: the user confirms
								// registering this one, or cancels.
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("기기 미등록");
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// The token is read again from pref at click time; it is
										// the one stored at the start of loginWithDeviceInfo.
										String UserToken = pref.get("userToken", "String");
										String encodeToken = "";
									    try {
									    	encodeToken = URLEncoder.encode(UserToken, "UTF-8");
									    } catch(Exception e){
									    	e.printStackTrace();
									    }
										
										// appcode_insert mode registers this device id for the
										// account.
										String registerDeviceAPI =  String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android", "appcode_insert", uuid, encodeToken);
										
										MyAsyncHttpClient client = new MyAsyncHttpClient();
										client.get(registerDeviceAPI, new MyJsonHttpResponseHandler(context) {
											
											@Override
											public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
												
												try {
												
													String result = response.optString("insert_appcode", "");
													// Maps the reply to 0 for success, 1 for failure and
													// 2 for anything else; 2 matches no case below, so
													// an unexpected reply does nothing.
													int registerResult = 2;
													switch (result) {
													case "fail":
														registerResult = 1;
														break;
													case "success":
														registerResult = 0;
														break;

													default:
														break;
													}
													
													// Success shows a toast and continues the login;
													// failure shows a message whose OK button logs out.
													switch (registerResult) {
													// 정상 등록
													case 0:
														Toast.makeText(context, "기기가 등록 되었습니다.", Toast.LENGTH_SHORT).show();
														onDeviceCheckSucceeded(returnUrl);
														break;
													// 등록 실패
													case 1:
														AlertDialog.Builder dialog = new AlertDialog.Builder(context);
														dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
															
															@Override
															public void onClick(DialogInterface dialog, int which) {
																processCancelLogOut(false, returnUrl);
															}
														});
														dialog.setMessage("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.");
														dialog.show();
														break;
													default:
														break;
													}
												}catch (Exception e) {
												}
											}
											@Override
											public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
												super.onFailure(statusCode, headers, responseString, e);
											}
											
											@Override
											public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
												super.onFailure(statusCode, headers, e, errorResponse);
											}
										});
									}
								});
								builder.setMessage("해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.");
								// Declining registration calls processCancelLogOut with isCancel
								// true, which sends appcode_deny instead of logout.
								builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										processCancelLogOut(true, returnUrl);
									}
								});
								builder.show();
								break;
							// 이 계정은 다른 기기에 등록 되어 있음.
							case "other_appcode":
								// The account is tied to another device: the user is told, and OK
								// logs out.
								Activity activity = WebBaseFragment.this.getActivity();
								AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
								dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										processCancelLogOut(false, returnUrl);
									}
								});
								dialog.setMessage("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.");
								dialog.show();
								break;
							default:
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
						super.onFailure(statusCode, headers, responseString, e);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, e, errorResponse);
					}
					
				});
			}
        }
        
        /**
         * Returns true when the URL was handled here or reloaded explicitly, false to let the
         * WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
        	// Marked as loading before onPageStarted arrives, so the bar shows the stop button
        	// straight away.
        	mLoadFinished = false;
        	
        	boolean retval = false;
        	String host = "";
        	
        	// These exact URLs never load in the page; a chat-channel link goes to the activity,
        	// social-login pages go to ThirdPartyLoginManager with this WebView.
        	if(url.equals("http://qr.kakao.com/talk/EXAMPLE_CHANNEL_ID")) {
        		((MoonActivity)getActivity()).handleKakaoTalkTalking();
        		return true;
        	}
        	else if(url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/naver/AppMain/") ||
        		url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/naver/AppMain/join_coupon")) {
        		// Both the plain and the join_coupon variant of each social-login address take the
        		// same native login route.
        		ThirdPartyLoginManager.getInstance(getActivity()).loginWithNaver(getActivity(), mWebView);
        		return true;
        	}
        	else if(url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/facebook/AppMain/") ||
            		url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/facebook/AppMain/join_coupon")) {
        		ThirdPartyLoginManager.getInstance(getActivity()).loginWithFacebook(getActivity(), mWebView);
        		return true;
        	}
        	else if(url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/kakao/AppMain/") ||
            		url.equals("http://lecture-site.example/new/index.php/common/Oauth2/social/kakao/AppMain/join_coupon")) {
        		ThirdPartyLoginManager.getInstance(getActivity()).loginWithKakao(getActivity(), mWebView);
        		return true;
        	}
        	else {
        		
            	Intent intent = null;
            	
        		// When no page height is stored yet, the activity is asked to measure the
        		// fragment.
        		int saveheight = pref.get("webheight", 0);
        		if(saveheight == 0)
        			((MoonActivity)getActivity()).getFragmentHeight();

            	// An .apk link starts a background download and install.
            	if(url.endsWith(".apk")) {
            		downloadFile(url);
            		
            		// The default implementation returns false, so the WebView also goes on to
            		// load the link.
            		retval = super.shouldOverrideUrlLoading(view, url);
            		
    	            return retval;
            	}
            	else if(url.endsWith(".mp4")) {
    	            // retval is still false here, so the WebView plays or loads the .mp4 link
    	            // itself.
    	            return retval;
            	}
            	else if (url.startsWith("http:") || url.startsWith("https:")) {
            		// 사용자 토큰이 없는 URL이면 토큰을 붙여서 로드
            		String UserToken = pref.get("userToken", "");
            		// Stays empty when no token is stored; url.contains("") is then true, so the
            		// page loads without a token.
            		String decodeToken = "";
            		if(!UserToken.isEmpty()) {
            			try {
            				// If the stored value cannot be decoded, the raw value is used for the
            				// comparison.
            				decodeToken = URLDecoder.decode(UserToken, "UTF-8");
            			} catch(Exception e) {
            				decodeToken = UserToken;
            			}
            		}
            		
            		// the token goes only to the school's own pages, never to another site
            		if(url.contains(decodeToken) || !MoonUrl.isSchoolPage(url))
            			view.loadUrl(url);
            		else
            			loadUrlWithUserToken(url);
    	            // true cancels the original navigation, since the load was already restarted
    	            // with view.loadUrl or loadUrlWithUserToken.
    	            return true;
            	}		
            		
        		// The app's own scheme: the host names an action and the query carries its
        		// arguments.
        		if (url.startsWith("moonchina://")) {

        			// The host checks below use equals, so they are case-sensitive.
        			if(Uri.parse(url).getHost().equals("AppControl")) {
        				
        				String mode = Uri.parse(url).getQueryParameter("mode");						
    					// After a lecture is deleted, the page named in the url parameter loads
    					// with the token.
    					if(mode.equals("lecture_del")) {
    						String returnUrl = Uri.parse(url).getQueryParameter("url");
    						loadUrlWithUserToken(returnUrl);
    						return true;
    					}
    				}
	    			// 강좌목록 보기
        			else if(Uri.parse(url).getHost().equals("LectureListView")) {
        				// Shows the shared progress overlay while the lecture list for idx is
        				// fetched, then hands the JSON array to the activity.
        				final View progressView = getProgressView();
        				progressView.setVisibility(View.VISIBLE);
        				
        				final String vodIdx = Uri.parse(url).getQueryParameter("idx");
        				String encodeIdx = vodIdx;
        				try {
        					encodeIdx = URLEncoder.encode(vodIdx, "UTF-8");
        				} catch(Exception e) {
        				}

        				// idx is URL-encoded before being placed in the query; if encoding fails
        				// the raw value is used.
        				String api = String.format("http://www.lecture-site.example/app_main/ajax_app_main.php?mode=lecture_list_view&idx=%s", encodeIdx);

        				MyAsyncHttpClient client = new MyAsyncHttpClient();
						// The overlay is hidden in every callback, so it goes away whether the
						// request succeeds or fails.
						client.get(api, new JsonHttpResponseHandler(){

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

								super.onSuccess(statusCode, headers, response);
								progressView.setVisibility(View.GONE);
								
		        				// The fragment may have been detached while the request ran, hence
		        				// the null and class checks.
		        				if(getActivity() != null && getActivity().getClass() == MoonActivity.class) {
									((MoonActivity)getActivity()).changeToMyLectureVideoListFragmentIfAvailable(response, vodIdx);
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
								
								progressView.setVisibility(View.GONE);
								// A body of exactly VOD_NOT_EXIST means the server has no video
								// data for this idx, so an alert explains why nothing opened.
								if(responseString.equals("VOD_NOT_EXIST")) {
									new AlertDialog.Builder(progressView.getContext())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("샘플 어학원")
									.setMessage("VOD 정보를 가져올 수 없습니다.")
									.setPositiveButton("확인",null).show();
								}
									
								super.onFailure(statusCode, headers, responseString, e);
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
								progressView.setVisibility(View.GONE);
								super.onFailure(statusCode, headers, e, errorResponse);
							}
						});
        				return true;
        			}
        			// 탭 이동 처리
        			else if(Uri.parse(url).getHost().equals("TabMove")) {

						// Switches the activity to the tab named by tab_name; a name matching no
						// branch falls through to the host checks below and the link is still
						// consumed.
						String tabName = Uri.parse(url).getQueryParameter("tab_name");						
						if(tabName.equals("my_lec_list")) {
							if(getActivity().getClass() == MoonActivity.class)
								((MoonActivity)getActivity()).changeToMyLectureFragment("http://www.lecture-site.example/app_main/my_lec_list.php");
							return true;
						}
						else if(tabName.equals("mylecture")) {
							if(getActivity().getClass() == MoonActivity.class)
								((MoonActivity)getActivity()).changeToMyLectureFragment("http://www.lecture-site.example/app_main/mylecture.php");
							return true;
						}
						else if(tabName.equals("home")) {
							if(getActivity().getClass() == MoonActivity.class) {
								String idx = Uri.parse(url).getQueryParameter("from_idx");
								// With from_idx present it is appended to the home URL, for
								// example from_idx=5 gives index.php?from_idx=5.
								if(idx == null)
									((MoonActivity)getActivity()).changeToHomeFragment("http://www.lecture-site.example/app_main/index.php");
								else
									((MoonActivity)getActivity()).changeToHomeFragment("http://www.lecture-site.example/app_main/index.php?from_idx="+idx);
								return true;
							}
						}
						else if(tabName.equals("download")) {
							((MoonActivity)getActivity()).changeToDownloadFragment();
							return true;
						}
						else if(tabName.equals("lecture_intro")) {
							
        					// Missing idx or sub_idx become empty strings; both empty gives the
        					// plain intro page, otherwise both go into the query, so idx=12 alone
        					// gives idx=12&sub_idx=.
        					String idx = Uri.parse(url).getQueryParameter("idx");
        					if(idx == null)
        						idx = "";
        					String sub_idx = Uri.parse(url).getQueryParameter("sub_idx");
        					if(sub_idx == null)
        						sub_idx = "";
        					
        					String tab_url;
        					if(idx.equals("") && sub_idx.equals(""))
        						tab_url = "http://www.lecture-site.example/mobile/lecture_intro.php";
        					else 
        						tab_url = String.format("http://www.lecture-site.example/mobile/lecture_intro.php?idx=%s&sub_idx=%s", idx, sub_idx);
        					
							if(getActivity().getClass() == MoonActivity.class) 
								((MoonActivity)getActivity()).changeToApplyLectureFragment(tab_url);
							return true;
						}	
						else if(tabName.equals("lectureFree")) {
							if(getActivity().getClass() == MoonActivity.class)
								((MoonActivity)getActivity()).changeToMyLectureFragment("http://www.lecture-site.example/app_main/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=false");
							return true;
						}
        			}
        			    			
        			// Any moonchina link still here is matched against the login, logout and
        			// token-update hosts; unknown hosts are consumed without action.
        			host = Uri.parse(url).getHost();
        			// The login page reports success through this link; the device check and
        			// member fetch follow asynchronously.
        			if(host.equals("LoginSuccess")) {

						loginWithDeviceInfo(url);
        			}
    	        	else if(host.equals("LogoutSuccess")) {
    	        		
    	        		// The page to show after logout comes from the URL parameter and is handed
    	        		// to the activity.
    	        		String returnUrl = Uri.parse(url).getQueryParameter("URL");
    					if(getActivity().getClass() == MoonActivity.class)
    						((MoonActivity)getActivity()).userLogOut(returnUrl);
    	        	}
    	        	else if(host.equals("TokenUpdate")) {
						// The server issued a new token: its decoded form replaces the stored one
						// and the return page loads as is.
						String UserToken = Uri.parse(url).getQueryParameter("token_user");
						final String returnUrl = Uri.parse(url).getQueryParameter("URL");
	        			String decodeToken = "";
	        			try {
	        				decodeToken = URLDecoder.decode(UserToken, "UTF-8");
	        			} catch(Exception e) {}
						
						pref.put("userToken", decodeToken);

						mWebView.loadUrl(returnUrl);
    	        	}
    	        	// Every moonchina link ends as handled, so the WebView never tries to load the
    	        	// custom scheme.
    	        	retval = true;
        		}  
        		else if (url != null && (url.contains("vguard")
		            			|| url.contains("droidxantivirus") || url.contains("smhyundaiansimclick://")
		            			|| url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://")
		            			|| url.contains("smartwall://") || url.contains("appfree://")
		            			|| url.contains("v3mobile") || url.endsWith(".apk") 
		            			|| url.contains("market://") || url.contains("ansimclick")
		            			|| url.contains("market://details?id=com.shcard.smartpay")
		            			|| url.contains("shinhan-sr-ansimclick://")
		            			|| url.contains("kakaolink://") || url.contains("storylink://")
            ) ) {
			        			// URLs with these markers are parsed as intent URIs; a URI that
			        			// cannot be parsed returns false so the WebView handles it.
			        			try {
			        				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			        				MLOG.e("intent getScheme     +++===>", intent.getScheme());
			        				MLOG.e("intent getDataString +++===>", intent.getDataString());
			        				retval = true;
			        			} catch (URISyntaxException ex) {
			        				MLOG.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
			        				return false;
			        			}
			
			        			try {
			
			        				// For intent URIs with no app to resolve them, the store
			        				// search for the declared package opens instead.
			        				if (url.startsWith("intent")) {
			        					if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
			        						String packagename = intent.getPackage();
			        						if (packagename != null) {
			        							Uri uri = Uri.parse("market://search?q=pname:" + packagename);
			        							intent = new Intent(Intent.ACTION_VIEW, uri);
			        							startActivity(intent);
			        							retval = true;
			        						}
			        					} else {
			
			        						// Opened like a browser would: browsable only, with
			        						// any explicit component dropped.
			        						intent.addCategory(Intent.CATEGORY_BROWSABLE);
			        						intent.setComponent(null);
			        						try {
			        							// startActivityIfNeeded with -1 asks for no result
			        							// and returns false when this activity would itself
			        							// be the target.
			        							if (getActivity().startActivityIfNeeded(intent, -1)) {
			        								retval = true;
			        							}
			        						} catch (ActivityNotFoundException ex) {
			        							retval = false;
			        						}
			        					}
			        				}
			        				
			        				else {
			        					// Other matching URLs are opened with ACTION_VIEW on the
			        					// raw URI.
			        					Uri uri = Uri.parse(url);
			        					intent = new Intent(Intent.ACTION_VIEW, uri);
			        					startActivity(intent);
			        					retval = true;
			        				}
			
			        			} catch (ActivityNotFoundException ex) {
			        				MLOG.e("error ===>", ex.getMessage());
			        				ex.printStackTrace();
			        				return false;
			        			}
            				
            				
		        	}
            		else if (url.startsWith("smartxpay-transfer://")) {
            			// Each payment scheme below pairs with one app package: if it is installed
            			// the link goes to it, otherwise the user is sent to get it.
            			if (isPackageInstalled(getActivity().getApplicationContext(), "kr.co.uplus.ecredit")) {
            				retval = false;
            				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            				intent.addCategory(Intent.CATEGORY_BROWSABLE);
            				// The application id extra names this app as the sender of the view
            				// intent.
            				intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            				try {
            					startActivity(intent);
            					retval = true;
            				} catch (ActivityNotFoundException ex) {
            				}
            			} else {
            				// The store only opens after the user confirms; cancel just closes the
            				// dialog.
            				String msg = "확인버튼을 누르시면 구글플레이로 이동합니다.";
            	            showAlert(msg, "확인",
            	                    new DialogInterface.OnClickListener() {
            	                       @Override
            	                       public void onClick(DialogInterface dialog, int which) {
            	                          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
            	                          intent.addCategory(Intent.CATEGORY_BROWSABLE);
            	                          intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            	                          startActivity(intent);
            	                          getActivity().overridePendingTransition(0, 0);
            	                          return;
            	                       }
            	                    }
            	                    , "취소",
            	                    new DialogInterface.OnClickListener() {
            	                       @Override
            	                       public void onClick(DialogInterface dialog, int which) {
            	                          dialog.cancel();
            	                       }
            	                    }
            	               );
            				retval = true;
            			}
            		} else if (url.startsWith("ispmobile://")) {
            			// Same pattern as the payment scheme above, but with a different package.
            			if (isPackageInstalled(getActivity().getApplicationContext(), "kvp.jjy.MispAndroid320")) {
            				retval = false;
            				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            				intent.addCategory(Intent.CATEGORY_BROWSABLE);
            				intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            				try {
            					startActivity(intent);
            					retval = true;
            				} catch (ActivityNotFoundException ex) {
            				}
            			} else {
            				String msg = "확인버튼을 누르시면 구글플레이로 이동합니다.";
            	            showAlert(msg, "확인",
            	                    new DialogInterface.OnClickListener() {
            	                       @Override
            	                       public void onClick(DialogInterface dialog, int which) {
            	                          // Here the confirm button loads a download page inside
            	                          // the WebView instead of opening the store.
            	                          mWebView.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
            	                          return;
            	                       }
            	                    }
            	                    , "취소",
            	                    new DialogInterface.OnClickListener() {
            	                       @Override
            	                       public void onClick(DialogInterface dialog, int which) {
            	                          dialog.cancel();
            	                       }
            	                    }
            	               );
            				retval = true;
            			}
            		} else if (url.startsWith("paypin://")) { //'페이핀'으로 결제시 
            	        // No confirmation for this scheme: when the app is missing, its store page
            	        // opens directly.
            	        if(isPackageInstalled(getActivity().getApplicationContext(), "com.skp.android.paypin")){
            				retval = false;
            				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            				intent.addCategory(Intent.CATEGORY_BROWSABLE);
            				intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            				try {
            					startActivity(intent);
            					retval = true;
            				} catch (ActivityNotFoundException ex) {
            				}
            	        } else {
            	        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
            				intent.addCategory(Intent.CATEGORY_BROWSABLE);
            				intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            				startActivity(intent);
            				getActivity().overridePendingTransition(0, 0);
            				retval = true;
            	        }
            		} else if (url.startsWith("lguthepay://")) {
            	        // Same direct-to-store handling as the previous scheme, with its own
            	        // package.
            	        if(isPackageInstalled(getActivity().getApplicationContext(), "com.lguplus.paynow")){
            		    			retval = false;
            		    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		    			intent.addCategory(Intent.CATEGORY_BROWSABLE);
            		    			intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            		    			try {
            		    				startActivity(intent);
            		    				retval = true;
            		    			} catch (ActivityNotFoundException ex) {
            		    			}
            	        } else {
            		        	intent = new Intent(Intent.ACTION_VIEW,	Uri.parse("market://details?id=com.lguplus.paynow"));
            		    		intent.addCategory(Intent.CATEGORY_BROWSABLE);
            		    		intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            		    		startActivity(intent);
            		    		getActivity().overridePendingTransition(0, 0);
            		    		retval = true;
            	        }
            		} else if (url.startsWith("intent://")) { // 패키지명을 추출하여 있으면 실행시키고, 없으면 구글마켓으로 이동
            			// Takes the text between the last "package=" and the last ";end", so
            			// "...;package=com.example.app;end" yields "com.example.app"; the URI must
            			// contain both markers.
            			String packageName = url.substring(url.lastIndexOf("package=") + 8,url.lastIndexOf(";end"));
            	        // Installed: the intent URI is parsed and started; not installed: the
            	        // store page for that package opens.
            	        if(isPackageInstalled(getActivity().getApplicationContext(), packageName)){
            			    retval = false;
            			    try {
            				    Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            				    // a page opens other apps as a browser does, never a named component
            				    i.addCategory(Intent.CATEGORY_BROWSABLE);
            				    i.setComponent(null);
            				    i.setSelector(null);
	            				startActivity(i);
	            			    retval = true;
            			    } catch (Exception e) {
            				     e.printStackTrace();
            			    }
            		    } else {
            		       	// The store link is built from the package name taken out of the URI.
            		       	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
            			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
            			    intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            			    startActivity(intent);
            			    getActivity().overridePendingTransition(0, 0);
            			    retval = true;
            	        }
            		} else { //ETC URI  
            			// Any other scheme is offered to whatever app handles it; with no handler
            			// the error is logged and false lets the WebView try it.
            			retval = false;
            			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            			intent.addCategory(Intent.CATEGORY_BROWSABLE);
            			intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            			try{
	            			startActivity(intent);
	            			retval = true;
            			}catch(ActivityNotFoundException ex){
            				MLOG.i("Webview Custom Scheme" , "커스텀 스킴 처리 오류");
            				ex.printStackTrace();
            			}
            		}
        	}
        	
            // Reached by the custom-scheme and app-launch branches; true means the WebView does
            // not load the URL.
            return retval;
        }
        
        /**
         * Marks the load as running, shows the overlay and updates the bar, then checks whether
         * the lecture list needs refreshing.
         */
        @Override         
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
     
            super.onPageStarted(view, url, favicon);
            mLoadFinished = false;
            
            rlProgress.setVisibility(View.VISIBLE);
            
            updateNavigation();
            
            // URL의 강좌 갯수가 다운로드된 강좌 갯수와 다르면 MyLectureFragment를 새로 고침
            if(url.contains("order_no") && url.contains("cnt=")) {
            	// The count sits between "cnt=" and the "&h=" after it: for
            	// "...order_no=7&cnt=3&h=100", cntindex+4 skips "cnt=" and hindex-1 drops the "&",
            	// leaving "3".
            	int cntindex = url.lastIndexOf("cnt");
            	int hindex = url.lastIndexOf("h=");
            	
            	String cntstring = url.substring(cntindex+4, hindex-1);
            	// A count that differs from the locally downloaded lecture count means the list is
            	// out of date; a non-numeric value throws NumberFormatException.
            	if(Integer.parseInt(cntstring) != MoonDatabaseHelper.getDownloadedLecCount(getActivity())) {

            		// Only a MyLectureFragment on screen is rebuilt and reloaded; other fragments
            		// are left alone.
            		BaseFragment currentfragment = ((MoonActivity) getActivity()).getCurrentFragment();		
            		if(currentfragment instanceof MyLectureFragment) {
            			((MyLectureFragment) currentfragment).resetWebView();
            			((MyLectureFragment) currentfragment).loadDefaultUrlWithUserToken();
            		}
            	}
            }
            
        }
         
        /**
         * Clears the load flag and overlay and refreshes the bar, whose back and forward state
         * depends on the history the finished load produced.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        
            super.onPageFinished(view, url);
            mLoadFinished = true;
            
            rlProgress.setVisibility(View.GONE);
            
            updateNavigation();
            mWebView.invalidate();  // force to be updated when loading finished
        }
        
        /**
         * Runs the download on a background thread, since network and file work cannot run on the
         * UI thread.
         */
        private void downloadFile(String url) {
            new DownloadFileTask().execute(url);
        }

        /**
         * doInBackground fetches and saves the file and returns its name, or "" on I/O failure;
         * onPostExecute runs on the UI thread and starts the installer.
         */
        private class DownloadFileTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... urls) {
                // Only urls[0] is used; downloadFile always passes one URL.
                URL myFileUrl = null;
                try {
                    myFileUrl = new URL(urls[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    
                    // Every download is saved under the same file name, so each one replaces the
                    // last.
                    String fileName = "v3mobile.apk";
                    String path = "sdcard/" + fileName;
                    File f = new File(path);
                    f.delete(); // a package from an earlier download gives way to this one
                    // The body is only written when a new file could be created; the name is
                    // returned either way.
                    if (f.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(path);
                        int read = 0;
                        // Copies one byte per read call until the stream ends at -1.
                        while((read=is.read()) != -1) {
                            fos.write(read);
                        }
                        fos.close();
                    }
                    return fileName;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An empty name tells onPostExecute that the download failed.
                return "";
            }

            /**
             * Shows a toast and opens the package installer on the saved file; an empty name skips
             * both.
             */
            @Override
            protected void onPostExecute(String filename) {
                if(!"".equals(filename)) {
                    Toast.makeText(getActivity(), "download complete", Toast.LENGTH_SHORT).show();
                    // The installer is pointed at the file through the external storage directory
                    // plus the returned name.
                    File apkFile = new File(Environment.getExternalStorageDirectory() + "/" + filename);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            }
        }
    }

	/**
	 * Fetches the member record for the stored token and either completes the login or logs out;
	 * the returnUrl is passed on to whichever follows.
	 */
	public void onDeviceCheckSucceeded(final String returnUrl) {

		String UserToken = pref.get("userToken", "");
		String encodeToken = "";
	    try {
	    	encodeToken = URLEncoder.encode(UserToken, "UTF-8");
	    } catch(Exception e){}

	    // 로그인 API 와 동일한 API 사용함.
		String api = String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=mem_info&token_user=%s", 
				encodeToken);
		
		final Context context = getActivity();
		if(context != null) {

			MyAsyncHttpClient client = new MyAsyncHttpClient();
			client.get(api, new MyJsonHttpResponseHandler(context) {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
					try {
						// getString throws when mem_result is missing; the catch below logs it and
						// the login neither finishes nor logs out.
						String memResult = response.getString("mem_result");
						
						switch (memResult) {
						// 인증 성공
						case "success":
							
							String token_user = response.optString("token_uesr", "");
							String token_expire = response.optString("token_expire", "");
							String userID = response.optString("moonID", "");
							String userPW = response.optString("moonPW", "");
							String userName = response.optString("name", "");
							// The name arrives percent-encoded and is decoded before being stored.
							userName = URLDecoder.decode(userName, "UTF-8");
							boolean isLifeTime = response.optString("isLifeTime", "").equals("Y");
							
							String repeat = response.optString("repeat", "");
							String mem_result = response.optString("mem_result", "logout");
							String mem_result_reason = response.optString("mem_result_reason", "");
							
							// Stores id, password and name with the lifetime flag, isLifeTime
							// being true only when the server sends exactly "Y".
							pref.login(userID,
									true, userPW, true, userName, isLifeTime);
							
							Toast.makeText(context, "로그인 되었습니다.", Toast.LENGTH_SHORT).show();

							// 현재 핸드폰의 푸시 설정이 서버에 저장된 값과 다를 경우 핸드폰 값을 서버에 보냄.
							boolean appPushEnabled = pref.get("isAppPush", false);
							boolean pushValue_fromServer = pref.get("isAppPush_ServerValue", false);
							// When the local push setting differs from the last value stored from
							// the server, the local value is sent so both agree.
							if(appPushEnabled != pushValue_fromServer) {
								MoonActivity moonActivity = ((MoonActivity)getActivity());
								moonActivity.sendUserPushAllowed(appPushEnabled);
							}
							
							// onLoginFinished runs last, after credentials are stored and the
							// toast shown.
							if(getActivity().getClass()==MoonActivity.class)
								((MoonActivity)getActivity()).onLoginFinished(returnUrl);	
							break;
						// Whatever mem_result_reason says, logOutResult ends up 2, so every logout
						// reply leads to processCancelLogOut with isCancel false.
						case "logout":

							String result = response.optString("mem_result_reason", "");

							int logOutResult = 2;
							switch (result) {
							case "token_user_empty":
							case "token_not_found":
							case "token_expire":
								logOutResult = 2;
							default:
								logOutResult = 2;
								break;
							}
							
							switch (logOutResult) {
							case 2:
								processCancelLogOut(false, returnUrl);		    							
								break;
							default:
								break;
							}
							break;

						default:
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
					super.onFailure(statusCode, headers, responseString, e);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, e, errorResponse);
				}
			});
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false; any other outcome counts as installed.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkgName) {
		try {
			ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); 
			return false;
		}
		return true;
	}	
	
	/**
	 * Tells the server to drop the session, then clears it locally; isCancel true sends
	 * appcode_deny for a declined device registration, false sends a plain logout.
	 */
	public void processCancelLogOut(boolean isCancel, final String returnUrl) {
		
		String UserToken = pref.get("userToken", "");
		String encodeToken = "";
	    try {
	    	encodeToken = URLEncoder.encode(UserToken, "UTF-8");
	    } catch(Exception e){}

		String logOutApi = "";
		// The mode is the only difference between the two requests; both carry the encoded stored
		// token.
		if(isCancel)
			logOutApi =  String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&token_user=%s", "appcode_deny", encodeToken);
		else
			logOutApi =  String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&token_user=%s", "logout", encodeToken);
		
		final Context context = getActivity();
		if(context != null) {
			// The activity is captured when the request starts, so the callbacks still reach it
			// after the request returns.
			final MoonActivity activity = ((MoonActivity)WebBaseFragment.this.getActivity());
			
			MyAsyncHttpClient client = new MyAsyncHttpClient();
			client.get(logOutApi, new MyJsonHttpResponseHandler(context) {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Success and both failure callbacks clear the token and login data and call
					// userLogOut, so the local logout happens even if the server is unreachable.
					pref.put("userToken", "");
					pref.logout();
					
					if(activity != null)
						activity.userLogOut(returnUrl);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
					super.onFailure(statusCode, headers, responseString, e);

					pref.put("userToken", "");
					pref.logout();
					
					if(activity != null)
						activity.userLogOut(returnUrl);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, e, errorResponse);

					pref.put("userToken", "");
					pref.logout();
					
					if(activity != null)
						activity.userLogOut(returnUrl);
				}
			});
		}
	}

    /**
     * Shows a two-button dialog on the current activity; each listener decides what its button
     * does, and a null listener just closes the dialog.
     */
    public void showAlert(String message, String positive, 
            DialogInterface.OnClickListener positiveListener, String negative, 
            DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setMessage(message);
        alert.setPositiveButton(positive, positiveListener);
        alert.setNegativeButton(negative, negativeListener);
        alert.show();
     }

    /**
     * Shows the page's fullscreen video view over the whole activity, and turns page alert and
     * confirm calls into native dialogs.
     */
    public class MoonWebChromeClient extends WebChromeClient {
    	
    	/**
    	 * The fullscreen view added in onShowCustomView, kept so onHideCustomView can remove the
    	 * same view.
    	 */
    	private View mView;
    	
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// The view is added to the activity's content root so it covers every screen element,
			// not only the fragment.
			ViewGroup v = (ViewGroup)getActivity().findViewById(android.R.id.content);
			v.addView(view);
			mView = view;
			
			rlNavigation.setVisibility(View.GONE);
			
			((MoonActivity)getActivity()).setFullScreen(true);
			// Landscape with the sensor choosing either side while the video fills the screen.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			
			super.onShowCustomView(view, callback);
		}
		
		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// The requested orientation is not used; both overloads lead to the same landscape
			// fullscreen.
			onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {

			// Undoes onShowCustomView in reverse: removes the view, leaves fullscreen and returns
			// to portrait.
			ViewGroup v = (ViewGroup)getActivity().findViewById(android.R.id.content);
			v.removeView(mView);
			
			((MoonActivity)getActivity()).setFullScreen(false);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		    // Runs after fullscreen is cleared, so the bar can show again if there is back
		    // history.
		    updateNavigation();
			
			super.onHideCustomView();
		}
    	
		/**
		 * Returning true means the page's script waits until result.confirm is called; the dialog
		 * cannot be dismissed any other way, so OK always releases it.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{				
		    new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.app_name)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok,
		            new AlertDialog.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                    result.confirm();
		                }
		            })
		        .setCancelable(false)
		        .create()
		        .show();
		    
		    return true;
		};
		
		/**
		 * OK confirms and Cancel cancels, which the page's confirm() call receives as true and
		 * false.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
		    new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.app_name)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok,
		            new AlertDialog.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                    result.confirm();
		                }
		            })
		        .setNegativeButton(android.R.string.cancel,
		        new DialogInterface.OnClickListener() 
		        {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                    result.cancel();
		                }
		            })
		        .create()
		        .show();
		    
		    // true tells the WebView the dialog is handled here and its own should not appear.
		    return true;
		};
	}

	/**
	 * Lets code outside the fragment's views show or hide the loading overlay; the lecture-list
	 * request uses it.
	 */
	public RelativeLayout getProgressView() {
		return rlProgress;
	}
}
