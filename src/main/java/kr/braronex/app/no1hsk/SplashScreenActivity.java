/*
 * Runs at launch. After a one-time permission notice it initializes the tracker, image loader and
 * local database, registers for push messages, and asks the server for the current app version.
 * The version reply decides what comes next: either an update dialog or a delayed post of
 * mRunnable, which forwards the launch intent's link and extras to MoonActivity and closes the
 * splash. The permissionChecked preference records that the notice was accepted, so later launches
 * go straight to onPermissionChecked.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rentanix.rat.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MoonUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.WakeLocker;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    // Splash screen timer
    private static int mSplashTime = 1000;

    /**
     * checkVersion assigns this before sending its request, and onPermissionChecked assigns a
     * fresh Handler right after. The callbacks read the field when they fire, so they post to the
     * last one assigned.
     */
    private Handler mHandler;

    KPsSharedPreferences pref;

    public SplashScreenActivity() {
        pref = new KPsSharedPreferences(this);
    }

    /*
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        // The permission layer starts hidden on every launch and is revealed below only when the
        // notice has not yet been accepted.
        findViewById(R.id.permissionLayer).setVisibility(View.INVISIBLE);

        if (pref.get("permissionChecked", false)) {
            onPermissionChecked();
        } else {
            findViewById(R.id.btn_permission_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.permissionLayer).setVisibility(View.INVISIBLE);
                    onPermissionChecked();
                }
            });

            findViewById(R.id.btn_permission_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finishAffinity closes this activity and the activities below it in the task
                    // that share its affinity, so the app exits without continuing startup.
                    finishAffinity();
                }
            });

            // The layer appears one second after creation, leaving the splash image alone on
            // screen first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.permissionLayer).setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Continues startup once the notice is accepted. init runs first so the tracker, image loader
     * and database are ready; checkVersion then starts the request whose reply leads to mRunnable.
     * permissionChecked is saved only after these calls return.
     */
    public void onPermissionChecked() {

        init();

        registerGCM();
        checkVersion();
        pref.put("fragment", "splashscreen");

        mHandler = new Handler();
        pref.put("permissionChecked", true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // check version of the application
    private void checkVersion() {
        // Sends os=android to the version endpoint. Each reply path ends in either an update
        // dialog or a post of mRunnable after mSplashTime.
        mHandler = new Handler();
        RequestParams params = new RequestParams();

        params.add("os", "android");

        MyAsyncHttpClient client = new MyAsyncHttpClient();
        client.get("http://www.language-school.example/app_moon/ajax_app_moon.php?mode=app_version_check", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                try {
                    // The server version is stored and isGotApplaunchInfo raised before the
                    // comparison, so both are set even when an update dialog follows.
                    MoonCore.setNewAppVersion(response.getString("os_version"));

                    MoonCore.isGotApplaunchInfo = true;

                    // A true result from KPsUtils.isApplicationUpdated for os_version opens the
                    // update dialog; false goes straight on to the main screen.
                    if (KPsUtils.isApplicationUpdated(
                            getApplicationContext(),
                            response.getString("os_version"))) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SplashScreenActivity.this);

                        builder.setTitle("업데이트 알림");
                        builder.setPositiveButton(android.R.string.ok, null);

                        String description = "";
                        try {
                            // The description arrives URL-encoded; if the key is missing or
                            // decoding fails, the message is built with an empty description.
                            description = URLDecoder.decode(
                                    response.getString("description"), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A necessary value of Y makes the update mandatory: back or outside taps
                        // cannot dismiss the dialog, and cancel finishes the splash so startup
                        // goes no further.
                        if (response.getString("necessary").equals("Y")) {
                            builder.setCancelable(false);
                            builder.setMessage(
                                    getString(
                                            R.string.msg_new_version_necessary,
                                            description));

                            builder.setNegativeButton(
                                    android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                        }
                                    });
                        } else {
                            // Optional update: cancel resumes the normal path by posting mRunnable
                            // after the usual delay.
                            builder.setMessage(
                                    getString(R.string.msg_new_version, description));

                            builder.setNegativeButton(
                                    android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            mHandler.postDelayed(mRunnable, mSplashTime);
                                        }
                                    });
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // getButton returns the button only after show, so the listener is swapped
                        // here. The replacement opens the store page without the dialog's
                        // automatic dismiss, so the dialog is still there when the user returns.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                MoonUtils.goToMarket(
                                                        getApplicationContext());
                                            }
                                        });
                    } else {
                        mHandler.postDelayed(mRunnable, mSplashTime);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // a reply without the version moves on, as a failed check does
                    mHandler.postDelayed(mRunnable, mSplashTime);
                }
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A failed request still proceeds to the main screen after the usual delay.
                mHandler.postDelayed(mRunnable, mSplashTime);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Prepares shared services and local data on the calling thread, so all disk and database work
     * here finishes before the version request is sent.
     */
    private void init() {
        // Data collecting initialize
        // tracker 초기화
        Tracker.getInstance().setDebug(MLOG.isDebug);
        Tracker.getInstance().init(this);

        // Each launch that reaches init reports an APP_START event carrying the single field
        // APP_START=RUN.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("APP_START", "RUN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObj != null) {
            Tracker.getInstance().customTag(getApplicationContext(), "APP_START", jsonObj);
        }

        // Default options for every image request: results are cached in memory and on disk,
        // downsampled by powers of two, and decoded as ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer()).build();

        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Loader limits: three worker threads just below normal priority, taking tasks in arrival
        // order. The memory cache is an LRU of 2 * 1024 * 1024 = 2,097,152 bytes, and the disk
        // cache lives in the app cache directory with a 50 * 1024 * 1024 = 52,428,800 byte figure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);

        checkAndCreateDirectory(MoonCore.getDBSavingPath());
        SQLiteDatabase rdb = new MoonDatabaseHelper(
                getApplicationContext()).getReadableDatabase();
        // Lists the current user's downloaded videos. The full path is save_path followed directly
        // by file_name, so save_path must end in a separator for the existence check to match.
        Cursor c = rdb.rawQuery("SELECT file_name, save_path FROM vod WHERE user_id=?",
                new String[]{String.valueOf(UserInformation.getUserID())});

        // Remove entries whose downloaded file no longer exists
        SQLiteDatabase wdb = new MoonDatabaseHelper(
                getApplicationContext()).getWritableDatabase();
        // For a row with save_path /videos/ and file_name a.mp4, /videos/a.mp4 is checked; if that
        // path does not exist, the row is deleted through the writable handle.
        while (c.moveToNext()) {
            if (!new File(c.getString(1)
                    + c.getString(0)).exists()) {
                wdb.execSQL("DELETE FROM vod WHERE user_id=? AND file_name=?;",
                        new Object[]{String.valueOf(UserInformation.getUserID()),
                                String.valueOf(c.getString(0))});
            }
        }
        c.close();

        //CreateownWord
        wdb.execSQL("DELETE FROM table_word WHERE sound0=''");
        Cursor cursor = rdb.rawQuery("SELECT word FROM table_word", null);
        // Fewer than 30 remaining words triggers seeding. word.txt from the assets is read whole
        // as a JSON array, and each element goes to MoonDatabaseHelper.insertWord; with 12 words
        // left, every entry is inserted. A read or parse error is printed and startup continues
        // with whatever words are present.
        if (cursor.getCount() < 30) {
            try {
                AssetManager mngr = getAssets();
                InputStream is = mngr.open("word.txt");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String contents = new String(buffer);
                JSONArray arr = new JSONArray(contents);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    MoonDatabaseHelper.insertWord(this, obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        wdb.close();
        rdb.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws when the receiver was never registered, which is the case
            // whenever registerGCM skipped or returned early, so the exception is ignored.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            // Nothing To DO
        }
    }

    /**
     * Works only when KPsUtils reports a connection (any status other than 0). Without a Google
     * account, or when checkDevice throws, isAppPush is set false and no receiver is registered.
     * Otherwise the account is stored URL-encoded as GCM_Mail, the message receiver is registered,
     * and registration starts if no id is stored yet.
     */
    protected void registerGCM() {
        // 구글계정 받아와서 저장하고 GCM등록하기
        if (KPsUtils.getConnectivityStatus(SplashScreenActivity.this) != 0) {
            String gmail = KPsUtils.getGmail(this);
            if (gmail == null || gmail.isEmpty()) {
                Toast.makeText(this, R.string.msg_needs_google_account,
                        Toast.LENGTH_SHORT).show();
                pref.put("isAppPush", false);
            } else {
                String encodeGmail = "";
                try {
                    // URL encoding makes the address fit in a query string, for example @ becomes
                    // %40; if encoding fails, an empty string is saved.
                    encodeGmail = URLEncoder.encode(gmail, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                pref.put("GCM_Mail", encodeGmail);

                try {
                    GCMRegistrar.checkDevice(this);
                } catch (UnsupportedOperationException e) {
                    Toast.makeText(this, R.string.msg_unsupported_operation_gcm,
                            Toast.LENGTH_SHORT).show();
                    pref.put("isAppPush", false);
                    return;
                }

                GCMRegistrar.checkManifest(this);

                // 메세지를 받는 방법 등록
                registerReceiver(mHandleMessageReceiver,
                        new IntentFilter(GCMCommonUtilities.DISPLAY_MESSAGE_ACTION));

                // 디바이스 등록을 위한 GCM레지스트레이션 아이디 취득
                final String regId = GCMRegistrar.getRegistrationId(this);
                // An empty id means no registration is stored yet. register starts one, and its
                // result is delivered later, outside this method.
                if (regId.equals("")) {
                    GCMRegistrar.register(this, GCMCommonUtilities.SENDER_ID);
                }
            }

        }
    }

    /**
     * Creates dirName together with any missing parent folders; an existing folder is left
     * untouched, and the mkdirs result is not checked.
     */
    public void checkAndCreateDirectory(String dirName) {
        // Go through the path and create directories if needed
        File new_dir = new File(dirName);
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
    }

    /**
     * Shows each DISPLAY_MESSAGE_ACTION broadcast's message as a long toast, holding the wake lock
     * only while the toast is queued.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String newMessage = intent.getExtras().getString(GCMCommonUtilities.EXTRA_MESSAGE);
            WakeLocker.acquire(getApplicationContext());

            // Showing received message
            Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG).show();
            WakeLocker.release();
        }
    };

    // Create a Runnable that will be used to post to the handler
    Runnable mRunnable = new Runnable() {
        // Runs when the splash delay ends and opens the main screen according to the launch
        // intent. With no data URI, MoonActivity starts with the intent's extras plus
        // sender=SplashScreenActivity. With a URI and target WEB, MoonActivity starts and then the
        // URI opens with ACTION_VIEW above it. With any other non-null target, the URI becomes
        // MoonActivity's data. NEW_TASK with CLEAR_TOP brings an existing MoonActivity forward and
        // clears whatever is above it.
        @Override
        public void run() {
            Uri link = getIntent().getData();
            Bundle bundle = getIntent().getExtras();

            if (link != null) {
                if (getIntent().getStringExtra("target") != null) {
                    if (getIntent().getStringExtra("target").equals("WEB")) {
                        {
                            Intent intent = new Intent(
                                    SplashScreenActivity.this,
                                    MoonActivity.class);

                            //SingleInstanceTask 설정
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The launch extras are reused, or an empty bundle is made when there
                            // are none, so sender is always added.
                            if (bundle == null) {
                                bundle = new Bundle();
                            }
                            bundle.putString("sender",
                                    "SplashScreenActivity");

                            intent.putExtras(bundle);

                            startActivity(intent);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this,
                                MoonActivity.class);

                        //SingleInstanceTask 설정
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putString("sender",
                                "SplashScreenActivity");

                        intent.putExtras(bundle);
                        intent.setData(link);

                        startActivity(intent);
                    }
                }
            } else {
                Intent intent = new Intent(SplashScreenActivity.this,
                        MoonActivity.class);
                //SingleInstanceTask 설정
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("sender",
                        "SplashScreenActivity");

                intent.putExtras(bundle);

                startActivity(intent);
            }

            // The splash closes once mRunnable has run, and the fade pair replaces the default
            // transition.
            finish();
            overridePendingTransition(R.anim.anim_intro_fadein,
                    R.anim.anim_intro_fadeout);
        }
    };
}
