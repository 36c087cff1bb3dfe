/*
 * Reacts to connectivity broadcasts by asking KPsUtils for the current connection status. When
 * there is no connection, it tells the MoonActivity that received the broadcast. onReceive()
 * filters on the CONNECTIVITY_CHANGE action and delegates to checkConnection(), which also returns
 * the status to direct callers.
 */
package kr.braronex.app.no1hsk.network;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.braronex.app.no1hsk.MoonActivity;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private String TAG = "NetworkChageReceiver";

    public  Boolean checkone=false;
    static FragmentManager mFragmentManager;
    static FragmentTransaction mFragmentTransaction;


    @Override
    public void onReceive(Context context, Intent intent) {

        KPsUtils.getConnectivityStatusString(context);

        MLOG.i(TAG, "onReceiver!!!");
        String action = intent.getAction();

        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            checkConnection(context);
        } else {
            MLOG.i(TAG, "action.........?");
        }
    }

    @SuppressLint("CommitTransaction")
    public  int checkConnection(Context context){
        int nConnectionStatus = KPsUtils.getConnectivityStatus(context);

        // A status of 0 is taken as offline. The class must equal MoonActivity exactly, so a
        // subclass or any other context, such as an application or service context, is ignored.
        if(nConnectionStatus==0 && context.getClass().equals(MoonActivity.class)){
            ((MoonActivity) context).onNetworkErrorOccurred();
        }


        return nConnectionStatus;
    }


}
