/*
 * Fragment form of the network error screen. One click listener serves three buttons: one retries
 * the connection, and the other two replace the container's content with the download or settings
 * fragment.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.SettingsFragment;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.network.NetworkChangeReceiver;

public class NetworkErrorFragment extends BaseFragment {

	/**
	 * Set in onCreateView. The click listener depends on it, so clicks can only be handled once
	 * the view has been created.
	 */
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	
	Button btnNetworkAgain;
	Button btnDownload;
	Button btnSettings;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_networkerror, container, false);
        
        mFragmentManager = getFragmentManager();
        
        btnNetworkAgain = (Button) v.findViewById(R.id.btn_NetworkError_Again);
        btnDownload = (Button) v.findViewById(R.id.btn_NetworkError_download);
        btnSettings = (Button) v.findViewById(R.id.btn_NetworkError_settings);
		
        btnNetworkAgain.setOnClickListener(mContactClickListener);
        btnDownload.setOnClickListener(mContactClickListener);
        btnSettings.setOnClickListener(mContactClickListener);
        
        return v;
    }

	/**
	 * Shared by all three buttons and chosen by view id. The bundle is empty, and it is passed as
	 * arguments to whichever fragment is opened.
	 */
	View.OnClickListener mContactClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Bundle bundle = new Bundle();

            switch (v.getId()) {
                case R.id.btn_NetworkError_Again:
    				// When connected, checkone is set to false on a new NetworkChangeReceiver
    				// before finishFragment closes this screen. Otherwise a toast appears and the
    				// fragment stays.
    				if(KPsUtils.getConnectivityStatus(getActivity().getApplicationContext()) > 0) {
    					NetworkChangeReceiver check = new NetworkChangeReceiver();
    					check.checkone=false;
                        finishFragment();
    				}
    				else
                        Toast.makeText(getActivity().getApplicationContext(), R.string.msg_disconnected_network, Toast.LENGTH_SHORT).show();
        			break;
        			
                case R.id.btn_NetworkError_download:
                    DownloadFragment downloadfragment = new DownloadFragment();
                    downloadfragment.setArguments(bundle);
                    // Replaces whatever R.id.container holds and adds the change to the back
                    // stack, so back returns to this error screen.
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.container, downloadfragment);
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                    break;
                    
                case R.id.btn_NetworkError_settings:
                    SettingsFragment settingsfragment = new SettingsFragment();
                    settingsfragment.setArguments(bundle);
                    // Needs a fresh transaction, as in the download case, because a committed
                    // transaction cannot be reused.
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.container, settingsfragment);
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                    break;
            }
        }
    };

}
