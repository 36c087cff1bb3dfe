/*
 * Shows the user's lecture room: each time the screen resumes it fetches per-category lecture
 * counts as JSON, puts a number badge on each category button whose count is positive, and keeps
 * the whole response in mResponse. Taps go through myClickHandler, which checks the stored count
 * for the tapped category. A positive count stores a category code and title in MoonCore and opens
 * MyClassList1Activity; otherwise alertCateClick prompts a guest to buy or tells a logged-in user
 * the cart is empty. The connectivity receiver ncr is registered in onResume and unregistered in
 * onPause. The back key asks for confirmation before exiting.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import kr.braronex.app.no1hsk.PopupActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClassActivity extends BaseActivity {

	TextView tvUserName;
	ImageButton ibmyLec01, ibmyLec02, ibmyLec03, ibmyLec04, ibmyLec05,
			ibmyLec06, ibmyLec07, ibmyLec08, ibmyLec09;
	TextView tvMyLecBadge01, tvMyLecBadge02, tvMyLecBadge03, tvMyLecBadge04,
			tvMyLecBadge05, tvMyLecBadge06, tvMyLecBadge07, tvMyLecBadge08,
			tvMyLecBadge09;

	/**
	 * Starts as an empty object rather than null, so a getInt before the first response throws
	 * JSONException, which myClickHandler catches, instead of a NullPointerException.
	 */
	JSONObject mResponse = new JSONObject();
	RelativeLayout rlProgress;
	LinearLayout empty_layout;

	/**
	 * Index 0 is left blank so that indices 1 to 9 line up with buttons ibmyLec01 to ibmyLec09 and
	 * badges tvMyLecBadge01 to tvMyLecBadge09.
	 */
	private final String[] NAME_CATEGORY = { "", "cate1", "cate2", "cate3",
			"cate4", "cate5", "cate6", "cate7", "cate8", "cate9" };
	private final String NAME_ALLPASS = "allPass";

	/**
	 * Set by showBadge the first time any category has a positive count; nothing in this class
	 * sets it back to false, so it stays true on later resumes.
	 */
	boolean isHasLecture = false;
	boolean isAllPassUser = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_class);
		
		finishActivities();
		actList.add(this);

		ImageButton ibBottom02 = (ImageButton) findViewById(R.id.ibBottom02);
		ibBottom02.setImageResource(R.drawable.btn_bottom02_up);

		tvUserName = (TextView) findViewById(R.id.tvUserName);

		ibmyLec01 = (ImageButton) findViewById(R.id.ibmyLec01);
		ibmyLec02 = (ImageButton) findViewById(R.id.ibmyLec02);
		ibmyLec03 = (ImageButton) findViewById(R.id.ibmyLec03);
		ibmyLec04 = (ImageButton) findViewById(R.id.ibmyLec04);
		ibmyLec05 = (ImageButton) findViewById(R.id.ibmyLec05);
		ibmyLec06 = (ImageButton) findViewById(R.id.ibmyLec06);
		ibmyLec07 = (ImageButton) findViewById(R.id.ibmyLec07);
		ibmyLec08 = (ImageButton) findViewById(R.id.ibmyLec08);
		ibmyLec09 = (ImageButton) findViewById(R.id.ibmyLec09);

		tvMyLecBadge01 = (TextView) findViewById(R.id.tvMyLecBadge01);
		tvMyLecBadge02 = (TextView) findViewById(R.id.tvMyLecBadge02);
		tvMyLecBadge03 = (TextView) findViewById(R.id.tvMyLecBadge03);
		tvMyLecBadge04 = (TextView) findViewById(R.id.tvMyLecBadge04);
		tvMyLecBadge05 = (TextView) findViewById(R.id.tvMyLecBadge05);
		tvMyLecBadge06 = (TextView) findViewById(R.id.tvMyLecBadge06);
		tvMyLecBadge07 = (TextView) findViewById(R.id.tvMyLecBadge07);
		tvMyLecBadge08 = (TextView) findViewById(R.id.tvMyLecBadge08);
		tvMyLecBadge09 = (TextView) findViewById(R.id.tvMyLecBadge09);

		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
		empty_layout = (LinearLayout) findViewById(R.id.empty_layout);
		// Stays hidden until onSuccess finds no owned lectures and an allPass flag of true.
		empty_layout.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the registerReceiver call in onResume, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(ncr);
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(ncr, intentFilter);
		
		// 사용자명 표시
		if (UserInformation.isLogin()) {
			// The name is wrapped in <b> and passed through Html.fromHtml so that it renders bold
			// inside the sentence.
			tvUserName.setText(Html.fromHtml("<b>" + pref.getUserName()
					+ "</b> 회원님의 강의실 입니다."));
		}

		// Sent as query parameters on the GET, giving isAndroid=1 and version=160201.
		RequestParams params = new RequestParams("isAndroid", "1");
		params.add("version", "160201");

		// A new request runs on every resume, so the badges and mResponse are refreshed each time
		// the user returns to this screen.
		MyAsyncHttpClient client = new MyAsyncHttpClient();
		client.get("http://www.lecture-app.example/app_alt/json_myorder_count.php", params,
				new MyJsonHttpResponseHandler(getApplicationContext()) {

					@Override
					public void onStart() {
						// The progress overlay covers the whole request and is hidden again in
						// onFinish, whether the request succeeds or fails.
						rlProgress.setVisibility(View.VISIBLE);
						super.onStart();
					}

					@Override
					public void onFinish() {
						rlProgress.setVisibility(View.GONE);
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						// myClickHandler reads the counts from this object, and it stays empty
						// until the first successful response arrives, so taps on paid
						// categories do nothing until then.
						mResponse = response;

						try {

							// Each of the keys cate1 to cate9 is read with getInt; a missing or
							// non-numeric key throws JSONException and skips every later check,
							// including allPass. For example, cate1 = 2 sets badge 01 to "2",
							// while cate2 = 0 leaves badge 02 as it was and does not hide it.
							if (response.getInt(NAME_CATEGORY[1]) > 0)
								showBadge(tvMyLecBadge01,
										response.getInt(NAME_CATEGORY[1]));

							if (response.getInt(NAME_CATEGORY[2]) > 0)
								showBadge(tvMyLecBadge02,
										response.getInt(NAME_CATEGORY[2]));

							if (response.getInt(NAME_CATEGORY[3]) > 0)
								showBadge(tvMyLecBadge03,
										response.getInt(NAME_CATEGORY[3]));

							if (response.getInt(NAME_CATEGORY[4]) > 0)
								showBadge(tvMyLecBadge04,
										response.getInt(NAME_CATEGORY[4]));

							if (response.getInt(NAME_CATEGORY[5]) > 0)
								showBadge(tvMyLecBadge05,
										response.getInt(NAME_CATEGORY[5]));

							if (response.getInt(NAME_CATEGORY[6]) > 0)
								showBadge(tvMyLecBadge06,
										response.getInt(NAME_CATEGORY[6]));

							if (response.getInt(NAME_CATEGORY[7]) > 0)
								showBadge(tvMyLecBadge07,
										response.getInt(NAME_CATEGORY[7]));

							if (response.getInt(NAME_CATEGORY[8]) > 0)
								showBadge(tvMyLecBadge08,
										response.getInt(NAME_CATEGORY[8]));

							if (response.getInt(NAME_CATEGORY[9]) > 0)
								showBadge(tvMyLecBadge09,
										response.getInt(NAME_CATEGORY[9]));

							// The empty view appears only when no category showed a badge and
							// allPass is true; for example, all nine counts at 0 with allPass true
							// makes it visible.
							if (!isHasLecture)
								if (response.getBoolean(NAME_ALLPASS))
									empty_layout.setVisibility(View.VISIBLE);								

						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(statusCode, headers, response);
					}

				});
	}

	/**
	 * Takes a View but casts it to TextView, so callers must pass one of the badge TextViews;
	 * every call also marks that at least one lecture exists.
	 */
	private void showBadge(View v, int num) {

		((TextView) v).setText(String.valueOf(num));
		v.setVisibility(View.VISIBLE);

		if (!isHasLecture)
			isHasLecture = true;
	}

	/**
	 * Runs when a tapped paid category has no lectures: a guest gets a dialog whose OK button
	 * opens the purchase page, and a logged-in user gets a toast saying the cart is empty.
	 */
	private void alertCateClick() {

		if (!UserInformation.isLogin()) {
			new AlertDialog.Builder(this)
					.setMessage("유료 강좌는 결제 후 이용 가능합니다.")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// An explicit intent to WebViewActivity that carries
									// MoonUrl.LEC_0201 as its data Uri, with ACTION_VIEW as its
									// action.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											MoonUrl.LEC_0201,
											getApplicationContext(),
											WebViewActivity.class));
								}
							}).show();
		} else {
			Toast.makeText(getApplicationContext(), "담은 강좌가 없습니다",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void myClickHandler(View v) {

		// One intent is shared by every category, and the choice reaches the next screen only
		// through MoonCore's static setters, not extras, so both setters run before startActivity.
		Intent list1Intent = new Intent(getApplicationContext(), MyClassList1Activity.class);

		try {

			// Ids that no case matches fall through without doing anything.
			switch (v.getId()) {
			case R.id.ibmyLec01:

				// Before the first successful response mResponse is empty, so this getInt throws
				// and the catch at the end swallows the tap.
				if (mResponse.getInt(NAME_CATEGORY[1]) > 0) {
					MoonCore.setCate("001");
					MoonCore.setCateTitle("HSK 강좌");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec02:

				if (mResponse.getInt(NAME_CATEGORY[2]) > 0) {
					MoonCore.setCate("002");
					MoonCore.setCateTitle("중국어 회화");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec03:

				if (mResponse.getInt(NAME_CATEGORY[3]) > 0) {
					MoonCore.setCate("003");
					MoonCore.setCateTitle("어법/단어");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec04:

				if (mResponse.getInt(NAME_CATEGORY[4]) > 0) {
					MoonCore.setCate("004");
					MoonCore.setCateTitle("작문 구술");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec05:

				if (mResponse.getInt(NAME_CATEGORY[5]) > 0) {
					MoonCore.setCate("005");
					MoonCore.setCateTitle("중국 문화");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec06:

				if (mResponse.getInt(NAME_CATEGORY[6]) > 0) {
					MoonCore.setCate("006");
					MoonCore.setCateTitle("한자");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec07:

				if (mResponse.getInt(NAME_CATEGORY[7]) > 0) {
					MoonCore.setCate("007");
					MoonCore.setCateTitle("특별 강의");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			case R.id.ibmyLec08:

				if (mResponse.getInt(NAME_CATEGORY[8]) > 0) {
					MoonCore.setCate("008");
					MoonCore.setCateTitle("동요/동화");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			// The free category skips the count check and always opens the list with code "000".
			case R.id.ibmyLecFree:
				MoonCore.setCate("000");
				MoonCore.setCateTitle("무료 강좌");
				startActivity(list1Intent);
				break;

			case R.id.ibmyLec09:

				if (mResponse.getInt(NAME_CATEGORY[9]) > 0) {
					MoonCore.setCate("009");
					MoonCore.setCateTitle("리듬");
					startActivity(list1Intent);
				} else {
					alertCateClick();
				}
				break;

			// MyClassInfo 이동
			case R.id.lec_info_btn:
				startActivity(new Intent(Intent.ACTION_VIEW,
						MoonUrl.MYCLASS_INFO, getApplicationContext(),
						WebViewActivity.class));
				break;

			// 장바구니 이동
			case R.id.lec_cart_btn:
				startActivity(new Intent(Intent.ACTION_VIEW,
						MoonUrl.MYCLASS_PUT_IN, getApplicationContext(),
						WebViewActivity.class));
				break;

			// 다운로드 페이지로 이동
			case R.id.ibBottom03:
				startActivity(new Intent(getApplicationContext(), DownloadedActivity.class));
				break;

			// 세팅 페이지로 이동
			case R.id.ibBottom04:
				startActivity(new Intent(getApplicationContext(), SettingActivity.class));
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 백키로 인한 종료 확인 및 광고 실행
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here: a confirmation dialog is shown and true is returned, which
		// consumes the key so the default back handling does not run; every other key goes to the
		// superclass.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); // 알럿
																			// 다이얼로그

		boolean check_result = true;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("한빛 중국어 연구소");
			alertDialog.setMessage("종료하시겠습니까?");

			// '확인' 버튼이 클릭되면 종료 후 설정에 따라 광고 액티비티 실행
			alertDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Closes this screen and the tracked activities, then starts the
							// end-of-app popup only if the preference for it is on.
							finish();
							finishActivities();
							if (pref.getIsEndAd()) {
								startActivity(new Intent(
										getApplicationContext(),
										PopupActivity.class));
							}
						}
					});

			// '취소' 버튼이 클릭되면 다이얼로그 종료
			alertDialog.setNegativeButton("취소", null);
			alertDialog.show();
			break;
		default:
			check_result = super.onKeyDown(keyCode, event);
		}

		return check_result;
	}

}
