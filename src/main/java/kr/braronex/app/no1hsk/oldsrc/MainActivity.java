/*
 * Hosts a single-activity app whose screens are fragments swapped in one container, driven by a
 * side drawer menu, a custom action bar and a bottom bar of five buttons. Most drawer entries load
 * a URL into a shared web-view fragment through ChangeWebView. The bottom buttons switch among
 * five fragment instances created once in onCreate, and after each switch the bottom highlight is
 * recomputed by comparing the container's current fragment with those fields. Login state comes
 * from a stored token and decides which drawer items are visible. When the word-push preference is
 * on, a daily reminder alarm is armed in onDestroy and cancelled in onResume.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.SettingsFragment;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.network.NetworkChangeReceiver;
import kr.braronex.app.no1hsk.network.NotificationReceiver;
import kr.braronex.app.no1hsk.widget.XImageButton;

/**
 * Keeps one instance of each main fragment in fields so that identity checks such as fragment ==
 * mWebviewFragment decide which bottom button is lit; mIsWebView records whether the container
 * shows the fragment opened by the latest ChangeWebView.
 */
public class MainActivity extends Activity {
    XImageButton menuLogin;
    XImageButton menuSignup;
    XImageButton menuLogout;
    ImageButton mApplyAllpass;
    ImageButton mViewChangeDelete;
    XImageButton menuAllpass, menuLifetime;
    XImageButton menuMorelecture, menuCustomlecture;
    View incBottom;
    XImageButton mibLogo;

    public int mNetWorkState;
    NetworkChangeReceiver ncr = new NetworkChangeReceiver();
    /**
     * Preferences wrapper shared by login, logout, first start and notifications; keys used here
     * include userToken, isFirstStart, isWordPush, NotificationTime and isAutoLogin.
     */
    KPsSharedPreferences pref = new KPsSharedPreferences(this);
    IntentFilter filter = null;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    //Fragment
    WebViewFragment mWebviewFragment;
    MylectureWebViewFragment mMylectureFragment;
    LoginWebViewFragment mLoginFragment;
    ApplyLectureWebViewFragment mApplylectureFragment;
    FreeLectureWebViewFragment mFreelectureFragment;
    DownloadFragment mDownloadFragment;
    Context mContext;

    /**
     * Becomes true at the end of userLogOut; onCreate resets it to false.
     */
    public boolean mUserLogout;

    TextView tvUserName;
    LinearLayout llUserName;
    LinearLayout llBadgeImage;

    ArrayList<String> mMylectureHistory = new ArrayList<String>();

    View mNetworkErrorView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTitle = getTitle();
        mContext = this;

        // The custom action bar must exist before anything touches mViewChangeDelete or
        // mMenuTogle, since restoreActionBar looks them up and sets the tag that
        // isDeleteShowingAsTrash later reads.
        restoreActionBar();

        // menuSetup assigns mDrawerLayout and mMenu, which onBackPressed and every drawer click
        // handler use.
        menuSetup();

        menuLogin = (XImageButton) findViewById(R.id.menu_1_login);
        menuSignup = (XImageButton) findViewById(R.id.menu_1_signup);
        llUserName = (LinearLayout) findViewById(R.id.menu_1_UserName);
        menuLogout = (XImageButton) findViewById(R.id.menu_1_logout);
        menuLifetime = (XImageButton) findViewById(R.id.menu_3_lifetime);
        menuAllpass = (XImageButton) findViewById(R.id.menu_4_allpass);
        menuMorelecture = (XImageButton) findViewById(R.id.menu_3_morelecture);
        menuCustomlecture = (XImageButton) findViewById(R.id.menu_4_customlecture);
        llBadgeImage = (LinearLayout) findViewById(R.id.menu_badge);
        tvUserName = (TextView) findViewById(R.id.menu_UserName);
        incBottom = findViewById(R.id.incBottom);

        mUserLogout = false;

        /* Find Fragment Manager*/
        mFragmentManager = this.getFragmentManager();
        pref.get("fragment", "fragment");

        /* Check Widget Data */
        String widgetState = getIntent().getStringExtra("WidgetState");
        // All five bottom-bar fragments are created once here and reused; ChangeWebView may later
        // point mWebviewFragment at a fresh instance.
        mWebviewFragment = new WebViewFragment();
        mMylectureFragment = new MylectureWebViewFragment();
        mDownloadFragment = new DownloadFragment();
        mApplylectureFragment = new ApplyLectureWebViewFragment();
        mFreelectureFragment = new FreeLectureWebViewFragment();
        mLoginFragment = new LoginWebViewFragment();

        // A launch from the home-screen widget carries a WidgetState extra, which is handed to the
        // main web fragment as an argument before it is first attached.
        if(widgetState != null){
            Bundle bundle = new Bundle();
            bundle.putString("WidgetState", widgetState);
            mWebviewFragment.setArguments(bundle);
        }

        /* Replace Fragment Container in MainActivity */
        ChangeFragment(mWebviewFragment);

        // On the first start the login screen is stacked over the main one: the container was
        // empty, so ChangeFragment added the main fragment with no back-stack entry, and this
        // second call finds it through getCurrentFragment (which runs the pending add) and
        // replaces it with a back-stack entry, so Back returns to main. Later starts read the
        // stored token instead.
        if(pref.get("isFirstStart",true)) {
            pref.put("isFirstStart",false);
            ChangeFragment(mLoginFragment);
        } else {
            setUserLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Check Network Error */
        String networkError = getIntent().getStringExtra("NetworkError");
        // With a NetworkError extra the error fragment replaces the container without a back-stack
        // entry, and mIsWebView is cleared so the next ChangeWebView builds a new web fragment;
        // the connectivity receiver is not registered on this path.
        if(networkError != null){
            NetworkErrorFragment networkerrorfragment = new NetworkErrorFragment();
            Bundle bundle = new Bundle();
            networkerrorfragment.setArguments(bundle);
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.container, networkerrorfragment);
            mFragmentTransaction.commit();

            mIsWebView = false;
        } else {
            // filter stays assigned after this, which is what onPause checks before unregistering.
            filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(ncr, filter);
        }

        /* Check word push */
        mIsWordPush = pref.get("isWordPush",false);
        // Cancelling needs a PendingIntent equal to the one onDestroy scheduled: same receiver
        // class, request code 0 and no extras, so the system matches them and drops the repeating
        // alarm while the activity is in the foreground.
        if(mIsWordPush){
        /* Cancel Notification Alarm */
            Intent myIntent = new Intent(this, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        // Clears every notification this app has posted, including any reminder that fired while
        // the activity was gone.
        NotificationManager noti = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        noti.cancelAll();
    }

    /**
     * Same replacement as the NetworkError branch of onResume, but leaves mIsWebView and the
     * receiver untouched; the error fragment is not put on the back stack.
     */
    public void networkerror(){
        NetworkErrorFragment networkerrorfragment = new NetworkErrorFragment();
        Bundle bundle = new Bundle();
        networkerrorfragment.setArguments(bundle);
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.container, networkerrorfragment);
        mFragmentTransaction.commit();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // filter is non-null only after onResume has registered ncr at least once.
        if(filter != null) {
            this.unregisterReceiver(ncr);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Check word push */
        mIsWordPush = pref.get("isWordPush",false);
        // The reminder is armed only when the activity is destroyed, so it exists while the app is
        // closed; onResume cancels it again.
        if(mIsWordPush){
        /* Set Notification Alarm */
            Intent myIntent = new Intent(this, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Calendar set to GMT+9; getTimeInMillis is the absolute current instant, so the zone
            // only matters for the hour chosen in getNotificationTime.
            Calendar startTime = Calendar.getInstance(Locale.KOREA);
            startTime.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));

            // First trigger is now plus the delay to the chosen hour, then every 24 hours, and
            // RTC_WAKEUP wakes the device for it. Example: at 22:00 with hour 8 selected the first
            // alarm is ten hours away.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis() + getNotificationTime(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
        super.onConfigurationChanged(newConfig);
    }
    //------------------------------------------------------------------

    //    Action Bar

    //------------------------------------------------------------------
    private CharSequence mTitle;
    /**
     * True while the container holds the fragment created by the latest ChangeWebView;
     * ChangeFragment and the onResume error path clear it.
     */
    boolean mIsWebView;
    /**
     * Cached copy of the isWordPush preference, re-read in onResume and onDestroy.
     */
    boolean mIsWordPush;
    /**
     * Set by setUserLogin from whether a token is stored.
     */
    boolean mIsLogin;

    /**
     * Action-bar toggle whose checked state decides whether the itMenu click opens or closes the
     * drawer; the drawer callbacks swap its background.
     */
    private ToggleButton mMenuTogle;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private View mMenu;

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and does nothing else on that press.
        if (mDrawerLayout.isDrawerOpen(mMenu)) {
            mDrawerLayout.closeDrawer(mMenu);

        } else {
            BaseFragment fragment = getCurrentFragment();

            // check fragment is instance of WebViewContainedFragment (`WebView`)
            if (fragment instanceof WebViewContainedFragment) {
                WebViewContainedFragment webViewFragment = (WebViewContainedFragment) fragment;

                // check can go back in webview
                if (webViewFragment.mWebView.canGoBack()) {
                    webViewFragment.mWebView.goBack();
                } else {

                    // If the webview is not going to go back, then dialog appears
                    // to close app if the fragment is a `WebViewFragment`
                    if (webViewFragment instanceof WebViewFragment) {
                        // show alert dialog
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("샘플 어학원")
                                .setMessage("종료하시겠습니까?")
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish current activity
                                        finish();
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show();

                    } else {
                        // if the fragment is not `WebViewFragment`,
                        // then pop the back stack
                        mFragmentManager.popBackStackImmediate();
                        // The pop changes the container, so the bottom highlight is recomputed
                        // from the fragment now shown.
                        updateBottomButtons();
                    }
                }
            } else {
                // Non-web fragments such as downloads or settings just pop; with an empty back
                // stack popBackStackImmediate returns false and the screen stays as it is.
                mFragmentManager.popBackStackImmediate();
                updateBottomButtons();
            }
        }
    }

    /**
     * Replaces the standard action bar with the include_top layout, hiding title, home icon and up
     * arrow, and caches its four buttons in fields.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // ActionBar 에서 Home 표시 제거
        actionBar.setDisplayShowHomeEnabled(false);


        View mCustomView = LayoutInflater.from(this).inflate(R.layout.include_top, null);
        actionBar.setCustomView(mCustomView);

        mMenuTogle = (ToggleButton) mCustomView.findViewById(R.id.itMenu);
        mibLogo = (XImageButton) mCustomView.findViewById(R.id.ibHome);
        mApplyAllpass = (ImageButton) mCustomView.findViewById(R.id.ibAllPass);
        mViewChangeDelete = (ImageButton) mCustomView.findViewById(R.id.ibmylecturedelete);

        // Gives mViewChangeDelete its initial TrashImage tag, so the tag is already set when
        // isDeleteShowingAsTrash first reads it.
        setDeleteImageAsTrash();
    }

    // Menu Set Up
    public void menuSetup() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenu = findViewById(R.id.menu_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The toggle serves only as the drawer listener; its callbacks keep the action-bar
        // toggle's background in step with the drawer whether it was opened by the button or by a
        // swipe.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                                 /* host Activity */
                mDrawerLayout,                         /* DrawerLayout object */
                R.drawable.ic_drawer,              /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,       /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close       /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mMenuTogle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_allmenu_up));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mMenuTogle.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_webview_back_dis));
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * Single click handler for the drawer items and action-bar buttons; each entry either swaps in
     * a fragment with ChangeFragment or loads a page with ChangeWebView, and most then close the
     * drawer. Web entries call activationBottomButton first because ChangeWebView does not
     * recompute the bottom bar.
     */
    public void onMenuClickHandler(View view) {
        // Every click resets the my-lecture fragment's web view index to 0 before dispatching.
        mMylectureFragment.mWebViewIndex = 0;
        switch (view.getId()) {
            case R.id.ibHome: {
                ChangeFragment(mWebviewFragment);
                mMylectureFragment.mWebViewIndex = 0;
            }
            break;
            case R.id.menu_1_login: {
                // Skips the switch when login is already shown, so no second back-stack entry is
                // pushed for the same screen.
                if (getCurrentFragment() != mLoginFragment)
                    ChangeFragment(mLoginFragment);
                mDrawerLayout.closeDrawer(mMenu);
                Log.i("Menu", "menu_1_login");
            }
            break;

            case R.id.menu_1_signup: {
                Log.i("Menu", "menu_1_signup");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/n_promise.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_1_logout: {
                String logoutURL = "http://www.chinese-lecture.example/mobile/logout_process.php";
                String UserToken = pref.get("userToken", "");
                String encodeToken = "";
                // An empty token is sent as an empty token_user value. The token is encoded by
                // hand because encodedQuery inserts text verbatim; if encoding throws, the raw
                // token is used. Example: a+b=c becomes token_user=a%2Bb%3Dc.
                if (!UserToken.isEmpty())
                    try {
                        encodeToken = URLEncoder.encode(UserToken, "UTF-8");
                    } catch (Exception e) {
                        encodeToken = UserToken;
                    }
                Uri.Builder uriBuilder = Uri.parse(logoutURL).buildUpon();
                // encodedQuery replaces any query already present in the URL instead of appending
                // to it.
                uriBuilder.encodedQuery("token_user=" + encodeToken);
                logoutURL = uriBuilder.build().toString();

                BaseFragment fragment = getCurrentFragment();

                // The logout page loads in whichever web fragment is showing; if the container
                // holds a non-web fragment such as downloads or settings, nothing loads and only
                // the drawer closes.
                if (fragment instanceof WebViewFragment) {
                    mWebviewFragment.mWebView.loadUrl(logoutURL);
                } else if (fragment instanceof MylectureWebViewFragment) {
                    mMylectureFragment.mWebView.loadUrl(logoutURL);
                } else if (fragment instanceof ApplyLectureWebViewFragment) {
                    mApplylectureFragment.mWebView.loadUrl(logoutURL);
                } else if (fragment instanceof FreeLectureWebViewFragment) {
                    mFreelectureFragment.mWebView.loadUrl(logoutURL);
                } else if (fragment instanceof LoginWebViewFragment) {
                    mLoginFragment.mWebView.loadUrl(logoutURL);
                }
                mDrawerLayout.closeDrawer(mMenu);
                Log.i("Menu", "menu_1_logout");
            }
            break;

            case R.id.menu_2_myclass: {
                Log.i("Menu", "menu_2_myclass");
                BottomBarClear();
                activationBottomButton("MyLecture");
                // Creates a new my-lecture fragment on each click instead of reusing
                // mMylectureFragment.
                MylectureWebViewFragment mylecturewebview = new MylectureWebViewFragment();
                ChangeFragment(mylecturewebview);
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_2_user: {
                Log.i("Menu", "menu_2_user");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/mypage.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_2_point: {
                Log.i("Menu", "menu_2_point");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/mypage.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_2_payment: {
                Log.i("Menu", "menu_2_payment");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/mypage.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_3_lifetime: {
                Log.i("Menu", "menu_3_lifetime");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/app_moon/index.php?from_idx=4");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_4_allpass: {
                Log.i("Menu", "menu_4_allpass");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/app_moon/index.php?from_idx=5");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_5_study: {
                Log.i("Menu", "menu_5_study");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/app_moon/lecture_stat.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_6_badge: {
                Log.i("Menu", "menu_6_badge");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/app_moon/badge_list.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_8_notice: {
                Log.i("Menu", "menu_8_notice");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/bbs/index.php?code=bbs_no1_notice");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_12_customer: {
                Log.i("Menu", "menu_12_customer");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/app_moon/customer_center.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_9_faq: {
                Log.i("Menu", "menu_9_customer");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/bbs/index.php?code=bbs_no1_faq");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_10_coupon: {
                Log.i("Menu", "menu_10_coupon");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/coupon_reg.php");
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_7_Setting: {
                Log.i("Menu", "menu_7_Setting");
                activationBottomButton("Settings");
                SettingsFragment settingfragment = new SettingsFragment();
                ChangeFragment(settingfragment);
                mDrawerLayout.closeDrawer(mMenu);
            }
            break;

            case R.id.menu_11_moonfamily:
                Log.i("Menu", "menu_11_moonfamily");
                activationBottomButton("ETC");
                ChangeWebView("http://www.chinese-lecture.example/mobile/customer.php");
                mDrawerLayout.closeDrawer(mMenu);
                break;

            case R.id.itMenu: {
                // Opens or closes to match the toggle's new checked state, so the drawer follows
                // the action-bar button.
                if (mDrawerLayout != null) {
                    if (mMenuTogle.isChecked())
                        mDrawerLayout.openDrawer(mMenu);
                    else
                        mDrawerLayout.closeDrawer(mMenu);
                }
            }
            break;

            // The all-pass button sits in the action bar, so there is no drawer to close; it only
            // loads the premium page.
            case R.id.ibAllPass:
                activationBottomButton("ETC");

                ChangeWebView("http://www.chinese-lecture.example/app_moon/?from_idx=premium");
                break;
        }
    }

    /**
     * When mIsWebView is set, the visible web fragment is reused by delivering the URL as an
     * ACTION_VIEW intent to its onNewIntent; otherwise a new WebViewFragment gets the URL in its
     * uri argument and replaces the container with a back-stack entry. The field then points to
     * the new instance, so later identity checks, logout loads and setUserLogin resets all target
     * it.
     */
    public void ChangeWebView(String uristring) {
        if (mIsWebView) {
            Uri url = Uri.parse(uristring);
            Intent uriIntent = new Intent(Intent.ACTION_VIEW, url);
            mWebviewFragment.onNewIntent(uriIntent);
        } else {
            mWebviewFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uri", uristring);
            mWebviewFragment.setArguments(bundle);
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.container, mWebviewFragment);
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.commit();
        }
        // Set in both branches, so consecutive menu URLs reuse one fragment until ChangeFragment
        // or the network-error path clears the flag.
        mIsWebView = true;
    }

    /**
     * The all-pass and delete buttons share one action-bar slot; each swap method acts only when
     * the button being hidden is visible, so repeated calls change nothing.
     */
    public void changeAllpassToDelete() {
        if (mApplyAllpass.getVisibility() == View.VISIBLE) {
            mApplyAllpass.setVisibility(View.GONE);
            mViewChangeDelete.setVisibility(View.VISIBLE);
        }
    }

    public void changeDeleteToAllpass() {
        if (mViewChangeDelete.getVisibility() == View.VISIBLE) {
            mViewChangeDelete.setVisibility(View.GONE);
            mApplyAllpass.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The delete button has two looks, and the view tag records which one is set because
     * isDeleteShowingAsTrash compares the tag, not the image.
     */
    public void setDeleteImageAsTrash() {
        mViewChangeDelete.setImageResource(R.drawable.btn_trash);
        mViewChangeDelete.setTag("TrashImage");
    }

    public void setDeleteImageAsDelete() {
        mViewChangeDelete.setImageResource(R.drawable.btn_webview_close);
        mViewChangeDelete.setTag("DeleteImage");
    }

    public boolean isDeleteShowingAsTrash() {
        if (mViewChangeDelete.getTag().equals("TrashImage"))
            return true;
        else
            return false;
    }

    //------------------------------------------------------------------

//    Bottom Menu

    //------------------------------------------------------------------
    public void ChangeFragment(Fragment newFragment) {
        // getCurrentFragment runs pending transactions first, so a fragment committed just before
        // this call already counts as current.
        BaseFragment fragment = getCurrentFragment();
        // With an empty container the new fragment is added without a back-stack entry, making it
        // the root that Back cannot pop; every later switch replaces and pushes an entry.
        if(fragment == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.add(R.id.container, newFragment);
            mFragmentTransaction.commit();
        } else {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.container, newFragment);
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.commit();
        }
            // Any explicit fragment switch ends ChangeWebView's reuse, so the next menu URL builds
            // a new web fragment.
            mIsWebView = false;
            // The highlight is derived from the container after the switch; getCurrentFragment
            // executes the commit above, so the new fragment is the one compared.
            updateBottomButtons();
    }

    /**
     * Clears all five buttons, then lights the one whose field is the same object as the current
     * fragment; a fragment matching no field, such as settings or a network error, leaves every
     * button unlit. The free-class button lights with the fourth button's highlighted drawable,
     * while its plain state uses btn_bottom05.
     */
    public void updateBottomButtons(){
        BottomBarClear();

        Fragment fragment = getCurrentFragment();
        if(fragment == mWebviewFragment) {
            ImageButton mBtn01 = (ImageButton) findViewById(R.id.ibBottom01);
            mBtn01.setImageResource(R.drawable.btn_bottom01_up);
        } else if(fragment == mMylectureFragment) {
            ImageButton mBtn02 = (ImageButton) findViewById(R.id.ibBottom02);
            mBtn02.setImageResource(R.drawable.btn_bottom02_up);
        } else if(fragment == mDownloadFragment) {
            ImageButton mBtn03 = (ImageButton) findViewById(R.id.ibBottom03);
            mBtn03.setImageResource(R.drawable.btn_bottom03_up);
        } else if(fragment == mApplylectureFragment) {
            ImageButton mBtn04 = (ImageButton) findViewById(R.id.ibBottom04);
            mBtn04.setImageResource(R.drawable.btn_bottom04_up);
        } else if(fragment == mFreelectureFragment) {
            ImageButton mFreeClass = (ImageButton) findViewById(R.id.ibBottom_freeclass);
            mFreeClass.setImageResource(R.drawable.btn_bottom04_up);
        }
    }

    /**
     * Each button switches only when its fragment is not already current, so tapping the lit
     * button pushes no back-stack entry.
     */
    public void onBottomClickHandler(View view) {

        BaseFragment fragment = getCurrentFragment();
        switch (view.getId()) {
            case R.id.ibBottom01:
                if(fragment != mWebviewFragment) {
                    ChangeFragment(mWebviewFragment);
                }
                break;
            case R.id.ibBottom02:
                if(fragment != mMylectureFragment)
                    ChangeFragment(mMylectureFragment);
                break;
            case R.id.ibBottom03:
                if(fragment != mDownloadFragment)
                    ChangeFragment(mDownloadFragment);
                break;
            case R.id.ibBottom04:
                if(fragment != mApplylectureFragment)
                    ChangeFragment(mApplylectureFragment);
                break;
            case R.id.ibBottom_freeclass:
                if(fragment != mFreelectureFragment)
                    ChangeFragment(mFreelectureFragment);
                break;
            default:
                Log.d("TAG", "default");
                break;
        }
    }

    /**
     * Two-button confirmation dialog; the caller's listeners run for OK and No, and a null
     * listener just dismisses.
     */
    public void showDialog(String message, DialogInterface.OnClickListener btnYes, DialogInterface.OnClickListener btnNo) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(android.R.string.ok, btnYes);
        dialog.setNegativeButton(android.R.string.no, btnNo);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Resets all five bottom buttons to their unlit drawables; both highlight methods call this
     * first so at most one button stays lit.
     */
    public void BottomBarClear() {
        ImageButton mBtn01 = (ImageButton) findViewById(R.id.ibBottom01);
        mBtn01.setImageResource(R.drawable.btn_bottom01);

        ImageButton mBtn02 = (ImageButton) findViewById(R.id.ibBottom02);
        mBtn02.setImageResource(R.drawable.btn_bottom02);

        ImageButton mBtn03 = (ImageButton) findViewById(R.id.ibBottom03);
        mBtn03.setImageResource(R.drawable.btn_bottom03);

        ImageButton mBtn04 = (ImageButton) findViewById(R.id.ibBottom04);
        mBtn04.setImageResource(R.drawable.btn_bottom04);

        ImageButton mFreeClass = (ImageButton) findViewById(R.id.ibBottom_freeclass);
        mFreeClass.setImageResource(R.drawable.btn_bottom05);
    }

    /**
     * Lights a button from a screen name rather than a fragment instance. Main, Login, Settings
     * and ETC map to the first button, both my-lecture names to the second, and an unknown name
     * leaves every button unlit; a null name throws, since a String switch calls hashCode.
     */
    public void activationBottomButton(String fragment) {
        BottomBarClear();

        switch (fragment){
            case "Main":
            case "Login":
            case "Settings":
            case "ETC":
                ImageButton mBtn01 = (ImageButton) findViewById(R.id.ibBottom01);
                mBtn01.setImageResource(R.drawable.btn_bottom01_up);
                break;
            case "MyLecture":
            case "MyLectureVodList":
                ImageButton mBtn02 = (ImageButton) findViewById(R.id.ibBottom02);
                mBtn02.setImageResource(R.drawable.btn_bottom02_up);
                break;
            case "DownLoad":
                ImageButton mBtn03 = (ImageButton) findViewById(R.id.ibBottom03);
                mBtn03.setImageResource(R.drawable.btn_bottom03_up);
                break;
            case "ApplyLecture":
                ImageButton mBtn04 = (ImageButton) findViewById(R.id.ibBottom04);
                mBtn04.setImageResource(R.drawable.btn_bottom04_up);
                break;
            case "FreeLecture":
                ImageButton mFreeClass = (ImageButton) findViewById(R.id.ibBottom_freeclass);
                mFreeClass.setImageResource(R.drawable.btn_bottom04_up);
                break;
        }
    }

    /**
     * The cast requires every fragment placed in R.id.container to extend BaseFragment; an empty
     * container returns null, which ChangeFragment treats as the first add.
     */
    public BaseFragment getCurrentFragment() {
        mFragmentManager.executePendingTransactions();

        return (BaseFragment) mFragmentManager.findFragmentById(R.id.container);
    }
    //------------------------------------------------------------------

    //    Util Function

    //------------------------------------------------------------------
    public void makeDialog(String strMessage) {
        // One-button message dialog with no action on OK.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setMessage(strMessage);
        dialog.show();
    }

    /**
     * true follows the sensor, subject to the user's rotation lock; false pins portrait. A null
     * argument throws when unboxed.
     */
    public void setScreenRotation(Boolean isAuto) {
        if(isAuto)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Full screen hides both the bottom bar and the action bar; each branch clears the opposite
     * window flag before setting its own, so this method never leaves both set.
     */
    public void setFullScreen(Boolean fullsize) {
        if(fullsize) {
            incBottom.setVisibility(View.GONE);
            getActionBar().hide();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            incBottom.setVisibility(View.VISIBLE);
            getActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public long getNotificationTime(){
        // Selectable reminder hours 6 through 22; index 2 makes 8 o'clock the default when no
        // NotificationTime is stored.
        int[] defaultDateTime = {6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22};
        int selectedDateTime = pref.get("NotificationTime",defaultDateTime[2]);
        Calendar setday;
        setday = Calendar.getInstance(Locale.KOREA);
        setday.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        // Only the hour is replaced; minutes, seconds and milliseconds keep their current values,
        // so the reminder keeps the minute at which the app was closed.
        setday.set(Calendar.HOUR_OF_DAY,selectedDateTime);
        Calendar curday = Calendar.getInstance(Locale.KOREA);
        // Delay from now until the chosen hour in GMT+9, pushed to the next day when already past.
        // Example: at 10:30 with hour 8, 08:30 minus 10:30 is minus two hours, plus one day gives
        // 22 hours; at 07:15 it is 45 minutes.
        long defference = setday.getTimeInMillis() - curday.getTimeInMillis();
        if(defference < 0) defference += AlarmManager.INTERVAL_DAY;
        return defference;
    }

    /**
     * Login state depends only on a non-empty stored token: the drawer swaps login and sign-up for
     * the user name and logout, and the name line is the user ID followed by a string resource.
     * requestResetWebView is called on all five web fragments in either case.
     */
    public void setUserLogin() {
        String userToken = pref.get("userToken", "");
        if (!userToken.isEmpty()) {
            UserInformation.setUserID(pref.getUserID());
            menuLogin.setVisibility(View.GONE);
            menuSignup.setVisibility(View.GONE);
            llUserName.setVisibility(View.VISIBLE);
            menuLogout.setVisibility(View.VISIBLE);

            tvUserName.setText(String.format("%s %s", UserInformation.getUserID(), getResources().getString(R.string.txt_username)));

            mIsLogin = true;
        } else {
            mIsLogin = false;
        }
        mWebviewFragment.requestResetWebView();
        mMylectureFragment.requestResetWebView();
        mApplylectureFragment.requestResetWebView();
        mFreelectureFragment.requestResetWebView();
        mLoginFragment.requestResetWebView();
    }
    /**
     * Reverses setUserLogin's drawer changes and also shows the all-pass and lifetime entries
     * while hiding the extra-lecture and badge entries; auto-login is switched off before
     * pref.logout runs.
     */
    public void userLogOut(String returnURL){
        pref.put("isAutoLogin", false);
        menuLogin.setVisibility(View.VISIBLE);
        menuSignup.setVisibility(View.VISIBLE);
        llUserName.setVisibility(View.GONE);
        menuLogout.setVisibility(View.GONE);
        menuAllpass.setVisibility(View.VISIBLE);
        menuLifetime.setVisibility(View.VISIBLE);
        menuMorelecture.setVisibility(View.GONE);
        menuCustomlecture.setVisibility(View.GONE);
        llBadgeImage.setVisibility(View.GONE);

        mDrawerLayout.closeDrawer(mMenu);
        pref.logout();
        mWebviewFragment.requestResetWebView();
        mMylectureFragment.requestResetWebView();
        mApplylectureFragment.requestResetWebView();
        mFreelectureFragment.requestResetWebView();
        mLoginFragment.requestResetWebView();
        // As in the logout menu entry, the return URL loads only if a web fragment is current;
        // mUserLogout is set afterwards in every case.
        BaseFragment currentFragment = getCurrentFragment();
        if(currentFragment instanceof WebViewFragment) {
            mWebviewFragment.mWebView.loadUrl(returnURL);
        } else if(currentFragment instanceof  MylectureWebViewFragment) {
            mMylectureFragment.mWebView.loadUrl(returnURL);
        } else if(currentFragment instanceof ApplyLectureWebViewFragment) {
            mApplylectureFragment.mWebView.loadUrl(returnURL);
        } else if(currentFragment instanceof FreeLectureWebViewFragment) {
            mFreelectureFragment.mWebView.loadUrl(returnURL);
        } else if(currentFragment instanceof LoginWebViewFragment) {
            mLoginFragment.mWebView.loadUrl(returnURL);
        }
        mUserLogout = true;
    }
}
