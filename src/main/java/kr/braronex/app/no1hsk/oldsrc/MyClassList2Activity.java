/*
 * Shows the lecture list of the course currently held in MoonCore and lets the user download,
 * delete or play each lecture. onCreate fetches the list as JSON, normalises each row and builds
 * an RSSAdapter over it. getView works out each row's download state from the file on disk
 * together with the vod table in the local SQLite database. A download click inserts a vod row,
 * creates an empty file and starts the download service, and broadcasts received by deleteBR write
 * progress back into the rows. A logged-in play click stores the target in sVodPath and
 * selectedData, then runs a device check through HttpThread whose reply reaches mHandler, which
 * does the playing.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;
import kr.braronex.app.no1hsk.network.AltDownloadFileThread;
import kr.braronex.app.no1hsk.network.HttpThread;
import kr.braronex.app.no1hsk.player.PlayerUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClassList2Activity extends BaseActivity {
	ListView lvList;
	TextView tvNotice;
	RelativeLayout rlProgress;
	/**
	 * Static, and null until the list response arrives, so deleteBR must check it before use; each
	 * successful response replaces it with a new adapter.
	 */
	public static RSSAdapter myAdapter;
	/**
	 * sVodPath and selectedData are set by a click listener and read later by mHandler once the
	 * device check replies, so whichever click came last decides what plays.
	 */
	private String sVodPath;
	JSONObject selectedData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_2);

		//액티비티 목록에 추가합니다.
		actList.add(this);
		
		//다운로드항목 삭제시 이벤트를 받기위해 등록합니다.
		IntentFilter filter = new IntentFilter("kr.braronex.app.no1hsk.DELETE_ACTION");
		// Registered here and unregistered only in onDestroy, so progress broadcasts keep updating
		// rows while the activity is paused.
		registerReceiver(deleteBR, filter);
		lvList = (ListView) findViewById(R.id.lvList);
		tvNotice = (TextView) findViewById(R.id.tvNotice);
		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);

		tvNotice.setText(MoonCore.getLecTitle());
		((ImageButton) findViewById(R.id.ibBottom02)).setImageResource(R.drawable.btn_bottom02_up);

		// 서버로부터 받아옵니다.
		RequestParams params = new RequestParams();
		params.add("require", "ready");
		String url;
		// Category "000" uses the free-lecture endpoint keyed by mooGcode; any other category uses
		// the order endpoint keyed by mooORDER with the same lecture number.
		if (MoonCore.getCate().equals("000")) {
			url = "http://www.lecture-app.example/app_alt/json_freeList_vod.php";
			params.add("mooGcode", MoonCore.getLecNo());
		} else {
			url = "http://www.lecture-app.example/app_alt/json_myorder_list.php";
			params.add("mooORDER", MoonCore.getLecNo());
		}
		params.add("version", "160201");
		MyAsyncHttpClient client = new MyAsyncHttpClient();
		// onStart shows the progress overlay and onFinish hides it, so the overlay covers the
		// whole request whether it succeeds or fails.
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
				// Only rows that pass every step of the try are added, so the adapter's positions
				// match the kept rows and not the raw response indices.
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < response.length(); i++) {
					try {
						JSONObject jObject = response.getJSONObject(i);
						jObject.put("vod1", jObject.getString("vod1").replace("//vod", "//m.vod"));
						// Seeds the progress fields so getView can parse currentProgress and show
						// currentCapacity before any progress broadcast arrives.
						jObject.put("currentProgress", "0");
						jObject.put("currentCapacity", "0/0");
						// A missing period defaults to "999"; the download insert later parses
						// this field with Integer.parseInt.
						if(!jObject.has("period"))
							jObject.put("period", "999");
						jObject.put("sound_url_1", jObject.getString("sound_url_1").replace("//vod", "//m.vod"));
						jObject.put("sound_url_2", jObject.getString("sound_url_2").replace("//vod", "//m.vod"));
						list.add(jObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}// try
				}// for
				// The constructor sizes downloadStatus to this list, one entry per row.
				myAdapter = new RSSAdapter(getApplicationContext(), R.layout.list_2_item, list);
				lvList.setAdapter(myAdapter);
				super.onSuccess(statusCode, headers, response);
			}// success
		});// request

		//WIFI아닌 상태에서 접속시 경고창을 띄웁니다.
		showDataWarningDialog();
		
   }// onCreate
	
	/**
	 * WIFI아닌 상태에서 접속시 경고창을 띄웁니다.
	 */
	private void showDataWarningDialog(){
		// Shows only when "don't show again" has not been chosen, data use is enabled, and
		// KPsUtils.getConnectivityStatus returns 1; the download click tests the same status
		// value.
		if(!pref.get("isUseDataNotShowAgain", false) &&
				pref.get("isUseData", true) && 
				KPsUtils.getConnectivityStatus(getApplicationContext()) == 1 ){
			new AlertDialog.Builder(this).setTitle("알림")
		    .setMessage("Wifi망을 이용하시면 데이터 통화료가 발생하지 않으며, 3G망을 이용하실 경우 가입된 요금제에 따라 데이터 통신료가 발생할 수 있습니다.")
		    .setPositiveButton("확인", new DialogInterface.OnClickListener() {  
		       public void onClick(DialogInterface dialog, int which) {  
		           dialog.cancel();  
		       }})
		    .setNegativeButton("다시 보지 않음", new DialogInterface.OnClickListener() {  
		    	public void onClick(DialogInterface dialog, int which) {  
		    		// Saves the flag so later calls fail the first condition and skip the dialog.
		    		pref.put("isUseDataNotShowAgain", true);
		    		dialog.cancel();
		    	}  
			}).show();  
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// ncr is registered in onResume and unregistered in onPause; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so the two calls must
		// stay paired.
		registerReceiver(ncr, filter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(ncr);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(deleteBR);
	}
	/**
	 * 리시버
	 */
	BroadcastReceiver deleteBR = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i){
			// Broadcasts that arrive before the list has loaded are ignored.
			if (myAdapter == null) // 강의 목록을 받기 전
				return;
			int vNo = 0;
			String currentProgress;
			String lecNo;
			String currentCapacity;
			//다운로드 진행 상황 갱신시
			if (i.getIntExtra("EXTRA_update", 0) == 2){
				lecNo = i.getStringExtra("EXTRA_lecNo");
				// Progress for a different lecture is ignored, though the list is still refreshed.
				if(MoonCore.getLecNo().equals(lecNo)){
					vNo = i.getIntExtra("EXTRA_vNo", 1);
					currentProgress = i.getStringExtra("EXTRA_progress");
					currentCapacity = i.getStringExtra("EXTRA_capacity");
					// vNo is 1-based while rows are 0-based: vNo 3 updates row 2, and a missing
					// extra defaults to 1, which updates row 0.
					myAdapter.runProgress(vNo - 1, currentProgress, currentCapacity);
				}
			}
			// Refreshing makes getView re-read disk and database state, which is how a deletion
			// reported by broadcast shows up.
			myAdapter.notifyDataSetChanged();
		}
	};

	private void alertOpenDate(String date){
		// The date is placed directly in front of the fixed suffix text, with no separator.
		makeDialog(date+"오픈 예정입니다.");
	}
	
	private void makeDialog(String msg){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setMessage(msg);
		dialog.show();
	}
	/**
	 * 하단 버튼들에 대한 공통 이벤트 핸들러 필요한시 스위치문에 추가로 구현하시면 됩니다.
	 * 
	 * @param v
	 */
	public void myClickHandler(View v) {
		// Only these three bottom buttons are handled; any other id does nothing.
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
	}// clickhandler
	
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The same code is passed to HttpThread by the play listeners, and the server reply
			// arrives under the "result" key.
			case 1315040:
				String sMsgResult = msg.getData().getString("result");
				// A reply such as "YES#abc" compares "abc" with this device's ID; without a "#",
				// indexOf returns -1 and the whole reply is compared.
				if (sMsgResult.startsWith("YES")) {
					// 등록된 기기가 이 기기인지 확인합니다.
					if (sMsgResult.substring(sMsgResult.indexOf("#") + 1).equals(
							KPsUtils.getDeviceID(getApplicationContext()))) {
						try {
							// When selectedData is null (a downloaded file) or lacks one of the
							// keys, the call throws, and the catch plays the same path with null
							// identifiers instead.
							PlayerUtil.play(MyClassList2Activity.this, sVodPath, MoonCore.getCate(),
									selectedData.getString("orderNo"), selectedData.getString("lecNo"), 
									selectedData.getString("vodNo"));
						}catch(Exception e){
							PlayerUtil.play(MyClassList2Activity.this, sVodPath, MoonCore.getCate(), 
									null, null, null);
						}
					} else {
						makeDialog("다른 기기에 아이디가 등록되어있어서 재생 할 수 없습니다.\n고객센터에 문의해주세요.");
					}
				} else {
					makeDialog("일시적인 오류입니다. 설정 페이지에서 재로그인해주세요.");
				}
				break;
			}
		}
	};

	/**
	 * Binds one lecture per row. datalist is the same list given to super, so edits made by
	 * runProgress are what getView reads.
	 */
	public class RSSAdapter extends ArrayAdapter<JSONObject> {// 1강씩 보여줄
																// 어댑터
		private ArrayList<JSONObject> datalist;
		private static final int STATUS_NOTHING = 0;
		private static final int STATUS_DOWNLOADING = 1;
		private static final int STATUS_DONE = 2;
		/**
		 * Holds one state per row, indexed like datalist; getView rewrites a row's entry every
		 * time that row is bound.
		 */
		public ArrayList<Integer> downloadStatus = new ArrayList<Integer>();

		public RSSAdapter(Context context, int LayoutResourceID, ArrayList<JSONObject> objects) {
			super(context, LayoutResourceID, objects);
			datalist = objects;
			//다운로드 받은상태값 초기화
			for(int i = 0 ; i < datalist.size() ; i++)
				downloadStatus.add(Integer.valueOf(STATUS_NOTHING));
		}
		
		private class ViewHolder {
			TextView v_no;
			TextView v_subject;
			TextView vod_time1;
			TextView tvProgress;
			ProgressBar pbDownload;
			ImageButton ibDownload;
			ImageButton ibPlay;
			ImageButton ibRhythm;
			ImageButton ibAudio;
			View lyAudio;
			View lyRhythm;
		}
		
		/**
		 * position is 0-based, and an index outside the list throws an exception that this method
		 * does not catch.
		 */
		public void runProgress(int position, String progress, String capacity){
			try {
				datalist.get(position).put("currentProgress", progress);
				datalist.get(position).put("currentCapacity", capacity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 해당 위치의 VOD 주소를 알려준다.
		 */
		public String getVod(int p){
			// Returns null when the row lacks vod1, after printing the JSONException.
			JSONObject data = datalist.get(p);
			if (data != null){
				try {
					return data.getString("vod1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final JSONObject data;
			
			final View v;
			// Inflates a new view and holder only when no recycled view is given; otherwise it
			// reuses the stored holder, so every listener below is set again on each bind.
			if (convertView == null) {
				v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.list_2_item, null);

				holder = new ViewHolder();
				holder.v_no = (TextView) v.findViewById(R.id.tvClassNum);
				holder.v_subject = (TextView) v.findViewById(R.id.tvTitle);
				holder.vod_time1 = (TextView) v.findViewById(R.id.tvTime);
				holder.tvProgress = (TextView) v.findViewById(R.id.tvProgress);
				holder.pbDownload = (ProgressBar) v.findViewById(R.id.pbDownload);
				holder.ibDownload = (ImageButton) v.findViewById(R.id.ibDownload);
				holder.ibPlay = (ImageButton) v.findViewById(R.id.ibPlay);
				holder.lyAudio = v.findViewById(R.id.layout_audio_buttons);
				holder.lyRhythm = v.findViewById(R.id.layout_rhythm_buttons);
				holder.ibRhythm = (ImageButton) v.findViewById(R.id.ibRhythm);
				holder.ibAudio = (ImageButton) v.findViewById(R.id.ibAudio);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			data = datalist.get(position);
			
			// A missing key makes the try jump to the end, so the rest of the binding is skipped
			// and a recycled view keeps its old values.
			if (data != null) {
				try {
					holder.v_no.setText(data.getString("v_no") + "강");
					holder.v_subject.setText(data.getString("v_subject"));
					holder.vod_time1.setVisibility(View.VISIBLE);
					holder.lyAudio.setVisibility(View.VISIBLE);
					
					// Rows whose subject contains the rhythm marker show the rhythm buttons, and
					// if such a row also has an empty vod1 its audio buttons and time are hidden.
					if (data.getString("v_subject").contains("리듬 중국어")){
						holder.lyRhythm.setVisibility(View.VISIBLE);
						if (data.getString("vod1").length() == 0){//intro
							holder.lyAudio.setVisibility(View.GONE);
							holder.vod_time1.setVisibility(View.GONE);
						}
					}else{
						holder.lyRhythm.setVisibility(View.GONE);
					}
					
					if(TextUtils.isEmpty(data.getString("vod_time1")))
						holder.vod_time1.setText("-");
					else{
						holder.vod_time1.setText(data.getString("vod_time1") + "분");
					}
					
					// The row buttons are made non-focusable so they do not take focus away from
					// the list row itself.
					holder.ibDownload.setFocusable(false);
					holder.ibPlay.setFocusable(false);
					
					holder.pbDownload.setProgress(Integer.valueOf(data.getString("currentProgress")));
					holder.tvProgress.setText(data.getString("currentCapacity"));
					
					String sFileName = "";
					// The local file name is the last URL segment plus ".MS4", e.g.
					// ".../lec/01.mp4" becomes "01.mp4.MS4".
					if(!TextUtils.isEmpty(data.getString("vod1")))
						sFileName = data.getString("vod1").substring(data.getString("vod1").lastIndexOf("/")+1) + ".MS4";
					
					// No file means STATUS_NOTHING; a file with down_flag 0 means
					// STATUS_DOWNLOADING; a file with any other flag means STATUS_DONE.
					final File new_vod = new File(MoonCore.sVodStorage + sFileName);
					if(new_vod.exists() == false){
						downloadStatus.set(position, Integer.valueOf(STATUS_NOTHING));
					}else{
						Cursor cs;
						SQLiteDatabase db = (new MoonDatabaseHelper(getApplicationContext())).getReadableDatabase();
						cs = db.rawQuery("SELECT down_flag FROM vod " + 
								"WHERE user_id=? " + 
								"AND file_name=?", new String[]{String.valueOf(UserInformation.getUserID()), sFileName});
						if (cs.moveToFirst()){
							if (cs.getInt(0) == 0)
								downloadStatus.set(position, Integer.valueOf(STATUS_DOWNLOADING));
							else
								downloadStatus.set(position, Integer.valueOf(STATUS_DONE));
						}else{//DB에 해당 정보가 기록되어있지 않다면 파일이 존재하더라도 삭제한다.
							// A file with no matching row for this user is deleted and the row is
							// treated as not downloaded.
							new_vod.delete();
							downloadStatus.set(position, Integer.valueOf(STATUS_NOTHING));
						}
						db.close();
						cs.close();
					}
					
					// STATUS_DOWNLOADING is the only state that shows the progress bar and
					// capacity text; each state also has its own download icon.
					switch(downloadStatus.get(position).intValue()){
					case STATUS_NOTHING:
						holder.tvProgress.setVisibility(View.INVISIBLE);
						holder.pbDownload.setVisibility(View.INVISIBLE);
						holder.ibDownload.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_download));
						break;
					case STATUS_DOWNLOADING:
						holder.tvProgress.setVisibility(View.VISIBLE);
						holder.pbDownload.setVisibility(View.VISIBLE);
						holder.ibDownload.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_conver_01));
						break;
					default:
						holder.tvProgress.setVisibility(View.INVISIBLE);
						holder.pbDownload.setVisibility(View.INVISIBLE);
						holder.ibDownload.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_conver_close));
						break;
					}
					
					// ibDownload ClickListener
					final String fileNameCopy = sFileName;
					(holder.ibDownload).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								if (!UserInformation.isLogin()){
									Toast.makeText(getApplicationContext(),getString(R.string.msg_required_login),Toast.LENGTH_SHORT ).show();
									return;
								}
								
								if(!TextUtils.isEmpty(data.optString("open"))){
									alertOpenDate(data.optString("open"));
									return;
								}
								
								// Reads the position tag set on the button after this listener is
								// attached, so a recycled view carries its current position at
								// click time.
								Integer realPosition = (Integer)v.getTag();
								// Downloading is allowed only when vod_ready is non-zero and the
								// URL is non-empty and starts with "http"; otherwise the
								// not-yet-open toast is shown.
								if(data.getInt("vod_ready") != 0
										&& !TextUtils.isEmpty(getVod(realPosition))
										&& getVod(position).startsWith("http")){
									final Intent i = new Intent("android.intent.action.downloadservice");
									if (downloadStatus.get(realPosition.intValue()).intValue() == STATUS_NOTHING){//다운받지 않은 오디오
										// Blocks the download when the connectivity status is 1
										// and data use is turned off in preferences.
										if(KPsUtils.getConnectivityStatus(getApplicationContext()) == 1 && pref.get("isUseData", true)==false){
											Toast.makeText(getApplicationContext(),"3G/LTE 사용이 비활성화 되어 있습니다.\n환경설정을 확인하여 주시기 바랍니다.",Toast.LENGTH_SHORT ).show();
										}else{
											(new AltDownloadFileThread(MoonCore.getLecImageURL(),
											MoonCore.sImageStorage,
											MoonCore.getLecNo() + MoonCore.getLecImageURL().substring(MoonCore.getLecImageURL().lastIndexOf('.')))).start();
											// Inserts the row with down_flag 0, which getView
											// reads as downloading; apostrophes in the titles are
											// replaced with backticks before storing.
											SQLiteDatabase db = (new MoonDatabaseHelper(
										 												getApplicationContext()))
										 												.getWritableDatabase();
											db.execSQL("INSERT INTO vod VALUES (null,?,?,?,?,?,?,?,?,?,?,0);", new Object[]{
																	String.valueOf(UserInformation.getUserID()),
																	String.valueOf(MoonCore.getCate()),
																	MoonCore.getCateTitle().replace("'", "`"),
																	String.valueOf(MoonCore.getLecNo()),
																	MoonCore.getLecTitle().replace("'", "`"),
																	Integer.parseInt(data.getString("period")),
																	data.getString("v_no"),
																	data.getString("v_subject").replace("'", "`"),
																	data.getString("vod_time1"),
																	fileNameCopy});
											db.close();
											
											KPsUtils.checkAndCreateDirectory(MoonCore.sVodStorage);
											// The empty file makes exists() true, so together with
											// the new row getView shows the row as downloading
											// straight away.
											new_vod.createNewFile();
											// false asks the service to download this row; the
											// delete branch sends true with the same extras.
											i.putExtra("isDownloadingOrDone", false);
											i.putExtra("extraData", data.toString());
											i.putExtra("lecNo", MoonCore.getLecNo());
											startService(i);
											// Rebinds the list so this row switches to the
											// downloading icon and progress bar.
											myAdapter.notifyDataSetChanged();
										}
									}else{//다운받은 오디오에 대한 삭제
										(new AlertDialog.Builder(MyClassList2Activity.this))
																			.setMessage("다운받은 강의를 삭제하시겠습니까?")
																			.setPositiveButton("확인", 
																					new DialogInterface.OnClickListener(){
																						@Override
																						public void onClick(DialogInterface dialog, int which){
																							// Removes only the database row; if the file still
																							// exists at the next getView, the missing row makes
																							// getView delete it.
																							SQLiteDatabase db = 
											    																	(new MoonDatabaseHelper(
																																getApplicationContext()))
																																.getWritableDatabase();
																							db.execSQL("DELETE FROM vod " + 
  												 															"WHERE user_id=? " + 
																												"AND file_name=?;",
																												new Object[]{String.valueOf(UserInformation.getUserID()), fileNameCopy});
																							db.close();
																							i.putExtra("isDownloadingOrDone", true);
																							i.putExtra("extraData", data.toString());
																							i.putExtra("lecNo", MoonCore.getLecNo());
																							startService(i);
																							dialog.cancel();
																						}
																					})
																			.setNegativeButton("취소", null)
								       													.show();
									}
								}else{
									// Also reached when vod_ready is 0 or the URL does not start
									// with "http".
									Toast.makeText(getApplicationContext(),getString(R.string.msg_yet_open_lecture),Toast.LENGTH_SHORT ).show();
								}
							}catch(JSONException ex){
								ex.printStackTrace();
							}catch(NumberFormatException ex){
								ex.printStackTrace();
							}catch(SQLException ex){
								ex.printStackTrace();
							}catch(IOException ex){
								ex.printStackTrace();
							}
						}// onClick
					});

					(holder.ibDownload).setTag(Integer.valueOf(position));
					holder.ibPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(!TextUtils.isEmpty(data.optString("open"))){
									alertOpenDate(data.optString("open"));
									return;
								}
					
								if (data.getInt("vod_ready") != 0
										&& !TextUtils.isEmpty(getVod(position))
										&& getVod(position).startsWith("http")){
									// CDN VOD List API에 의존적인 변수 sVodPath
									if(downloadStatus.get(position).intValue() == STATUS_DONE){
										//다운로드된 파일을 재생
										sVodPath = new_vod.getPath();
										selectedData = null;
									}else{
										sVodPath = data.getString("vod1");
										selectedData = data;
									}
									// When not logged in, playback starts at once with no device
									// check and no identifiers.
									if (!UserInformation.isLogin()){
										PlayerUtil.play(MyClassList2Activity.this, sVodPath, null, null, null, null);
									}else{
										(new HttpThread(mHandler, "http://lecture-app.example/app_alt/i_number_check.php?mooID=" 
																+ UserInformation.getUserID(), 1315040)).start();
									}
								}else{//준비가 되지 않음
									Toast.makeText(getApplicationContext(),getString(R.string.msg_yet_open_lecture),Toast.LENGTH_SHORT ).show();
								}
							}catch(JSONException ex){
								ex.printStackTrace();
							}
						}// onClick
					});
					//리듬 중국어-리듬 재생(원어민)
					(holder.ibRhythm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(!TextUtils.isEmpty(data.optString("open"))){
									alertOpenDate(data.optString("open"));
									return;
								}
					
								// CDN VOD List API에 의존적인 변수 sVodPath
								sVodPath = data.getString("sound_url_1");
								selectedData = data;
								
								if (!UserInformation.isLogin()){
									PlayerUtil.play(MyClassList2Activity.this, sVodPath, null, null, null, null);
								}else{
									(new HttpThread(mHandler, "http://lecture-app.example/app_alt/i_number_check.php?mooID=" 
															+ UserInformation.getUserID(), 1315040)).start();
								}
							}catch(JSONException ex){
								ex.printStackTrace();
							}
						}
					});
					//리듬 중국어-리듬 재생(한국어)
					(holder.ibAudio).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(!TextUtils.isEmpty(data.optString("open"))){
									alertOpenDate(data.optString("open"));
									return;
								}
					
								// CDN VOD List API에 의존적인 변수 sVodPath
								sVodPath = data.getString("sound_url_2");
								selectedData = data;
								if (!UserInformation.isLogin()){
									PlayerUtil.play(MyClassList2Activity.this, sVodPath, null, null, null, null);
								}else{
									(new HttpThread(mHandler, "http://lecture-app.example/app_alt/i_number_check.php?mooID=" 
															+ UserInformation.getUserID(), 1315040)).start();
								}
							}catch(JSONException ex){
								ex.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return v;
		}

	}// RSSAdapter
	
}// Activity
