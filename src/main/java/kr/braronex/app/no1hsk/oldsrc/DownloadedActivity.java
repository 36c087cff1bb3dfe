/*
 * Shows the logged-in user's download box as category buttons, each with a badge counting
 * downloaded lectures. Each onResume rebuilds hmBadge from the local vod table and toggles the
 * nine badges and the empty-state layout. myClickHandler then reads hmBadge to decide whether a
 * category can be opened. For a category it can open, it stores the category code and title in
 * MoonCore's static state before starting DownloadedList1Activity. The back key asks for
 * confirmation before closing this and the other tracked activities.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import kr.braronex.app.no1hsk.PopupActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.widget.XImageButton;

public class DownloadedActivity extends BaseActivity {
	/**
	 * Maps a category code such as "001" to the number of distinct downloaded lectures in it. It
	 * is filled only in the logged-in branch of onResume, and myClickHandler reads it.
	 */
	HashMap<String, Integer> hmBadge;
	XImageButton ibmyLec01, ibmyLec02, ibmyLec03, ibmyLec04, ibmyLec05, ibmyLec06, ibmyLec07, ibmyLec08, ibmyLec09;
	TextView tvMyLecBadge01, tvMyLecBadge02, tvMyLecBadge03, tvMyLecBadge04, tvMyLecBadge05, tvMyLecBadge06, tvMyLecBadge07, tvMyLecBadge08, tvMyLecBadge09;
	TextView tvUserName;
	ScrollView svCenter;
	RelativeLayout rlNoDownloadedLecture, rlProgress;
	/**
	 * Sum of all category counts; it is reset before each rebuild so that repeated resumes do not
	 * accumulate.
	 */
	int nDownloadedSum = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloaded);
		finishActivities();
		actList.add(this);
		ImageButton ibBottom03 = (ImageButton)findViewById(R.id.ibBottom03);
		// Marks the third bottom tab as the current page; myClickHandler has no case for it.
		ibBottom03.setImageResource(R.drawable.btn_bottom03_up);
		
		tvUserName = (TextView)findViewById(R.id.tvUserName1);
		ibmyLec01 = (XImageButton)findViewById(R.id.ibmyLec01);
		ibmyLec02 = (XImageButton)findViewById(R.id.ibmyLec02);
		ibmyLec03 = (XImageButton)findViewById(R.id.ibmyLec03);
		ibmyLec04 = (XImageButton)findViewById(R.id.ibmyLec04);
		ibmyLec05 = (XImageButton)findViewById(R.id.ibmyLec05);
		ibmyLec06 = (XImageButton)findViewById(R.id.ibmyLec06);
		ibmyLec07 = (XImageButton)findViewById(R.id.ibmyLec07);
		ibmyLec08 = (XImageButton)findViewById(R.id.ibmyLec08);
		ibmyLec09 = (XImageButton)findViewById(R.id.ibmyLec09);
		tvMyLecBadge01 = (TextView)findViewById(R.id.tvMyLecBadge01);
		tvMyLecBadge02 = (TextView)findViewById(R.id.tvMyLecBadge02);
		tvMyLecBadge03 = (TextView)findViewById(R.id.tvMyLecBadge03);
		tvMyLecBadge04 = (TextView)findViewById(R.id.tvMyLecBadge04);
		tvMyLecBadge05 = (TextView)findViewById(R.id.tvMyLecBadge05);
		tvMyLecBadge06 = (TextView)findViewById(R.id.tvMyLecBadge06);
		tvMyLecBadge07 = (TextView)findViewById(R.id.tvMyLecBadge07);
		tvMyLecBadge08 = (TextView)findViewById(R.id.tvMyLecBadge08);
		tvMyLecBadge09 = (TextView)findViewById(R.id.tvMyLecBadge09);
		svCenter = (ScrollView)findViewById(R.id.svCenter);
		rlNoDownloadedLecture = (RelativeLayout)findViewById(R.id.rlNoDownloadedLecture);
		rlProgress = (RelativeLayout)findViewById(R.id.rlProgress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!UserInformation.isLogin()) {
			// When the user is not logged in, the login screen opens with RECENT_PAGE_NUM 3, and
			// the badges and hmBadge keep their previous state.
			startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("RECENT_PAGE_NUM", 3));
		} else {
			tvUserName.setText(Html.fromHtml("<b>"+pref.getUserName() + "</b> " + "회원님의 다운로드함 입니다."));
			SQLiteDatabase db = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
			// Duplicate rows for one lecture count once per category. For example, rows (001, lec
			// 5), (001, lec 5), (001, lec 8) and (003, lec 2) give {"001": 2, "003": 1} and a sum
			// of 3.
			Cursor cursor = db.rawQuery("SELECT cate, COUNT(DISTINCT lec_no) FROM vod WHERE user_id=? AND down_flag=1 GROUP BY cate",
					new String[] { String.valueOf(UserInformation.getUserID()) });
			hmBadge = new HashMap<String, Integer>();
			nDownloadedSum = 0;
			while(cursor.moveToNext()){
				hmBadge.put(cursor.getString(0), cursor.getInt(1));
				nDownloadedSum += cursor.getInt(1);
			}
			cursor.close();
			// The database is opened on every resume and closed here, after the cursor, once the
			// counts are copied out.
			db.close();
			// "000" rows count toward the sum but have no badge. So a user with only free
			// downloads sees the scroll view with every badge hidden.
			if(nDownloadedSum>0){
				svCenter.setVisibility(View.VISIBLE);
				rlNoDownloadedLecture.setVisibility(View.GONE);
				// Each badge from 01 to 09 is shown only when its category code is present; an
				// absent code hides it rather than showing 0.
				if(hmBadge.containsKey("001")) {
					tvMyLecBadge01.setText(String.valueOf(hmBadge.get("001")));
					tvMyLecBadge01.setVisibility(View.VISIBLE);
				} else tvMyLecBadge01.setVisibility(View.GONE);
				if(hmBadge.containsKey("002")) {
					tvMyLecBadge02.setText(String.valueOf(hmBadge.get("002")));
					tvMyLecBadge02.setVisibility(View.VISIBLE);
				} else tvMyLecBadge02.setVisibility(View.GONE);
				if(hmBadge.containsKey("003")) {
					tvMyLecBadge03.setText(String.valueOf(hmBadge.get("003")));
					tvMyLecBadge03.setVisibility(View.VISIBLE);
				} else tvMyLecBadge03.setVisibility(View.GONE);
				if(hmBadge.containsKey("004")) {
					tvMyLecBadge04.setText(String.valueOf(hmBadge.get("004")));
					tvMyLecBadge04.setVisibility(View.VISIBLE);
				} else tvMyLecBadge04.setVisibility(View.GONE);
				if(hmBadge.containsKey("005")) {
					tvMyLecBadge05.setText(String.valueOf(hmBadge.get("005")));
					tvMyLecBadge05.setVisibility(View.VISIBLE);
				} else tvMyLecBadge05.setVisibility(View.GONE);
				if(hmBadge.containsKey("006")) {
					tvMyLecBadge06.setText(String.valueOf(hmBadge.get("006")));
					tvMyLecBadge06.setVisibility(View.VISIBLE);
				} else tvMyLecBadge06.setVisibility(View.GONE);
				if(hmBadge.containsKey("007")) {
					tvMyLecBadge07.setText(String.valueOf(hmBadge.get("007")));
					tvMyLecBadge07.setVisibility(View.VISIBLE);
				} else tvMyLecBadge07.setVisibility(View.GONE);
				if(hmBadge.containsKey("008")) {
					tvMyLecBadge08.setText(String.valueOf(hmBadge.get("008")));
					tvMyLecBadge08.setVisibility(View.VISIBLE);
				} else tvMyLecBadge08.setVisibility(View.GONE);
				if(hmBadge.containsKey("009")) {
					tvMyLecBadge09.setText(String.valueOf(hmBadge.get("009")));
					tvMyLecBadge09.setVisibility(View.VISIBLE);
				} else tvMyLecBadge09.setVisibility(View.GONE);
			} else {
				svCenter.setVisibility(View.GONE);
				rlNoDownloadedLecture.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void myClickHandler(View v){
		// The intent is built up front but is started only by the category cases, after MoonCore's
		// category is set.
		Intent list1Intent = new Intent(getApplicationContext(),DownloadedList1Activity.class);
		switch(v.getId()){
		case R.id.ibmyLec01:
			// setCate and setCateTitle must run before startActivity so that the opened screen is
			// given this category. Categories without downloads show a toast instead.
			if(hmBadge.containsKey("001")) { MoonCore.setCate("001"); MoonCore.setCateTitle("HSK 강좌"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec02:
			if(hmBadge.containsKey("002")) { MoonCore.setCate("002"); MoonCore.setCateTitle("중국어 회화"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec03:
			if(hmBadge.containsKey("003")) { MoonCore.setCate("003"); MoonCore.setCateTitle("어법/단어"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec04:
			if(hmBadge.containsKey("004")) { MoonCore.setCate("004"); MoonCore.setCateTitle("작문 구술"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec05:
			if(hmBadge.containsKey("005")) { MoonCore.setCate("005"); MoonCore.setCateTitle("중국 문화"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec06:
			if(hmBadge.containsKey("006")) { MoonCore.setCate("006"); MoonCore.setCateTitle("한자"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec07:
			if(hmBadge.containsKey("007")) { MoonCore.setCate("007"); MoonCore.setCateTitle("특별 강의"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec08:
			if(hmBadge.containsKey("008")) { MoonCore.setCate("008"); MoonCore.setCateTitle("동요/동화"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLecFree:
			// The free-lecture button uses code "000", which has a count in hmBadge but no badge
			// view.
			if(hmBadge.containsKey("000")) { MoonCore.setCate("000"); MoonCore.setCateTitle("무료 강좌"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibmyLec09:
			if(hmBadge.containsKey("009")) { MoonCore.setCate("009"); MoonCore.setCateTitle("리듬"); startActivity(list1Intent); }
			else { Toast.makeText(getApplicationContext(),"강의가 없습니다." , Toast.LENGTH_SHORT).show(); }
			break;
		case R.id.ibBottom02:
			startActivity(new Intent(getApplicationContext(), MyClassActivity.class));
			break;
		// ibBottom03 : 현재 페이지
		case R.id.ibBottom04:
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			break;
		// Any other view id is ignored.
		default:
		}
	}
	
	// 네비게이션 백키 처리
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key is consumed, and true is returned so the activity is not finished directly;
		// closing happens only through the dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			new AlertDialog.Builder(DownloadedActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle("예시 어학원").setMessage("종료하시겠습니까?")              
			.setPositiveButton("확인",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton){
					// The dialog finishes this activity first and then the others tracked by
					// BaseActivity. PopupActivity is started afterwards only when the end-ad
					// preference is set. "취소" passes a null listener, so it only dismisses the
					// dialog.
					finish(); // 액티비티 종료
					finishActivities();
					if(pref.getIsEndAd()) {
						startActivity(new Intent(getApplicationContext(), PopupActivity.class));
					}
				}
			}).setNegativeButton("취소",null).show();
			return true;
		}
		// Keys other than back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
