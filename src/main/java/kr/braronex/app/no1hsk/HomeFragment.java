/*
 * Shows the home web page. On views while the device is connected, it asks once whether to allow
 * push notifications. Either answer stores isAppPush, marks the dialog as shown and reports "Y" or
 * "N" through MoonActivity.registerGCMOnServer.
 */
package kr.braronex.app.no1hsk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;

public class HomeFragment extends WebBaseFragment {
	@Override
	public String getDefaultUrl() {
		return "http://www.lecture-site.example/app/index.php";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before super.onCreateView runs at the end, so the base class sees it when it builds
		// the view.
		this.setSaveAndRestoreState(false);

		// When there is no connection, the dialog is skipped, so it is offered again on a later
		// view.
		int status = KPsUtils.getConnectivityStatus(getActivity());
		// 0: 연결 안 됨
		if (status != 0) {
			// The cast requires the host activity to be a MoonActivity.
			final MoonActivity activity = (MoonActivity) getActivity();
			final KPsSharedPreferences pref = new KPsSharedPreferences(getActivity());
			// Defaults to false, so the dialog appears until the user presses one of the buttons.
			boolean showed = pref.get("isPushAllowDialogShowed", false);
			if (showed == false) {
				final Context context = getActivity();
				String msg = "'한빛 어학원'에서 푸시 알림을 보내고자 합니다.";
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
				// The dialog cannot be cancelled, so it closes only through a button, and each
				// button records the choice.
				alt_bld.setMessage(msg).setCancelable(false).setIcon(R.drawable.end_logo).setTitle(" ")
						.setPositiveButton("승인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// This is the opt-in flag GCMIntentService checks before posting
								// notifications.
								pref.put("isAppPush", true);
								pref.put("isPushAllowDialogShowed", true);
								activity.registerGCMOnServer(context, "Y");

								dialog.cancel();
							}
						}).setNegativeButton("허용 안 함", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pref.put("isAppPush", false);
								pref.put("isPushAllowDialogShowed", true);
								activity.registerGCMOnServer(context, "N");
								dialog.cancel();
							}
						});

				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		}

		// show() does not block, so the web view is built while the dialog is still open.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
