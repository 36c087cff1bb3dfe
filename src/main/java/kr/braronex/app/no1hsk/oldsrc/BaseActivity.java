/*
 * Base activity that removes the title bar, locks portrait orientation and turns off transition
 * animations on every start and finish. It also offers shared helpers for toasts, OK or OK/No
 * dialogs and matching one view's height to another. A static list of contexts lets any caller
 * finish every listed activity at once, or read the newest entry as the current context.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.network.NetworkChangeReceiver;

public class BaseActivity extends Activity {
    ConnectivityManager connectivityManager;
    NetworkChangeReceiver ncr = new NetworkChangeReceiver();

    KPsSharedPreferences pref = new KPsSharedPreferences(this);
    final static public int ID_LOADING = 100;
    static public ArrayList<Context> actList = new ArrayList<Context>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before a content view is set, so it runs right
        // after super.onCreate and before any subclass calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//화면방향 고정 세로
    }

    /**
     * Casts each actList entry to Activity and finishes it, so an entry that is not an Activity
     * throws ClassCastException; the list itself is left as is.
     */
    public void finishActivities(){
        for(int i = 0; i < actList.size();i++){
            ((Activity)actList.get(i)).finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Passing 0,0 replaces the default transition with none, so screens switch without
        // animation; finish below does the same.
        overridePendingTransition(0, 0);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    public static Context getCurrentContext() {
        // The last element counts as current, so callers must append each new screen; an empty
        // list throws IndexOutOfBoundsException.
        return actList.get(actList.size()-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void setLayout(View mView, View refView) {
        // The cast requires mView's parent to be a RelativeLayout, and refView.getHeight() is 0
        // until refView has been laid out.
        android.widget.RelativeLayout.LayoutParams mRp = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        mRp.height = refView.getHeight();
        mView.setLayoutParams(mRp);
    }

    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
        MLOG.i(" ", msg);
    }

    public void showDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this);

        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setMessage(message);

        dialog.show();
    }
    public void showDialog(String message, DialogInterface.OnClickListener mOkListener,
                           DialogInterface.OnClickListener mNoListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this);

        dialog.setPositiveButton(android.R.string.ok, mOkListener);
        dialog.setNegativeButton(android.R.string.no, mNoListener);
        dialog.setMessage(message);

        dialog.show();
    }

}
