/*
 * Lists the user's lectures, or the free lectures when the current category is "000", from a JSON
 * array fetched over HTTP, and checks access when a row is tapped before opening the next list
 * screen. onCreate requests the list and fills RSSAdapter. onItemClick copies the chosen row into
 * MoonCore and starts an HttpThread whose reply reaches mHandler as message 1315040. The handler
 * compares the server's answer with the device ID and, for other categories, checks the order.
 * When the server's period differs from the stored one, it updates the vod table and re-runs the
 * TMS4Encrypt policy for each downloaded file, using the device identifiers that setDeviceData
 * stores in shared fields.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;
import kr.braronex.app.no1hsk.network.HttpThread;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClassList1Activity extends BaseActivity implements AdapterView.OnItemClickListener {

	String TAG = getClass().getSimpleName();
	
	ListView lvList;
	RSSAdapter myAdapter;
	TextView tvNotice;
	ImageButton ibBottom02, ibBottom03;
	RelativeLayout rlProgress;
	
	/**
	 * Filled by setDeviceData and passed to the re-encryption call; null until setDeviceData has
	 * run.
	 */
	String mImei = null;
	String mMacAddress = null;
	/**
	 * Bit set built in setDeviceData: it starts at 1, gains 8 with an IMEI and 0x10 with a MAC, so
	 * both present gives 25.
	 */
	int mHint=0;
	
	/**
	 * Handles replies posted by HttpThread on the main thread. It acts only on what value 1315040,
	 * the value onItemClick passes, and ignores every other value.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String sMsgResult;

			switch (msg.what) {
				case 1315040: // number check
					sMsgResult = msg.getData().getString("result");
					// A reply starting with YES carries an ID after the first '#', so "YES#abc"
					// gives "abc", which must equal this device's ID to go on. Any other reply
					// shows the re-login dialog.
					if(sMsgResult.startsWith("YES")) {
						String deviceID = KPsUtils.getDeviceID(MyClassList1Activity.this.getApplicationContext());
						String phoneNumber = sMsgResult.substring(sMsgResult.indexOf("#")+1);
						if(phoneNumber.equals(deviceID)) {
							// Category "000" skips the order check and opens the next screen
							// directly.
							if (!MoonCore.getCate().equals("000")) {
								AsyncHttpClient client = new AsyncHttpClient();
								RequestParams params = new RequestParams();
								params.put("mooID", UserInformation.getUserID());
								params.put("idx", MoonCore.getLecNo());
								client.get("http://service.example/api/i_myorder_check.php", params, new TextHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, String response) {
										// Accepts replies shaped like "YES#30#1", where the text
										// between the first and last '#' is the period, here 30.
										// Anything else shows the paused, expired or cancelled
										// dialog.
										if(response.startsWith("YES") && response.endsWith("#1")){
											int period = Integer.parseInt(response.substring(response.indexOf('#')+1, response.lastIndexOf('#')));
											
											//날짜 업데이트
											MLOG.i(TAG, "correct order. period="+period);
											
											MoonDatabaseHelper mdb = new MoonDatabaseHelper(getApplicationContext());
											SQLiteDatabase rdb = mdb.getReadableDatabase();
					
											// Reads the stored period and file name of each
											// downloaded (down_flag=1) VOD for this user and
											// lecture.
											Cursor cs = rdb.rawQuery("SELECT period, file_name FROM vod WHERE user_id=? AND lec_no=? AND down_flag=1;",
													new String[]{String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getLecNo())});
											cs.moveToFirst();
											// With no matching rows nothing is updated, but the
											// next screen still opens.
											if(cs.getCount()!=0) {
												// Only the first row's period is compared. When it
												// differs, the vod rows for this lecture get the new
												// period and every fetched file is re-encrypted.
												if(cs.getInt(0)!=period) {
													MLOG.i(TAG, "cs.period = " + cs.getInt(0) +", period = " + period);
													// Update VOD Database....
													MoonDatabaseHelper wmdb = new MoonDatabaseHelper(getApplicationContext());
													SQLiteDatabase wdb = wmdb.getReadableDatabase();
													
													wdb.execSQL("UPDATE vod SET period=? WHERE lec_no=?;",
															new Object[]{String.valueOf(period), String.valueOf(MoonCore.getLecNo())});
													wdb.close();
													// Must run before the loop below, which passes mImei
													// and mMacAddress to the re-encryption.
													setDeviceData();
													
													// Builds a timestamp with the hour and minute fields
													// zeroed and the seconds and milliseconds kept, then
													// nTime holds it as whole seconds.
													Calendar calendar = Calendar.getInstance();
													calendar.setTimeInMillis(System.currentTimeMillis());
													calendar.set(Calendar.HOUR, 0);				// HOUR_OF_DAY: 24h 체계, HOUR: 12h 체계
													calendar.set(Calendar.MINUTE, 0);
													
													int nTime = (int) (calendar.getTimeInMillis()/1000L);
													// A do-while is used because the cursor already sits
													// on its first row, so the body runs once per
													// fetched file.
													do {
														MLOG.i(TAG,cs.getInt(0)+"   "+MoonCore.sVodStorage+cs.getString(1));
														// 자동 DRM 갱신
														int nRtn = TMS4Encrypt.TMS4EPolicyRecrypt(MoonCore.sVodStorage+cs.getString(1),
																								mImei,mMacAddress, period+1,false,0, false, 258, nTime);
														MLOG.i("Dalvilia", "Policy Recrypt Return : " +nRtn);
														if(nRtn!=0) MLOG.e(TAG, "TMS4EMakeFooter error code : " + nRtn);
													} while(cs.moveToNext());
												}
											}
											cs.close();
											rdb.close();
											// Opens the next screen after any updates, including
											// when no rows matched.
											startActivity(new Intent(getApplicationContext(), MyClassList2Activity.class));
										}else{
											makeDialog("일시정지/기간종료/수강취소한 강좌입니다.");
										}
									}
									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										
									}
								});
							}else startActivity(new Intent(getApplicationContext(), MyClassList2Activity.class));
						}else makeDialog("다른 기기에 아이디가 등록되어있어서 입장할 수 없습니다.\n고객센터에 문의해주세요.");
					}else
						makeDialog("일시적인 오류입니다. 설정 페이지에서 재로그인해주세요.");
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Adds itself to actList, then requests the list. The request is asynchronous, so myAdapter
	 * stays null until onSuccess builds it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_1);
		actList.add(this);

		lvList = (ListView) findViewById(R.id.lvList);
		tvNotice = (TextView) findViewById(R.id.tvNotice);
		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
		lvList.setOnItemClickListener(this);

		ImageButton ibBottom2 = (ImageButton) findViewById(R.id.ibBottom02);
		ibBottom2.setImageResource(R.drawable.btn_bottom02_up);

		tvNotice.setText(MoonCore.getCateTitle());

		String url;
		// Category "000" loads the free list and any other category loads the user's orders.
		// RSSAdapter.getLecNO branches on the same check.
		if (MoonCore.getCate().equals("000"))
			url = "http://www.service.example/api/json_freeList.php"; // 'json_freeList.php'
		else
			url = "http://www.service.example/api/json_myorder.php";

		RequestParams params = new RequestParams("cate", MoonCore.getCate());
		MyAsyncHttpClient client = new MyAsyncHttpClient();
		client.get(url, params, new MyJsonHttpResponseHandler(getApplicationContext()) {
			@Override
			public void onStart() {
				rlProgress.setVisibility(View.VISIBLE);
				super.onStart();
			}

			@Override
			public void onFinish() {
				rlProgress.setVisibility(View.GONE);
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Entries that fail to parse are logged and skipped, so list positions can differ
				// from response indexes.
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < response.length(); i++)
					try {
						list.add(response.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				myAdapter = new RSSAdapter(getApplicationContext(), R.layout.list_1_item, list);
				lvList.setAdapter(myAdapter);

				super.onSuccess(statusCode, headers, response);
			}
		});

	}// onCreate

	/**
	 * Registers ncr for connectivity changes only while the screen is in front. It must stay
	 * paired with the unregister in onPause.
	 */
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(ncr, filter);
	};

	protected void onPause() {
		super.onPause();
		unregisterReceiver(ncr);
	};

	/**
	 * Stores the tapped row in MoonCore first, because mHandler later reads MoonCore.getLecNo for
	 * the order check. If a field throws JSONException, the fields set before it keep their new
	 * values.
	 */
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		try {
			MoonCore.setLecTitle(myAdapter.getLecTitle(position));
			MoonCore.setLecNo(myAdapter.getLecNO(position));
			MoonCore.setLecImageURL(myAdapter.getLecImageURL(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Logged-in users go through the number check, whose reply arrives as message 1315040.
		// Other users open the next screen directly.
		if (UserInformation.isLogin()) {
			new HttpThread(mHandler, "http://service.example/api/i_number_check.php?mooID="
							+ UserInformation.getUserID(), 1315040).start();
		} else
			startActivity(new Intent(getApplicationContext(), MyClassList2Activity.class));

	}

	/**
	 * Downloads one image off the main thread and sets it on the given view. On any error the
	 * result is null, which clears the image.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * Backs the list with JSON objects and reads lecture fields by position. Each getter returns
	 * null for a null entry and throws JSONException when the key is missing.
	 */
	public class RSSAdapter extends ArrayAdapter<JSONObject> {

		private ArrayList<JSONObject> datalist;

		public RSSAdapter(Context context, int LayoutResourceID,
				ArrayList<JSONObject> list) {

			super(context, LayoutResourceID, list);
			datalist = list;
		}

		/**
		 * Free-list rows (category "000") carry their number in gcode, and order rows carry it in
		 * id.
		 */
		public String getLecNO(int position) throws JSONException {
			if (datalist.get(position) != null) {
				if (MoonCore.getCate().equals("000"))
					return datalist.get(position).getString("gcode");
				else
					return datalist.get(position).getString("id");
			} else
				return null;
		}

		public String getLecTitle(int position) throws JSONException {
			if (datalist.get(position) != null)
				return datalist.get(position).getString("lec_subject");
			else
				return null;
		}

		public String getLecImageURL(int position) throws JSONException {
			if (datalist.get(position) != null)
				return datalist.get(position).getString("lec_img");
			else
				return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {	// IF STATEMENT IMPROVE SCROLL PERFORMANCE
				LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_1_item, null);
			}

			// When the entry is null, a reused row keeps its previous title and image.
			JSONObject data = datalist.get(position);

			if (data != null) {
				TextView lec_subject = (TextView) v.findViewById(R.id.tvTitle);
				ImageView lec_img = (ImageView) v.findViewById(R.id.ivListItem);

				try {
					lec_subject.setText(data.getString("lec_subject"));
					// Starts a new download each time the row is bound, including when a scrolled
					// row is reused.
					new DownloadImageTask(lec_img).execute(data.getString("lec_img")); // lec_img
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return v;
		}

	}// myAdapter

	/**
	 * Shows the message with a single OK button that only closes the dialog.
	 */
	private void makeDialog(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setMessage(msg);
		dialog.show();
	}
	
	private void setDeviceData() {
		TelephonyManager tel =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mImei = tel.getDeviceId(); // imei number 가져오기
			
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);

			WifiInfo info = wifi.getConnectionInfo();
			mMacAddress = info.getMacAddress(); // mac 주소 가져오기

			// With neither identifier available, mHint keeps its previous value.
			if (mImei == null && mMacAddress == null) {
				MLOG.e("Downlist-1-Activity", "imei && mac is null");
			} else {
				mHint = 1;
				if (mImei != null)
					mHint |= 8;
				if (mMacAddress != null) {
					mHint |= 0x10;
					// MAC 주소는 : 없이 저장한다.
					mMacAddress = mMacAddress.replaceAll(":", "");
				}
			}
	}

	/**
	 * Each bottom button opens its screen on top of this one without finishing it. Other view ids
	 * do nothing.
	 */
	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.ibBottom02:
			startActivity(new Intent(getApplicationContext(), MyClassActivity.class));
			break;

		case R.id.ibBottom03:
			startActivity(new Intent(getApplicationContext(), DownloadedActivity.class));
			break;
		
		case R.id.ibBottom04:
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			break;
		}
	}
	
}// class list1
