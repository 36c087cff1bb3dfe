/*
 * Logs a user in from a form with an ID field, a password field and a login button. Either the
 * button or the keyboard's done/enter key runs the same check: both fields must be filled and a
 * network connection must be present. The user must then confirm, in a dialog, that the device
 * will be registered. On confirmation the ID, password, OS, app version and device ID go to the
 * server in a GET request. The server's loginResult string decides whether the hosting activity
 * finishes with RESULT_OK or a specific error dialog is shown.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.widget.XImageButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
	public final static String EXTRA_RECENT_PAGE_NUM = "RECENT_PAGE_NUM";

	/**
	 * Taken from the inflated view and later passed to the connectivity check.
	 */
	Context mContext;
	EditText etID;
	EditText etPW;
	XImageButton ibLogin;
	RelativeLayout rlProgress;
	ToggleButton tbSaveID;
	ToggleButton tbSavePW;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		mContext = v.getContext();

		etID = (EditText) v.findViewById(R.id.etID);
		// NEXT on the ID field moves focus to the password field instead of submitting.
		etID.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// 입력모드를 영문으로 띄우라는 설정
		etID.setPrivateImeOptions("defaultInputmode=english;");

		etPW = (EditText) v.findViewById(R.id.etPW);

		ibLogin = (XImageButton) v.findViewById(R.id.ibLogin);
		ibLogin.setOnClickListener(onClickListener);

		rlProgress = (RelativeLayout) v.findViewById(R.id.rlProgress);

		tbSaveID = (ToggleButton) v.findViewById(R.id.tbSaveID);
		tbSavePW = (ToggleButton) v.findViewById(R.id.tbSavePW);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	};

	@Override
	public void onDetach() {
		super.onDetach();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			excuteLogin();
		}
	};

	/**
	 * The checks run in a fixed order: empty fields first, then connectivity, then the
	 * confirmation dialog. No request is sent here. The request starts only through
	 * mLoginOnClickListener, which is handed to the confirmation dialog.
	 */
	private void excuteLogin() {
		// 빈곳이 있는지 검사하고
		if (etID.getText().toString().length() < 1
				|| etPW.getText().toString().length() < 1) {
			showDialog("아이디와 비밀번호를 모두 입력해주세요");
		} else {
			// 네트워크망 상태 검사
			if (KPsUtils.getConnectivityStatus(mContext) < 1) {
				showDialog(getString(R.string.alertMessage_needconnected));
			} else {
				showDialog(
				"로그인을 하게되면 기기가 등록되며, 다른 디바이스에서 이용이 불가능합니다.\n기기해지는 고객센터에 문의해주세요.\n로그인 하시겠습니까?",
						mLoginOnClickListener, null);
			}
		}
	}

	/**
	 * Runs when the confirmation dialog reports a click. It builds the login request from the
	 * current field contents.
	 */
	DialogInterface.OnClickListener mLoginOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The credentials travel as query parameters of a GET request, together with the app
			// version and device ID the server uses to bind the account to a device.
			RequestParams params = new RequestParams();
			params.add("mooID", etID.getText().toString());
			params.add("moonPW", etPW.getText().toString());
			params.add("os", "android");
			params.add("appVersion", KPsUtils
					.getApplicationVersionName(getActivity()
							.getApplicationContext()));
			params.add("uuid", KPsUtils.getDeviceID(getActivity()
					.getApplicationContext()));

			// A new client is created for each attempt, so repeated confirmations send separate
			// requests.
			MyAsyncHttpClient client = new MyAsyncHttpClient();
			client.get("http://service.example/app/json_login.php", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							// The progress overlay shown here is hidden again in onFinish, which
							// runs after success or failure.
							rlProgress.setVisibility(View.VISIBLE);

							super.onStart();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// The response can arrive after the user has left the screen. Without
							// this guard, getActivity() would be null below.
							if (getActivity() == null) // 화면을 떠난 뒤 온 응답
								return;
							try {
								String loginResult = response
										.getString("loginResult");

								// An unrecognised result string keeps rc at -1 and falls to the
								// default message. For example, "wrong_uuid" maps to 4, which
								// gives the device-already-registered dialog.
								int rc = -1;
								
								if(loginResult.equals("success")) rc=0;
								else if (loginResult.equals("wrong_id")) rc=1;
								else if (loginResult.equals("wrong_password")) rc=2;
								else if (loginResult.equals("yet_certification")) rc=3;
								else if (loginResult.equals("wrong_uuid")) rc=4;
								else if (loginResult.equals("fail")) rc=5;
								
								
								switch (rc) {
								case 0:
									Toast.makeText(
											getActivity()
													.getApplicationContext(),
											"로그인 되었습니다.", Toast.LENGTH_SHORT)
											.show();

									// RESULT_OK tells the activity that started this screen that
									// login succeeded, before the activity closes.
									getActivity()
											.setResult(Activity.RESULT_OK);

		

									getActivity().finish();
									break;

								case 1:
									showDialog("입력하신 아이디가 존재하지 않습니다.");
									break;

								case 2:
									showDialog("아이디와 비밀번호가 일치하지 않습니다.");
									break;

								case 3:
									showDialog("아이디가 인증되지 않았습니다.");
									break;

								case 4:
									showDialog("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.");
									break;

								case 5:
									showDialog("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.");
									break;

								default:
									showDialog("알 수 없는 이유로 로그인에 실패하였습니다.\n잠시 후 다시 시도해주세요.");
								}

							} catch (JSONException e) {
								// A response without a string loginResult lands here. It is only
								// logged, and no dialog is shown.
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// The JSON error body, if any, is appended to the message as text.
							showDialog("로그인 서버 통신에 실패하였습니다.\n" + errorResponse);
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onFinish() {
							// remove any loading animation
							rlProgress.setVisibility(View.GONE);
							super.onFinish();
						}

					});
		}
	};

	/**
	 * Either the IME DONE action or a hardware ENTER key starts the same login flow. Returning
	 * false leaves the event unconsumed.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			excuteLogin();

		return false;
	}
	

	/**
	 * Routes a click by view ID, so only the login button triggers excuteLogin here.
	 */
	public void myClickHandler(View v) {

		switch (v.getId()) {
		case R.id.ibLogin:
			excuteLogin();
			break;

		}

	}
	


}
