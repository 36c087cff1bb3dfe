/*
 * Settings screen that ties toggle buttons and text views to values in pref, and shows storage
 * usage and the app's version status. onCreate looks up the views and fills the version text once.
 * onResume reloads the toggles, storage figures and playback speed from pref each time the screen
 * returns, so changes made elsewhere, such as a login, show up. Clicks from the layout go through
 * myClickHandler, which writes pref directly, opens a single-choice dialog through dialogRadio, or
 * confirms deletion, logout and upload through dialogs. Unsent play-time rows are read from the
 * database, posted as JSON, and deleted only after the server answers with a "success" result.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;

import kr.braronex.app.no1hsk.PopupActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MoonUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	private final String TAG = "SettingActivity";
	// <editor-fold defaultstate="collapsed" desc="변수등록">
	// 바텀메뉴
	ImageButton ibBottom04;

	// 톡글버튼
	ToggleButton tbLogin, tbIsUseData, tbIsVodContinue;

	// 다운로드된 컨텐츠 용량
	TextView tvMemoryTotal, tvMemoryAvailable, tvMemoryDownloaded;

	// 동영상 설정
	TextView tvVodSpeed, tvWidgetWord;
	// </editor-fold>
	String devID;

	// <editor-fold defaultstate="collapsed" desc="onCreate, ClickEvent">
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// This activity is added to actList only after finishActivities has run, so that call
		// never sees it.
		finishActivities();
		actList.add(this);
		// <editor-fold defaultstate="collapsed" desc="findViewById">
		ibBottom04 = (ImageButton) findViewById(R.id.ibBottom04);

		// 첫 시작시에는 세팅버튼이 눌림상태
		ibBottom04.setImageResource(R.drawable.btn_bottom04_up);

		// ToggleButton
		tbLogin = (ToggleButton) findViewById(R.id.tbLogin);
		tbIsUseData = (ToggleButton) findViewById(R.id.tbIsUseData);
		// Memory
		tvMemoryTotal = (TextView) findViewById(R.id.tvMemoryTotal);
		tvMemoryAvailable = (TextView) findViewById(R.id.tvMemoryAvailable);
		tvMemoryDownloaded = (TextView) findViewById(R.id.tvMemoryDownloaded);

		// Vod Speed
		tvVodSpeed = (TextView) findViewById(R.id.tvVodSpeed);

		// Vod Continue
		tbIsVodContinue = (ToggleButton) findViewById(R.id.tbIsVodContinue);

		// Widget word: 위젯에 나타나는 단어.
		tvWidgetWord = (TextView) findViewById(R.id.tvWidgetWord);
		// </editor-fold>

		TextView versionDescription = (TextView) findViewById(R.id.tv_version_description);
		// There are three cases. With no new-version value, a not-found message is shown. If
		// isApplicationUpdated reports true for that value, the new version is shown and the
		// description links to the market. Otherwise the installed version name fills both version
		// fields.
		if (MoonCore.getNewAppVersion() == null) {
			versionDescription.setText(R.string.msg_not_found_version);
		} else if (KPsUtils.isApplicationUpdated(getApplicationContext(),
				MoonCore.getNewAppVersion())) {
			((TextView) findViewById(R.id.tv_new_version)).setText(MoonCore
					.getNewAppVersion());
			versionDescription.setText(R.string.msg_available_vew_version);
			versionDescription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MoonUtils.goToMarket(getApplicationContext());
				}
			});
		} else {
			((TextView) findViewById(R.id.tv_new_version))
					.setText(KPsUtils.getApplicationVersionName(getApplicationContext()));
			versionDescription.setText(R.string.msg_already_updated);
		}
		((TextView) findViewById(R.id.text_curr_version))
				.setText(KPsUtils.getApplicationVersionName(getApplicationContext()));
	}

	private void setLifeTimeTextView() {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 버튼 세팅
		tbLogin.setChecked(UserInformation.isLogin());
		// These are read on every resume so the toggles match stored values, for example after
		// returning from LoginActivity. When a key is missing, isUseData defaults to on and
		// isVodContinue to off.
		tbIsUseData.setChecked(pref.get("isUseData", true));
		tbIsVodContinue.setChecked(pref.get("isVodContinue", false));

		// 사용량 세팅
		tvMemoryTotal.setText(getTotalInternalMemorySize());
		tvMemoryAvailable.setText(getAvailableInternalMemorySize());
		// The downloaded figure is the recursive size of the whole video storage directory,
		// formatted the same way as the memory figures.
		tvMemoryDownloaded.setText(String.valueOf(formatSize(dirSize(new File(
				MoonCore.sVodStorage)))));

		// 배속 기억
		int vodSpeed;
		// The stored value is a code for the speed, not the speed itself: 0 means 1.0x, -100 means
		// 0.5x, 60 means 1.6x and 100 means 2.0x. The same codes are written in dialogRadio.
		vodSpeed = pref.get("vodSpeed", 0);
		if (vodSpeed == 0) {
			tvVodSpeed.setText("1.0배속");
		} else if (vodSpeed == -100) {
			tvVodSpeed.setText("0.5배속");
		} else if (vodSpeed == 60) {
			tvVodSpeed.setText("1.6배속");
		} else if (vodSpeed == 100) {
			tvVodSpeed.setText("2.0배속");
		}

		setLifeTimeTextView();
	}

	/**
	 * Shared single-choice dialog; the clicked view's id decides which pref key is written. The -1
	 * means no item starts selected. The index in the speed branch must line up with the order of
	 * the labels built in myClickHandler; for example, item 0 is "0.5배속", so it stores -100.
	 */
	private void dialogRadio(final View v, final CharSequence[] csItems) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("선택해주세요.");
		alt_bld.setSingleChoiceItems(csItems, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (v.getId()) {
						case R.id.tvVodSpeed:
							if (item == 0) {
								pref.put("vodSpeed", -100); // 0.5x
							} else if (item == 1) {
								pref.put("vodSpeed", 0); // 1.0x
							} else if (item == 2) {
								pref.put("vodSpeed", 60); // 1.6x
							} else if (item == 3) {
								pref.put("vodSpeed", 100); // 2.0x
							}
							break;
						case R.id.tvWidgetWord:
							// The widget word is stored as the label text itself, not as its
							// index.
							pref.put("widgetWord", csItems[item].toString());
							break;

						default:
							break;
						}

						// For any id, the chosen label is shown in a toast and copied into the
						// clicked TextView, so the screen updates without waiting for onResume.
						showToast("[" + csItems[item].toString()
								+ "] 설정되었습니다.");
						((TextView) v).setText(csItems[item]);
						dialog.cancel();
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Dispatches on the clicked view's id; an id with no case does nothing.
	 */
	public void myClickHandler(final View v) {
		switch (v.getId()) {
		// 로그인/로그아웃
		case R.id.tbLogin:
			// A ToggleButton has already flipped by the time its click handler runs, so isChecked
			// gives the state the user asked for. Checked opens LoginActivity with RECENT_PAGE_NUM
			// 4. Unchecked asks for confirmation first, and cancelling that dialog sets the toggle
			// back to checked.
			if (((ToggleButton) v).isChecked()) {
				startActivity(new Intent(getApplicationContext(),
						LoginActivity.class).putExtra("RECENT_PAGE_NUM", 4));
			} else {
				showLogoutDialog("로그아웃을 하면 네트워크가 활성화 되지 않은 상태에서는 다운로드함을 이용하실 수 없습니다.\n그래도 로그아웃 하시겠습니까?");
			}
			break;

		// USE Data
		case R.id.tbIsUseData:
			if (((ToggleButton) v).isChecked()) {
				pref.put("isUseData", true);
				showToast("동영상 다운로드 및 재생시\n3G/LTE사용을 활성화 하였습니다.");
			} else {
				pref.put("isUseData", false);
				showToast("동영상 다운로드 및 재생시\n3G/LTE사용을 비활성 하였습니다.");
			}
			break;

		// CLI_DWNLD_FOLDER(다운로드 폴더)
		case R.id.tvMemoryDownloaded:
			// After confirmation, the video directory is deleted, every row of the vod table is
			// removed, and both memory figures are recomputed. The null leaves the negative button
			// with no action.
			showDialog(
					"확인버튼을 누르시면 다운받은 강의와 데이터베이스가 삭제됩니다.\n정말 삭제하시겠습니까?",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							KPsUtils.deleteDirectoryAndFile(new File(
									MoonCore.sVodStorage));

							// 2. DB에 저장된 모든 정보 삭제
							MoonDatabaseHelper dbHelper = new MoonDatabaseHelper(
									getApplicationContext());
							SQLiteDatabase wdb = dbHelper
									.getWritableDatabase();
							wdb.execSQL("DELETE FROM vod");
							wdb.close();

							// 3. 용량 다시 매겨주기
							tvMemoryAvailable
									.setText(getAvailableInternalMemorySize());
							tvMemoryDownloaded
									.setText(formatSize(dirSize(new File(
											MoonCore.sVodStorage))));
						}

					}, null);
			break;

		// Vod Speed
		case R.id.tvVodSpeed: {
			CharSequence[] csItems = { "0.5배속", "1.0배속", "1.6배속", "2.0배속" };
			dialogRadio(v, csItems);
		}
			break;

		// isVodContinue
		case R.id.tbIsVodContinue:
			if (((ToggleButton) v).isChecked()) {
				pref.put("isVodContinue", true);
				showToast("이어보기를 활성화 하였습니다.");
			} else {
				pref.put("isVodContinue", false);
				showToast("이어보기를 비활성 하였습니다.");
			}
			break;
		// 위젯 설정
		case R.id.tvWidgetWord: {
			CharSequence[] csItems = { "입문", "초급", "중급", "HSK 4급", "HSK 5급",
					"HSK 6급" };
			dialogRadio(v, csItems);
		}
			break;

		// 수강 시간 확인하기
		case R.id.btn_check_life_time:
			// Both play-time buttons are open only when pref.getIsLifeTime() is true; otherwise
			// the members-only notice is shown.
			if (pref.getIsLifeTime()) {
				startActivity(new Intent("android.intent.action.VIEW",
						MoonUrl.CHECK_LIFE_TIME, getApplicationContext(),
						WebViewActivity.class));
			} else {
				alertNoLifeTime();
			}
			break;

		// 미전송 시간 보내기
		case R.id.btn_send_life_time:
			if (pref.getIsLifeTime()) {
				try {
					JSONObject jsonParams = new JSONObject();
					JSONArray arrObjects = new JSONArray();

					// DB에 저장된 미전송 시간을 Cursor로 받아온다.
					Cursor cursor = MoonDatabaseHelper
							.getSavedLifeTimeList(getApplicationContext());
					// With no saved rows, the handler returns right away with a toast and sends no
					// request.
					if (cursor.getCount() <= 0) {
						Toast.makeText(getApplicationContext(),
								"전송할 수강 시간이 없습니다. 나중에 다시 시도해주세요.",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Cursor를 JSONArray에 옮겨 담는다.
					while (cursor.moveToNext()) {
						JSONObject misc = new JSONObject();
						// Columns 0, 1 and 3 become played_time, begin_localtime and extra_data;
						// column 2 is not sent.
						misc.put("played_time", cursor.getString(0));
						misc.put("begin_localtime", cursor.getString(1));
						misc.put("extra_data", cursor.getString(3));
						arrObjects.put(misc);
					}

					// JSONObject에 user_id와 JSONArray를 적용한다.
					jsonParams.put("user_id", UserInformation.getUserID());
					jsonParams.put("objects", arrObjects);

					// JSONObject.put can throw JSONException and the StringEntity constructor can
					// throw UnsupportedEncodingException; both are caught at the end of this case
					// and only print a stack trace.
					StringEntity strRawEntity = new StringEntity(
							jsonParams.toString());
					strRawEntity.setContentType(new BasicHeader(
							"Content-Type", "application/json"));

					// i_log2.php POST 전송 + JSONObject 결과 처리
					new MyAsyncHttpClient().post(getApplicationContext(),
							"http://lecture-host.example/app_alt/i_log2.php",
							strRawEntity, "application/json",
							new JsonHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers,
											response);
									try {
										// The saved rows are deleted only when "result" equals
										// "success". Any other result, a missing key, or either
										// failure callback reaches saveTimeToDB instead, so the
										// rows stay in the database and are sent again on the next
										// press.
										if (response.getString("result")
												.equals("success")) {
											MLOG.i("JSONObject",
													response.toString());

											// 1. 플레이타임 전송에 성공일때 기존 미전송 시간을 DB에서
											// 전부 지운다.
											MoonDatabaseHelper
													.deleteSavedLifeTime(getApplicationContext());
											// 2. 텍스트뷰 글씨를 갱신한다.
											setLifeTimeTextView();
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									saveTimeToDB();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
									saveTimeToDB();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString, Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseString, throwable);
									saveTimeToDB();
								}

								// Shared by every non-success path; it shows a long toast and
								// touches no database rows.
								public void saveTimeToDB() {
									Toast.makeText(
											getApplicationContext(),
											"평생교육 재생 시간을 서버에 전송하지 못했습니다.\n나중에 다시 시도해주세요.",
											Toast.LENGTH_LONG).show();
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				alertNoLifeTime();
			}
			break;

		// 폰/앱/버전/기타 정보
		case R.id.btn_reportError:
			// Built from the login state (the user id, or "Logouted"), the app version name, the
			// device model and the OS release. It is final because the copy listener below
			// captures it.
			final String errorDescription = "Account: "
					+ (UserInformation.isLogin() ? UserInformation
							.getUserID() : "Logouted") + "\nAppVersion: "
					+ KPsUtils.getApplicationVersionName(getApplicationContext())
					+ "\nDevModel: " + Build.MODEL
					+ "\nDevOSVersion: " + Build.VERSION.RELEASE;

			// TextView 생성
			final TextView btnCopy = new TextView(getApplicationContext());
			btnCopy.setText(Html
					.fromHtml("<b><u><font color=\"#50B7FF\">클립보드로 내용 복사하기</font></b></u>"));
			btnCopy.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 8));
			btnCopy.setGravity(Gravity.CENTER);

			btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KPsUtils.copyToClipboard(getApplicationContext(),
							errorDescription);
					Toast.makeText(getApplicationContext(), "복사되었습니다.",
							Toast.LENGTH_SHORT).show();
				}
			});

			// Dialog 생성
			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			altDialog
					.setMessage("오류 발생 시 이 화면을 캡쳐 혹은 저장하여 고객센터에 문의해주시기 바랍니다.\n\n"
							+ errorDescription);
			// The copy link sits under the message, and it copies exactly the text the dialog
			// shows.
			altDialog.setView(btnCopy);
			altDialog.setPositiveButton("확인", null);
			altDialog.show();
			break;

		// 하단버튼 - 나의강의
		case R.id.ibBottom02:
			startActivity(new Intent(getApplicationContext(),
					MyClassActivity.class));
			break;

		// 하단버튼 - 다운로드
		case R.id.ibBottom03:
			startActivity(new Intent(getApplicationContext(),
					DownloadedActivity.class));
			break;

		}
	}

	private void alertNoLifeTime() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("평생회원반 수강 신청회원만 사용하실 수 있는 메뉴입니다.\n"
				+ "* 한빛중국어 평생회원반은 월 1만원 대로 한빛 중국어의 모든 강의 6,364강을 평생 수강하실 수 "
				+ "있습니다.");
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed"
	// desc="내부메모리get, 폴더 및 파일사이즈 폼 맞추기">
	public String getTotalInternalMemorySize() {
		// Total size is the block count times the block size of the data partition. For example,
		// 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, which formatSize turns into
		// "3GB".
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return formatSize(totalBlocks * blockSize);
	}

	private String getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}

	/**
	 * Adds up file lengths recursively through subdirectories. A directory that does not exist
	 * gives 0, which is the value shown right after the storage is deleted.
	 */
	private static long dirSize(File dir) {
		long result = 0;
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					result += dirSize(fileList[i]);
				} else {
					result += fileList[i].length();
				}
			}
		}
		return result; // return the file size
	}

	/**
	 * Divides by 1024 up to three times with integer division, so each step truncates. For
	 * example, 1,500,000 bytes becomes 1464 KB and then 1 MB, giving "1MB". Values under 1024 get
	 * no suffix, and the suffix is appended with no space.
	 */
	private String formatSize(long size) {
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

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Commas go in every three digits, counting from the right. For "1023" the offset is 1,
		// which gives "1,023"; the next offset, -2, ends the loop.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	// </editor-fold>

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity closes only through the dialog.
		// Confirming finishes this activity and the tracked ones, then opens PopupActivity when
		// pref.getIsEndAd() is true. Any other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("한빛 중국어 연구소")
					.setMessage("종료하시겠습니까?")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
									finishActivities();

									if (pref.getIsEndAd()) {
										startActivity(new Intent(
												getApplicationContext(),
												PopupActivity.class));
									}
								}
							}).setNegativeButton("취소", null).show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming clears the login through pref.logout and sets the user id to "NO". The cancel
	 * button re-checks tbLogin, because the click that opened this dialog had already unchecked
	 * it.
	 */
	private void showLogoutDialog(String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// 로그아웃 시행
								pref.logout();
								UserInformation.setUserID("NO");
								showToast("로그아웃 되었습니다.");
								dialog.cancel();
							}
						}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 로그인 상태 유지
						tbLogin.setChecked(true);
						dialog.cancel();
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}
}
