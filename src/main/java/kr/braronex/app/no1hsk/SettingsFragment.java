/*
 * Settings screen for the lecture app: it shows preference switches, download storage usage, app
 * version status, lifetime-member play-time upload, an error-report dialog and a device-change
 * link. onCreate registers a receiver for download-complete broadcasts, onCreateView binds views
 * and listeners, and onResume reloads every switch from KPsSharedPreferences and refreshes storage
 * figures. The switch listener acts only when a switch is enabled, so the code disables switches
 * around programmatic setChecked calls to keep them from writing preferences or showing toasts.
 * Storage figures come from StatFs on either primary external storage or a secondary volume found
 * by isExternalStorageExists, which also fills mSDCard.
 */
package kr.braronex.app.no1hsk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MoonUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.service.LockScreenService;
import kr.braronex.app.no1hsk.service.MoonDownloadService;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
	private static int PERMISSION_PUSH_REQUEST = 1; 

	/**
	 * Mount root of the secondary storage volume; stays empty until isExternalStorageExists finds
	 * one, and the SD-card StatFs getters read it.
	 */
	String mSDCard = "";
	TextView tvDownloadMemory, tvMemoryTotal, tvVodSkipSelect,
			tvVodSpeedSelect;
	ProgressBar pbDeviceMemory;
	RadioButton rbMemoryselectDevice, rbMemoryselectSD;
	Button btnDelete;
	Switch swLogin, swIsUseData, swIsVodResume, swIsAutoHorizontalView,
			swIsWordPush, swIsAppPush, swIsGoMyClass, swIsLockScreen;
	KPsSharedPreferences pref = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = new KPsSharedPreferences(getActivity().getApplicationContext());
        // Re-evaluates the delete button whenever a download finishes: deleting is allowed only
        // while MoonDownloadService has no queued items, so files are not removed under an active
        // download.
        mDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
				if (btnDelete != null) {
					if (MoonDownloadService.getDownloadItemList().size() == 0) {
						btnDelete.setEnabled(true);
					} else {
						btnDelete.setEnabled(false);
					}
                }
            }
        };

        // Registered against the activity here and unregistered in onDestroy, so the receiver
        // lives as long as the fragment instance rather than its view; btnDelete is null-checked
        // because broadcasts can arrive before onCreateView.
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(mDownloadCompleteReceiver, filter);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mDownloadCompleteReceiver);
        super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		tvDownloadMemory = (TextView) v.findViewById(R.id.tvDownloadMemory);
		tvMemoryTotal = (TextView) v.findViewById(R.id.tvMemoryTotal);
		pbDeviceMemory = (ProgressBar) v.findViewById(R.id.pbDeviceMemory);

		// The send button is hidden for non-lifetime members; the click handler still checks the
		// same flag and shows alertNoLifeTime if it is false.
		if (!pref.getIsLifeTime()) {
			v.findViewById(R.id.btn_send_life_time).setVisibility(View.GONE);
		}

		// Must run before disableSwitchControl, because it assigns the Switch fields that
		// disableSwitchControl dereferences.
		getControlSetClickEvent(v);
		disableSwitchControl(); // until onResume: the back stack's view-state restore sets them again
		
	    TextView versionDescription = (TextView)v.findViewById(R.id.tv_version_description);
        // A null new version means the server version has not been loaded; otherwise the installed
        // version is compared with it, and only an outdated install gets a clickable description
        // that opens the store.
        if(MoonCore.getNewAppVersion()==null){
        	versionDescription.setText(R.string.msg_not_found_version);
    	}else{
    		if(KPsUtils.isApplicationUpdated(getActivity().getApplicationContext(), MoonCore.getNewAppVersion())){
    			((TextView)v.findViewById(R.id.tv_new_version)).setText(MoonCore.getNewAppVersion());
    			versionDescription.setText(R.string.msg_available_vew_version);
    			versionDescription.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					MoonUtils.goToMarket(getActivity().getApplicationContext());
    				}
    			});
    		}else{
    			((TextView)v.findViewById(R.id.tv_new_version)).setText(KPsUtils.getApplicationVersionName(getActivity().getApplicationContext()));
    			versionDescription.setText(R.string.msg_already_updated);
    		}
    	}
    	((TextView)v.findViewById(R.id.text_curr_version)).setText(KPsUtils.getApplicationVersionName(getActivity().getApplicationContext()));
		return v;
	}

	public void updateLifeTimeTextView(){
		// Shows the count of locally saved lifetime play-time records; getView() must be non-null,
		// which holds in onResume and is checked in the upload callback.
		String text = getString(R.string.txt_send_life_time, MoonDatabaseHelper.getSavedLifeTimeNormal(getActivity()));
		((TextView) getView().findViewById(R.id.tv_send_life_time)).setText(text);
		
	}
	
	/**
	 * Maps the stored vodSpeed preference to its label; the same five codes are written by
	 * dialogRadio, e.g. -40 gives "0.8" and 80 gives "1.4". Any other stored value yields null.
	 */
	private String vodSpeedToString(int speed) {
		return speed == -100 ? "0.5" : speed == -40 ? "0.8" : speed == 0 ? "1.0"
				: speed == 40 ? "1.2" : speed == 80 ? "1.4" : null;
	}

	/**
	 * Re-arms all eight switches so their listener reacts to user toggles again; paired with
	 * disableSwitchControl around programmatic updates.
	 */
	public void enabledSwitchControl() {
		swLogin.setEnabled(true);
		swIsUseData.setEnabled(true);
		swIsVodResume.setEnabled(true);
		swIsLockScreen.setEnabled(true);
		swIsAutoHorizontalView.setEnabled(true);
		swIsWordPush.setEnabled(true);
		swIsAppPush.setEnabled(true);
		swIsGoMyClass.setEnabled(true);
	}

	/**
	 * Makes onCheckedListener ignore changes to all eight switches, since every case first checks
	 * isEnabled.
	 */
	public void disableSwitchControl() {
		swLogin.setEnabled(false);
		swIsUseData.setEnabled(false);
		swIsVodResume.setEnabled(false);
		swIsLockScreen.setEnabled(false);
		swIsAutoHorizontalView.setEnabled(false);
		swIsWordPush.setEnabled(false);
		swIsAppPush.setEnabled(false);
		swIsGoMyClass.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Switches are disabled before setChecked so loading stored values does not run the
		// listener's branches, which would rewrite preferences, show toasts, start or stop the
		// lock-screen service, or open dialogs.
		disableSwitchControl();
		// The login switch reflects whether a raw user token is stored; an empty string counts as
		// logged out.
		swLogin.setChecked(!pref.get("userToken", "").equals(""));
		swIsUseData.setChecked(pref.get("isUseData", true));
		swIsVodResume.setChecked(pref.get("isVodContinue", false));
		swIsLockScreen.setChecked(pref.get("isLockScreen", false));
		swIsAutoHorizontalView
				.setChecked(pref.get("isAutoHorizontalView", false));
		swIsWordPush.setChecked(pref.get("isWordPush", false));
		swIsAppPush.setChecked(pref.get("isAppPush", false));
		String userToken = pref.getDecodedUserToken();
		swIsGoMyClass.setChecked(pref.get("isGoMyClass", false));

		
		 enabledSwitchControl();
		 // App push can only be toggled with a user token, because toggling it reports the choice
		 // to the server through sendUserPushAllowed.
		 if(userToken.equals("")){
			 swIsAppPush.setEnabled(false);
		 }else{
			 swIsAppPush.setEnabled(true);
		 }

		// Defaults are 5 seconds for skip and speed code 0 (1.0x) when the keys were never
		// written.
		tvVodSkipSelect.setText(pref.get("vodSkipSec", 5) + "초 >");
		String strSpeed = vodSpeedToString(pref.get("vodSpeed", 0));
		tvVodSpeedSelect.setText(strSpeed + "배속 >");
		// Same rule as the download-complete receiver: deletion is blocked while any download is
		// queued.
		if (MoonDownloadService.getDownloadItemList().size() == 0) {
			btnDelete.setEnabled(true);
		} else {
			btnDelete.setEnabled(false);
		}

		// Order matters: checkMemory restores the radio selection (and fills mSDCard on KitKat and
		// later) before checkMemorySize reads the selection to pick a volume.
		checkMemory();
		checkMemorySize();
		updateLifeTimeTextView();
	}

	/**
	 * Shared by all eight switches and dispatched on view id; every case acts only when its switch
	 * is enabled, which separates user toggles from the programmatic updates done while switches
	 * are disabled.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.swLogin:
				// The login switch is disabled while a login screen or logout dialog is pending;
				// showLogoutDialog re-enables it from either button, and its cancel button's
				// setChecked(true) runs while the switch is still disabled, so it does not
				// re-enter this case.
				if (swLogin.isEnabled()) {
					swLogin.setEnabled(false);
					// Turning on opens the login fragment instead of changing preferences; the
					// switch state is reloaded from the token on the next onResume.
					if (isChecked) {
						((MoonActivity) getActivity())
								.ChangeFragment(new AutoPopWhenLoginFragment());
					} else {

						// The dialog does not block; logging out happens only in its confirm
						// button.
						showLogoutDialog("로그아웃을 하면 네트워크가 활성화 되지 않은 상태에서는 다운로드함 이외의 항목을 이용하실 수 "
								+ "없습니다.\n그래도 로그아웃 하시겠습니까?");

						if(pref.getDecodedUserToken().equals("")){
			          		swIsAppPush.setEnabled(false);
			          	}else{
			          		swIsAppPush.setEnabled(true);
			          	}						
					}
				}
				break;
			case R.id.swIsUseData:
				// Stores whether mobile data may be used for video download and playback; the key
				// defaults to true in onResume.
				if (swIsUseData.isEnabled()) {
					if (isChecked) {
						pref.put("isUseData", true);
						showToast("동영상 다운로드 및 재생시\n3G/LTE사용을 활성화 하였습니다.");
					} else {
						pref.put("isUseData", false);
						showToast("동영상 다운로드 및 재생시\n3G/LTE사용을 비활성 하였습니다.");
					}
				}
				break;
			case R.id.swIsVodResume:
				if (swIsVodResume.isEnabled()) {
					if (isChecked) {
						pref.put("isVodContinue", true);
						showToast("이어보기를 활성화 하였습니다.");
					} else {
						pref.put("isVodContinue", false);
						showToast("이어보기를 비활성 하였습니다.");
					}
				}
				break;
			case R.id.swIsAutoHorizontalView:
				if (swIsAutoHorizontalView.isEnabled()) {
					if (isChecked) {
						pref.put("isAutoHorizontalView", true);
						showToast("재생 시 자동 가로보기를 활성화 하였습니다.");
					} else {
						pref.put("isAutoHorizontalView", false);
						showToast("재생 시 자동 가로보기를 비활성 하였습니다.");
					}
				}
				break;
			case R.id.swIsWordPush:
				if (swIsWordPush.isEnabled()) {
					// Disabled while the hour dialog is open so the setChecked(false) in the
					// dialog's cancel path does not come back through this case.
					swIsWordPush.setEnabled(false);
					if (isChecked) {
						// isWordPush is stored true only once an hour is picked; cancelling the
						// dialog unchecks the switch and cancels the alarm.
						dialogNotificationTime();
					} else {
						pref.put("isWordPush", false);
						showToast("단어 알림을 비활성 하였습니다.");
						swIsWordPush.setEnabled(true);
					}
				}
				break;
			case R.id.swIsAppPush:
				if (swIsAppPush.isEnabled()) {
					// 4.4 이상에서 시스템 알림 설정이 꺼져 있으면 스위치를 되돌리고 설정 화면으로 안내한다.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
						boolean systemEnabled = pref.isNotificationEnabled(getActivity());
						// When system notifications are blocked for the app, turning on is
						// reverted and the user is sent to the app's settings page instead of
						// storing the preference.
						if(!systemEnabled && swIsAppPush.isChecked()){
							// The listener is detached while reverting so setChecked(false) does
							// not re-enter this case and store or send false.
							swIsAppPush.setOnCheckedChangeListener(null);
							swIsAppPush.setChecked(false);
							swIsAppPush.setOnCheckedChangeListener(onCheckedListener);
																		
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
	    					String msg = "'애플리케이션 설정-알림허용'이 차단되어 있습니다.\n'알림허용'을 활성화 후 다시 시도해 주세요.";
	    					      alt_bld.setMessage(msg).setCancelable(true)
	    					        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
	    					          public void onClick(DialogInterface dialog, int id) {
	    					        	  openSettingsApp();
	    					            dialog.cancel();
	    					          }
	    					      }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
				
				    					    					          public void onClick(DialogInterface dialog, int id) {
				
				    					            dialog.cancel();
				
				    					          }
				
				    					        });
	    					AlertDialog alert = alt_bld.create();
	    					alert.show();
	    					
	    					// Returns before the preference and server update, so nothing is saved
	    					// when the system setting blocks notifications.
	    					return;
						}
					}
																		
					// The preference is saved locally first, then the activity reports the same
					// value to the server.
					pref.put("isAppPush", isChecked);
					if (isChecked) {
						showToast("앱 알림을 활성화 하였습니다.");
					} else {
						showToast("앱 알림을 비활성 하였습니다.");
					}
					MoonActivity activity = (MoonActivity) getActivity();
					activity.sendUserPushAllowed(isChecked);
				}
				break;
			case R.id.swIsGoMyClass:
				if (swIsGoMyClass.isEnabled()) {
					if (isChecked) {
						pref.put("isGoMyClass", true);
						showToast("앱 실행 시 나의 강의실 바로가기를 활성화 하였습니다.");
					} else {
						pref.put("isGoMyClass", false);
						showToast("앱 실행 시 나의 강의실 바로가기를 비활성 하였습니다.");
					}
				}
				break;
			case R.id.swIsLockScreen:
				if (swIsLockScreen.isEnabled()) {
				        // The lock-screen service is started or stopped together with the stored
				        // flag, so onResume's switch state matches whether the service was
				        // requested.
				        if (isChecked) {
				        	
				        	Intent intent = new Intent(getActivity(), LockScreenService.class);
				        	
				        	getActivity().startService(intent);
				        	pref.put("isLockScreen", true);
					        showToast("락스크린을 설정 하였습니다.");
					}else{
						Intent intent = new Intent(getActivity(), LockScreenService.class);
						 getActivity().stopService(intent);
					        pref.put("isLockScreen", false);
					        showToast("락스크린을 해제 하였습니다.");
					}
				}
				break;
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_check_life_time:
				onCheckLearningTimeClick();
				break;
			case R.id.btn_send_life_time:
				// Rechecked here because the lifetime flag may have changed after onCreateView hid
				// or showed the button.
				if (pref.getIsLifeTime()) {
					try {
						JSONObject jsonParams = new JSONObject();
						JSONArray arrObjects = new JSONArray();
						// Collects every locally saved lifetime play-time row into the upload
						// body; columns 0, 1 and 3 are sent and column 2 is not.
						Cursor cursor = MoonDatabaseHelper.getSavedLifeTimeList(getActivity());

						// The break leaves the whole switch, so nothing is posted when there are
						// no saved rows.
						if (cursor.getCount() <= 0) {
							Toast.makeText(getActivity(), "전송할 수강 시간이 없습니다. 나중에 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
							break;
						}

						while (cursor.moveToNext()) {
							JSONObject misc = new JSONObject();
							misc.put("played_time", cursor.getString(0));
							// JSONObject.put with a null value removes the key, so a null
							// begin_localtime column leaves the key absent and the check below
							// fills in a fallback.
							misc.put("begin_localtime", cursor.getString(1));
							misc.put("extra_data", cursor.getString(3));

							// begin_localtime 이 비어 있으면 오늘 날짜를 넣는다.
							if (!misc.has("begin_localtime")) {
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
								// Builds a yyyyMMdd string in GMT+09:00; Calendar.MONTH is
								// zero-based, hence the +1.
								String today = String.format("%1$04d%2$02d%3$02d",
									calendar.get(Calendar.YEAR),
									(calendar.get(Calendar.MONTH) + 1),
									calendar.get(Calendar.DAY_OF_MONTH));
								
								misc.put("begin_localtime", today);
							}

							arrObjects.put(misc);
						}
						cursor.close();

						// The body sent is {token_user, mode "view_log", objects [...]} as raw
						// JSON, not form fields.
						jsonParams.put("token_user", pref.getEncodedUserToken());
						jsonParams.put("mode", "view_log");
						jsonParams.put("objects", arrObjects);

						// The StringEntity constructor declares UnsupportedEncodingException,
						// which the outer catch handles.
						StringEntity strRawEntity = new StringEntity(jsonParams.toString());
						strRawEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

						final Context context = getActivity().getApplicationContext();                        
                    	// Rhythm counts are read before the post and subtracted from the server's
                    	// totals, so the success toast reports only normal lecture records.
                    	final int rhythms = MoonDatabaseHelper.getUnsentRhythmPlaytimeCount(getActivity());
                    	final int rhythmsDuration = MoonDatabaseHelper.getUnsentRhythmPlaytimeDurationTotal(getActivity());
					    MyAsyncHttpClient httpClient = new MyAsyncHttpClient();
                        httpClient.post(getActivity(), "http://www.lecture-site.example/app_moon/ajax_app_moon.php", strRawEntity,
                            "application/json", new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
										// Only result "success" counts; any other result or a JSON
										// parse error falls through to saveTimeToDB, which keeps
										// the local records for a later retry.
										if (response.getString("result").equals("success")) {
											MLOG.i("JSONObject", response.toString());
											
											// Worked example: with save_count 12 and 2 unsent
											// rhythm records, the toast reports 10 received;
											// save_time is reduced by the rhythm duration total
											// the same way before formatting.
											Toast.makeText(context,
													"평생 회원반 재생시간 서버 전송 성공!\n보냄: " + MoonDatabaseHelper.getSavedLifeTimeNormal(context)
													+ "\n받음: " + (response.getInt("save_count") - rhythms) +"건, "
													+ "총 " + KPsUtils.formatTime(response.getLong("save_time") - rhythmsDuration),
													Toast.LENGTH_LONG).show();
											// 전송에 성공하면 저장된 기록은 지운다.
											MoonDatabaseHelper.deleteSavedLifeTime(context);
                                            if (getView() != null) // the user may have left settings meanwhile
                                                updateLifeTimeTextView();
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Reached for a non-success result or a malformed response;
									// the saved rows are left in place.
									saveTimeToDB();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    saveTimeToDB();
                                }

								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
									super.onFailure(statusCode, headers, responseString, throwable);
									saveTimeToDB();
								}

								// Despite its name, this only shows a failure toast; the records
								// stay in the database because they are deleted only on success.
								public void saveTimeToDB() {
									Toast.makeText(context,
                                            "평생 회원반 재생 시간을 서버에 전송하지 못했습니다.\n나중에 다시 시도해주세요.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        );
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					if (getActivity() != null) {
						alertNoLifeTime();
					}
				}
				break;
			case R.id.btn_reportError:

				// Builds the report text once; the same string is shown in the dialog and copied
				// to the clipboard.
				final String errorDescription = new StringBuilder()
						.append("Account: ").append(UserInformation.isLogin() ? UserInformation.getUserID() : "Logouted")
						.append("\nAppVersion: ").append(KPsUtils.getApplicationVersionName(getActivity()))
						.append(" / ").append(KPsUtils.getApplicationVersionCode(getActivity()))
						.append("\nDevModel: ").append(Build.MODEL)
						.append("\nDevOSVersion: ").append(Build.VERSION.RELEASE)
						.toString();

                // A plain TextView styled as a link serves as the copy button and is placed in the
                // dialog as its custom view.
                TextView btnCopy = new TextView(getActivity());
                btnCopy.setText(Html.fromHtml("<b><u><font color=\"#50B7FF\">클립보드로 내용 복사하기</font></b></u>"));
                btnCopy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
                btnCopy.setGravity(Gravity.CENTER);
                btnCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KPsUtils.copyToClipboard(getActivity(), errorDescription);
                        Toast.makeText(getActivity(), "복사되었습니다.", Toast.LENGTH_SHORT).show();
                    }
                });

                AlertDialog.Builder altDialog = new AlertDialog.Builder(getActivity());
                altDialog.setMessage("오류 발생 시 이 화면을 캡쳐 혹은 저장하여 고객센터에 문의해주시기 바랍니다.\n\n"
						+ errorDescription);
				altDialog.setView(btnCopy);
				altDialog.setPositiveButton("확인", null);
				altDialog.show();

				break;
			case R.id.rbMemoryselectDevice:
				// Both radio buttons recompute sizes; checkMemorySize reads which one is checked
				// and stores isDeviceMemory accordingly.
				checkMemorySize();
				break;
			case R.id.rbMemoryselectSD:
				checkMemorySize();
				break;
			case R.id.btnDelete:
				String msg = getResources().getString(R.string.msg_settings_delete);
				((MoonActivity) getActivity()).showDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes this user's rows for the current save path before
								// deleting the files, so the database no longer lists videos whose
								// files are gone.
								SQLiteDatabase db = new MoonDatabaseHelper(getActivity()).getWritableDatabase();
								db.execSQL("DELETE FROM vod WHERE user_id=? AND save_path=?;",
										new Object[] { pref.getUserID(), MoonCore.getVodSavingPath(getActivity()) });
								db.close();
								// Also removes the old database file, if present, from the DB
								// saving path.
								oldDataDelete();
								// Deletes the whole video folder for the active save path, then
								// checkMemorySize recomputes the downloaded size shown.
								KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getVodSavingPath(getActivity())));
								checkMemorySize();
								deletePreviewData();
								
								// Broadcasts the delete so other components can react to the
								// removed downloads.
								Intent i = new Intent("kr.braronex.app.no1hsk.DELETE");
								getActivity().sendBroadcast(i);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				break;

			case R.id.tvVodSkipSelect:
				// dialogRadio picks the preference key from the clicked view's id, so the item
				// order here must match the index mapping there.
				dialogRadio(v, new CharSequence[] { "5초", "10초", "15초" });
				break;
			case R.id.tvVodSpeedSelect:
				dialogRadio(v, new CharSequence[] { "0.5배속", "0.8배속", "1.0배속",
						"1.2배속", "1.4배속" });
				break;
			case R.id.btn_changeDevice:
				boolean isLogin = UserInformation.isLogin();
				if (isLogin) {
					// If UTF-8 encoding fails, the raw device id is sent unencoded.
					String uuid = KPsUtils.getDeviceID(getActivity());
					String uuid_encoded = uuid;
					
					try {
						uuid_encoded = URLEncoder.encode(uuid, "UTF-8");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					String userToken = pref.getEncodedUserToken();
					// The token comes from getEncodedUserToken and is inserted as-is, alongside
					// the URL-encoded device code.
					String page = String.format("http://www.lecture-site.example/mobile/mypage.php" +
									"?mode=device_code&token_user=%s&device_code=%s",
									userToken, uuid_encoded);
					((MoonActivity) getActivity()).ChangeFragment(new EtcLinkFragment(page));
				} else {
    				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    				dialog.setMessage("로그인 정보가 없습니다.");
                         dialog.setPositiveButton(android.R.string.ok, null);
    				dialog.show();
				}
				break;
			}
		}
	};

	public void oldDataDelete() {
		// Path is the DB saving directory followed by moon.db; nothing happens if the file is
		// absent.
		File oldDB = new File(MoonCore.getDBSavingPath() + "moon.db");

		if (oldDB.exists()) {
			oldDB.delete();
		}

	}

	/**
	 * Binds every control from the inflated view and attaches the two shared listeners; onResume
	 * and disableSwitchControl rely on these fields being set first.
	 */
	public void getControlSetClickEvent(View v) {
		swLogin = (Switch) v.findViewById(R.id.swLogin);
		swIsUseData = (Switch) v.findViewById(R.id.swIsUseData);
		swIsVodResume = (Switch) v.findViewById(R.id.swIsVodResume);
		swIsAutoHorizontalView = (Switch) v
				.findViewById(R.id.swIsAutoHorizontalView);
		swIsWordPush = (Switch) v.findViewById(R.id.swIsWordPush);
		swIsAppPush = (Switch) v.findViewById(R.id.swIsAppPush);
		swIsGoMyClass = (Switch) v.findViewById(R.id.swIsGoMyClass);
		swIsLockScreen = (Switch) v.findViewById(R.id.swIsLockScreen);

		rbMemoryselectDevice = (RadioButton) v
				.findViewById(R.id.rbMemoryselectDevice);
		rbMemoryselectSD = (RadioButton) v.findViewById(R.id.rbMemoryselectSD);

		btnDelete = (Button) v.findViewById(R.id.btnDelete);

		tvVodSkipSelect = (TextView) v.findViewById(R.id.tvVodSkipSelect);
		tvVodSpeedSelect = (TextView) v.findViewById(R.id.tvVodSpeedSelect);

		swLogin.setOnCheckedChangeListener(onCheckedListener);
		swIsUseData.setOnCheckedChangeListener(onCheckedListener);
		swIsVodResume.setOnCheckedChangeListener(onCheckedListener);
		swIsAutoHorizontalView.setOnCheckedChangeListener(onCheckedListener);
		swIsWordPush.setOnCheckedChangeListener(onCheckedListener);
		swIsAppPush.setOnCheckedChangeListener(onCheckedListener);
		swIsGoMyClass.setOnCheckedChangeListener(onCheckedListener);
		swIsLockScreen.setOnCheckedChangeListener(onCheckedListener);

		// Radio buttons use click rather than check listeners, so only user clicks recompute
		// sizes; setChecked in checkMemory does not.
		rbMemoryselectDevice.setOnClickListener(onClickListener);
		rbMemoryselectSD.setOnClickListener(onClickListener);

		btnDelete.setOnClickListener(onClickListener);
		tvVodSkipSelect.setOnClickListener(onClickListener);
		tvVodSpeedSelect.setOnClickListener(onClickListener);

		v.findViewById(R.id.btn_check_life_time).setOnClickListener(onClickListener);
		v.findViewById(R.id.btn_send_life_time).setOnClickListener(onClickListener);

		v.findViewById(R.id.btn_reportError).setOnClickListener(onClickListener);
		
		v.findViewById(R.id.btn_changeDevice).setOnClickListener(onClickListener);
	}

	/**
	 * Shown when a non-lifetime member taps either send or the server answers "N" to the premium
	 * check.
	 */
	private void alertNoLifeTime() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("평생 회원반 수강 신청회원만 사용하실 수 있는 메뉴입니다."
				+ "\n예시어학원 평생회원반은 매 달 추가비용 없이 예시어학원의 모든 강의를 평생 수강하실 수 있습니다."
				);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

	/**
	 * Intent action matched by the receiver registered in onCreate.
	 */
	private static final String ACTION_DOWNLOAD_COMPLETE = "kr.braronex.app.no1hsk.DOWNLOAD_COMPLETE";
	BroadcastReceiver mDownloadCompleteReceiver;
	
	/**
	 * Asks for a daily word-notification hour and schedules an RTC_WAKEUP alarm to AlarmReceiver;
	 * cancelling the dialog without a choice turns the feature back off.
	 */
	private void dialogNotificationTime() {
		CharSequence[] hourItems = {"6시", "7시", "8시", "9시","10시", 
									  "11시", "12시", "13시", "14시", "15시", 
				                      "16시", "17시", "18시", "19시", "20시", "21시"};
		// Parallel to hourItems: list index maps to hour of day, e.g. index 2 is 8.
		final int[] itemToTime = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		
		alt_bld.setTitle("시간을 설정해 주세요.");
		alt_bld.setCancelable(true);
		// Runs both on back/outside-touch and after dialog.cancel() in the choice handler;
		// isDialogSelect tells the two apart.
		alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// No hour was picked: uncheck the switch while it is still disabled, so the
				// listener ignores it, then re-enable it and cancel any pending alarm.
				if(!isDialogSelect){
					swIsWordPush.setChecked(false);
					
		          	Context context = getActivity();
		          	AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					
		          	Intent i = new Intent(context, AlarmReceiver.class);
		          	// Request code 0 and the same component match the PendingIntent used when
		          	// scheduling, so cancel removes that alarm.
		          	PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		          	swIsWordPush.setEnabled(true);
		          	
		          	alarmMgr.cancel(alarmIntent);
				}
				isDialogSelect = false;
			}
		});

		// -1 marks a never-stored hour.
		int time = pref.get("NotificationTime", -1);
		int selecteditem = -1;
		if (time == -1) { // 저장된 시간이 없으면 기본값(8시)을 저장하고 선택해 둔다.
			pref.put("NotificationTime", itemToTime[2]);
			selecteditem = 2;
		}

		// With a stored hour nothing is preselected; only the first-time default preselects index
		// 2.
		alt_bld.setSingleChoiceItems(hourItems, selecteditem,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int item) {
						Toast.makeText(getActivity().getApplicationContext(),
								"설정한 시간 = " + hourItems[item], Toast.LENGTH_SHORT).show();

						// Set before dialog.cancel() so the cancel listener knows a choice was
						// made; the listener then resets it to false.
						isDialogSelect = true;
						pref.put("NotificationTime", itemToTime[item]); // 단어 알림용
						pref.put("isWordPush", true); // 단어 푸쉬 활성화 용
						
						Context context = getActivity();
			          	AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						
			          	Intent i = new Intent(context, AlarmReceiver.class);
			          	// Same request code and intent as the cancel path, so a later cancel can
			          	// find this alarm.
			          	PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
			          	Calendar calendar = Calendar.getInstance();
			          	calendar.setTimeInMillis(System.currentTimeMillis());

			          	// Seconds and minutes are zeroed so the alarm fires on the hour;
			          	// milliseconds keep their current value.
			          	calendar.set(Calendar.MINUTE, 0);
			          	calendar.set(Calendar.SECOND, 0);

			          	// If the chosen hour is now or already past, the alarm moves to tomorrow:
			          	// at 9:30 choosing 8 gives tomorrow 8:00, choosing 10 gives today 10:00,
			          	// and at 8:15 choosing 8 gives tomorrow.
			          	if (calendar.get(Calendar.HOUR_OF_DAY) >= itemToTime[item]) {
			          		calendar.add(Calendar.DAY_OF_MONTH, 1);
			          	}
			          	calendar.set(Calendar.HOUR_OF_DAY, itemToTime[item]);

			          	// Schedules a single alarm, not a repeating one.
			          	alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
						dialog.cancel();
						showToast("단어 알림을 활성화 하였습니다.");
						// Re-enabled only after the toast, ending the guard set when the switch
						// was turned on.
						swIsWordPush.setEnabled(true);
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Shared between the hour dialog's choice handler and its cancel listener; false except
	 * between a choice and the cancel that follows it.
	 */
	boolean isDialogSelect = false;

	/**
	 * Generic single-choice dialog; the clicked view's id decides which preference key receives
	 * the chosen index, and the view's label is updated to the chosen text.
	 */
	private void dialogRadio(final View v, final CharSequence[] csItems) {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		alt_bld.setTitle("선택해주세요.");
		alt_bld.setSingleChoiceItems(csItems, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Index-to-value mapping: skip 0/1/2 become 5/10/15 seconds; speed 0..4
						// become -100, -40, 0, 40, 80, which vodSpeedToString turns back into
						// labels.
						switch (v.getId()) {
						case R.id.tvWidgetWord:
							pref.put("widgetWord", csItems[item].toString());
							break;
						case R.id.tvVodSkipSelect:
							if (item == 0) {
								pref.put("vodSkipSec", 5);
							} else if (item == 1) {
								pref.put("vodSkipSec", 10);
							} else if (item == 2) {
								pref.put("vodSkipSec", 15);
							}
							break;
						case R.id.tvVodSpeedSelect:
							if (item == 0) {
								pref.put("vodSpeed", -100);
							} else if (item == 1) {
								pref.put("vodSpeed", -40);
							} else if (item == 2) {
								pref.put("vodSpeed", 0);
							} else if (item == 3) {
								pref.put("vodSpeed", 40);
							} else if (item == 4) {
								pref.put("vodSpeed", 80);
							}
							break;
						}
						// Toast and label update run for any clicked view, including ids with no
						// case here.
						showToast("[" + csItems[item].toString() + "] 설정되었습니다.");
						((TextView) v).setText(csItems[item] + " >");
						dialog.cancel();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Restores the storage radio selection from isDeviceMemory; before KitKat only device storage
	 * is offered.
	 */
	public void checkMemory() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 4.4 이상
			if (this.isExternalStorageExists()) {
				rbMemoryselectSD.setEnabled(true);
			} else {
				rbMemoryselectSD.setEnabled(false);
			}

			// A stored SD choice is honoured only if a secondary volume is found; otherwise the
			// choice falls back to device storage and that is saved.
			if (pref.get("isDeviceMemory", true)) {
				rbMemoryselectDevice.setChecked(true);
			} else {
				if (rbMemoryselectSD.isEnabled()) {
					rbMemoryselectSD.setChecked(true);
				} else {
					rbMemoryselectDevice.setChecked(true);
					pref.put("isDeviceMemory", true);
				}
			}
		} else {
			// 4.4 미만
			rbMemoryselectDevice.setChecked(true);
			rbMemoryselectSD.setEnabled(false);
		}

	}

	/**
	 * Clears the saved preview and resets every home-screen widget instance to the empty "no
	 * recent lecture" layout.
	 */
	public void deletePreviewData() {
		pref.deletePreview();
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getActivity());
		RemoteViews views = new RemoteViews(getActivity().getPackageName(),
				R.layout.activity_widget);
		views.setImageViewResource(R.id.ivPreview, R.drawable.widget_thumbnail);
		views.setTextViewText(R.id.tvTitle, "최근 수강한 강좌가 없습니다.");
		views.setTextViewText(R.id.tvSubtitle, "강좌를 수강해 주시기 바랍니다.");
		// Finds all placed widgets of WidgetActivity; each gets the same RemoteViews.
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(
				getActivity(), WidgetActivity.class));
		for (int id : ids) {
			appWidgetManager.updateAppWidget(id, views);
		}
	}

	/**
	 * Saves the chosen volume to isDeviceMemory and shows downloaded size, free space and total
	 * space, with a progress bar of used megabytes.
	 */
	public void checkMemorySize() {
		float totalMemory;
		float availableMemory;
		
		// Short-circuit order matters: isExternalStorageExists runs only when the SD radio is
		// selected, and it fills mSDCard before the SD getters read it; with no volume found it
		// falls back to device storage.
		if (rbMemoryselectDevice.isChecked()||!isExternalStorageExists()) {
			pref.put("isDeviceMemory", true);
			totalMemory = getTotalExternalMemorySize();
			availableMemory = getAvailableExternalMemorySize();
		} else {
			pref.put("isDeviceMemory", false);
			totalMemory = getTotalSDCardMemorySize();
			availableMemory = getAvailableSDCardMemorySize();
		}
		
		// Downloaded size is the recursive byte total of the video folder, counted on whichever
		// path MoonCore reports, whatever the chosen volume.
		final float downMemory = folderMemoryCheck(MoonCore.getVodSavingPath(getActivity()));

		// Downloaded size uses the download format (below 1 MB shown as 0MB); the capacities use
		// whole numbers.
		String strDownMemory = formatSize(downMemory, true);
		String strTotalMemory = formatSize(totalMemory, false);
		String strAvailableMemory = formatSize(availableMemory, false);
				
		tvDownloadMemory.setText("다운받은 강좌 " + strDownMemory);
		tvMemoryTotal
		.setText(" / " +strAvailableMemory +" / "
				+strTotalMemory);
	
		// Worked example: 16 GiB total and 4 GiB free in bytes give max 16384 and progress 12288
		// megabytes.
		pbDeviceMemory.setMax(kbTomb(totalMemory));
		pbDeviceMemory.setProgress(kbTomb(totalMemory) - kbTomb(availableMemory));

	}

	/**
	 * Capacity of the data partition: total blocks times block size, in bytes as float.
	 */
	public float getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private float getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Figures for primary external storage; checkMemorySize uses these for the "device" choice.
	 */
	public float getTotalExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private float getUseExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		float availableBlocks = stat.getAvailableBlocks();
		return (totalBlocks - availableBlocks) * blockSize;
	}

	private float getAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		float availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Uses mSDCard, so isExternalStorageExists must have filled it with a volume root first.
	 */
	public float getTotalSDCardMemorySize() {
		StatFs stat = new StatFs(mSDCard);
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private float getUseSDCardMemorySize() {
		StatFs stat = new StatFs(mSDCard);
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		float availableBlocks = stat.getAvailableBlocks();
		return (totalBlocks - availableBlocks) * blockSize;
	}

	private float getAvailableSDCardMemorySize() {
		StatFs stat = new StatFs(mSDCard);
		float blockSize = stat.getBlockSize();
		float totalBlocks = stat.getBlockCount();
		float availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Divides by 1024 at most twice, so byte counts of 1 MiB or more become whole megabytes:
	 * 5,242,880 gives 5. Smaller values stay in kilobytes or bytes.
	 */
	private int kbTomb(float size){
		if (size >= 1024) {
			size /= 1024;
			if (size >= 1024) {
				size /= 1024;
			}
		}
		return (int)size;
	}
	
	/**
	 * Scales bytes by 1024 up to GB and picks a suffix: 3,221,225,472 gives "3GB", 500 gives "500"
	 * with no suffix.
	 */
	private String formatSize(float size, boolean isDown) {
		String suffix = null;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
				if (size >= 1024) {
					suffix = "GB";
					size /= 1024;
				}
			}
		}

		StringBuilder resultBuffer;

		// For downloaded size, anything under 1 MB prints "0MB", MB prints no decimals and GB two
		// decimals: 1,610,612,736 bytes gives "1.50GB".
		if (isDown) {
			if (suffix == null || suffix.equals("KB")) {
				resultBuffer = new StringBuilder("0");
				suffix = "MB";
			} else {
				if (suffix.equals("MB")) {
					resultBuffer = new StringBuilder(String.format("%.0f", size));
				} else {
					resultBuffer = new StringBuilder(String.format("%.2f", size));
				}
			}
		} else {
			resultBuffer = new StringBuilder(String.format("%.0f", size));
		}

		if (suffix != null) {
			resultBuffer.append(suffix);
		}

		return resultBuffer.toString();
	}

	/**
	 * Recursively sums file lengths under path in bytes.
	 */
	public long folderMemoryCheck(String path) {
		long totalMemory = 0;
		File file = new File(path);

		File[] childFileList = file.listFiles();
		// listFiles returns null for a missing path or a non-directory, which counts as zero.
		if (childFileList == null) {
			totalMemory = 0;
		} else {
			for (File childFile : childFileList) {
				if (childFile.isDirectory()) {
					totalMemory += folderMemoryCheck(childFile
							.getAbsolutePath());
				} else {
					totalMemory += childFile.length();
				}
			}
		}

		return totalMemory;
	}

	/**
	 * Reports whether a secondary storage volume exists and, as a side effect, stores its mount
	 * root in mSDCard.
	 */
	private boolean isExternalStorageExists() {
		File[] paths = ContextCompat.getExternalFilesDirs(getActivity(), null);
		// Index 0 is primary storage; a second entry, when present and mounted, is a secondary
		// volume.
		if (paths.length == 1 || paths[1] == null) {
			return false;
		} else {
			// Keeps path segments up to the Android folder:
			// /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234.
			String[] splitPath = paths[1].getPath().split("/");
			String sdCard = "";
			for (String part : splitPath) {
				if (part.equals("Android")) {
					break;
				} else if (!part.equals("")) {
					sdCard += "/" + part;
				}
			}

			// An empty result, such as a path starting with Android, means no usable root was
			// found.
			mSDCard = sdCard;
			if (mSDCard.equals("")) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	 /**
	  * Opens this app's details page so notifications can be allowed.
	  */
	 private void openSettingsApp(){
     	String packageName = getActivity().getPackageName();
     	try {
     	    //Open the specific App Info page:
     	    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
     	    intent.setData(Uri.parse("package:" + packageName));
     	    startActivity(intent);

     	} catch ( ActivityNotFoundException e ) {
     	    //Open the generic Apps page:
     	    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
     	    // Fallback when no activity handles the app-details intent.
     	    startActivity(intent);

     	}
     }
	 
	 /**
	  * Confirmation for logout; both buttons re-enable the login switch, which the listener
	  * disabled.
	  */
	 private void showLogoutDialog(String msg){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setMessage(msg).setCancelable(true)
          .setPositiveButton("확인", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
        	pref.logout();
        	((MoonActivity)getActivity()).doLogout();
        	// The switch stays unchecked because the user turned it off, matching the now-empty
        	// token.
        	swLogin.setEnabled(true);
            dialog.cancel();
            
          }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            // Restores the checked state while the switch is still disabled, so the listener
            // ignores it, and only then re-enables it.
            swLogin.setChecked(true);
            swLogin.setEnabled(true);
            dialog.cancel();
            
          }

        });
        AlertDialog alert = alt_bld.create();
        alert.show();
	 }
	 
	 /**
	  * Asks the server whether the user is premium and either opens the play-time page or shows
	  * the lifetime-only notice.
	  */
	 private void onCheckLearningTimeClick() {
			String userToken = pref.get("userToken", "");
			String encodedToken = "";
			try {
				encodedToken = URLEncoder.encode(userToken, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The raw token is URL-encoded by hand; an encoding error leaves it empty.
			final String token = encodedToken;
			String url = "http://www.lecture-site.example/mobile/json_mem_info.php?mode=is_premium&token_user=" + token;
			AsyncHttpClient client = new AsyncHttpClient();
			// Automatic encoding is turned off because the token is already encoded; otherwise it
			// would be encoded twice.
			client.setURLEncodingEnabled(false);
			client.get(url, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					// Only "Y" and "N" are handled; other responses and failures do nothing
					// visible.
					if (responseString.equals("Y")) {
							
						String page = "http://www.lecture-site.example/app_moon/check_life_time.php?token_user=" + token;
						((MoonActivity)getActivity()).ChangeFragment(new EtcLinkFragment(page));
					} else if (responseString.equals("N")) {
						alertNoLifeTime();
					}
				}
			});
		}
}
