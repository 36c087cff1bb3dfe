/*
 * Shows the current user's downloaded lectures in the category held by MoonCore, one row per
 * lecture, reloading them from the local vod table on every resume. A tap stores the chosen
 * lecture in MoonCore and then opens DownloadedList2Activity, with a gate on that step. Category
 * "000" opens it directly. Online, a server order check runs first. Offline, a grace window
 * applies, whose deadline is stored in pref under "disconnectingTime". orderCheckHandler receives
 * the check's answer. If the server's period differs from the stored one, it updates the rows and
 * re-encrypts each file with device identifiers from setDeviceData. If the order is refused, it
 * offers to delete the lecture's files and rows.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.widget.Toast;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.network.HttpThread;

public class DownloadedList1Activity extends BaseActivity implements AdapterView.OnItemClickListener {
  ListView lvList;
  RSSAdapter myAdapter;
  TextView tvNotice;
  RelativeLayout rlProgress;
  
  /**
   * Device identifiers are null until setDeviceData runs just before re-encryption; the MAC is
   * kept with its colons stripped.
   */
  String mImei = null;
  String mMacAddress = null;
  /**
   * Bit flags built by setDeviceData: 1 as the base, 8 when an IMEI was read, 0x10 when a MAC was
   * read.
   */
  int mHint = 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_1);

    // Registers this screen in the actList inherited from BaseActivity.
    actList.add(this);
    
    lvList = (ListView) findViewById(R.id.lvList);
    tvNotice = (TextView) findViewById(R.id.tvNotice);
    rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);

    lvList.setOnItemClickListener(this);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    ImageButton ibBottom03 = (ImageButton) findViewById(R.id.ibBottom03);
    ibBottom03.setImageResource(R.drawable.btn_bottom03_up);    
    tvNotice.setText(MoonCore.getCateTitle());
    
    // The spinner stays up until receiveInfoAtDB hides it after binding the adapter.
    rlProgress.setVisibility(View.VISIBLE);
    
    // Reloading on every resume means rows deleted on the next screen or in the refusal dialog
    // disappear when the user comes back.
    receiveInfoAtDB();
  }
  
  private void receiveInfoAtDB() {
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    SQLiteDatabase rdb = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
    // DISTINCT yields one row per lecture even though the vod table holds one row per downloaded
    // file. Only rows with down_flag 1 for the current user and category are listed.
    Cursor cursor = rdb.rawQuery("SELECT DISTINCT lec_no, lec_title" +
                   " FROM vod WHERE user_id=? AND cate=? AND down_flag=" + 1,
                   new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getCate()) });
    
    while(cursor.moveToNext()) {
      HashMap<String, String> item = new HashMap<String, String>();
      item.put("lec_no", cursor.getString(0));
      item.put("lec_title", cursor.getString(1));
      
      list.add(item);
    }
    cursor.close(); 
    rdb.close();
    
    // With nothing downloaded in this category, control passes to DownloadedActivity and this
    // screen finishes.
    if (list.size() <= 0) {
      Intent intent = new Intent(this, DownloadedActivity.class);
      startActivity(intent);
      
      finish();
    }
    
    myAdapter = new RSSAdapter(getApplicationContext(), R.layout.list_1_item, list);
    lvList.setAdapter(myAdapter);
    
    rlProgress.setVisibility(View.GONE);
  }
  
  /**
   * The adapter keeps its own reference to the list so that getNO and getLecTitle index the same
   * rows the ListView shows.
   */
  public class RSSAdapter extends ArrayAdapter<HashMap<String, String>> {
    private ArrayList<HashMap<String, String>> datalist;

    public RSSAdapter(Context context, int LayoutResourceID, ArrayList<HashMap<String, String>> list) {
      super(context, LayoutResourceID, list);

      datalist = list;
    }

    /**
     * Returns null when the entry at that position is null; an out-of-range position throws from
     * ArrayList.get.
     */
    public String getNO(int position) {
      return datalist.get(position) != null ? datalist.get(position).get("lec_no") : null;
    }
    
    public String getLecTitle(int position) {
      return datalist.get(position) != null ? datalist.get(position).get("lec_title") : null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_1_item, null);
      }
      
      HashMap<String, String> data = datalist.get(position);
      if (data != null) {
        TextView lec_subject = (TextView) v.findViewById(R.id.tvTitle);
        ImageView view = (ImageView) v.findViewById(R.id.ivListItem);
        
        lec_subject.setText(data.get("lec_title"));
      }
 
      MLOG.i("break", "");
      
      return v;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Stored before branching because DownloadedList2Activity and orderCheckHandler both read the
    // lecture from MoonCore rather than from the intent.
    MoonCore.setLecTitle( myAdapter.getLecTitle(position) );
    MoonCore.setLecNo( myAdapter.getNO(position) );
    
    // Category "000" skips both the server check and the offline grace window.
    if ( MoonCore.getCate().equals("000") ) {
      Intent intent = new Intent(getApplicationContext(), DownloadedList2Activity.class);
      startActivity(intent);
    }
    else {
      // Online: the grace marker is reset to "CONNECT", so the next offline tap starts a fresh
      // window. The order check then runs on HttpThread, and its reply arrives in
      // orderCheckHandler.
      if ( KPsUtils.getConnectivityStatus(this) != 0 ) {
        pref.put("disconnectingTime", "CONNECT");
        HttpThread ht = new HttpThread( orderCheckHandler, "http://service.example/app_alt/i_myorder_check.php?mooID=" + UserInformation.getUserID() + "&idx=" + MoonCore.getLecNo(), 1315030 );
        ht.start();
      }
      else {
        // The first offline tap after being online stores a deadline three days ahead and still
        // lets the user in.
        if ( pref.get("disconnectingTime", "CONNECT").equals("CONNECT") ) {
          Calendar calendar = Calendar.getInstance();
          // For example, a tap at 24/05/10 09:15:00 stores "24/05/13 09:15:00", in the two-digit
          // year format below.
          calendar.add( Calendar.DAY_OF_MONTH, 3);
          Date expireDate = new Date( calendar.getTimeInMillis() );
          MLOG.i("date",expireDate.toString());
          
          SimpleDateFormat dfm = new SimpleDateFormat( "yy/MM/dd HH:mm:ss" );
          pref.put("disconnectingTime", dfm.format(expireDate));
          MLOG.i("date",pref.get("disconnectingTime", ""));
          
          Toast.makeText( getApplicationContext(), "네트워크에 연결이 되어있지 않습니다.\n지금부터 72시간동안 다운로드함 이용이 가능합니다.", Toast.LENGTH_LONG ).show();          
        }
        else {
          // Later offline taps parse the stored deadline back with the same pattern and compare it
          // to now.
          Date currentDate = new Date( System.currentTimeMillis() );
          SimpleDateFormat dfm = new SimpleDateFormat( "yy/MM/dd HH:mm:ss" );
          Date ed = null;
          try {
            ed = dfm.parse( pref.get("disconnectingTime", "") );
          } catch (ParseException e) {
            e.printStackTrace();
          }
          MLOG.i("currentDate",currentDate.toString());
          MLOG.i("ed",ed.toString());
          
          // Past the deadline, a toast is shown and the method returns before starting the next
          // screen.
          if ( currentDate.after(ed) ) {
            Toast.makeText( getApplicationContext(), "네트워크에 연결되지 않은 상태로 72시간동안 다운로드함 입장이 없었습니다.\n네트워크에 연결해주세요.", Toast.LENGTH_LONG ).show();
            return;
          }
        }
        // Reached on the first offline tap, or while the grace window is still open.
        Intent intent = new Intent(getApplicationContext(), DownloadedList2Activity.class);
        startActivity(intent);
      }
    }
  }
  
  /**
   * Handles the order-check reply, whose text is read from msg.obj. An accepted reply leads to
   * DownloadedList2Activity, and a refused one to a delete prompt.
   */
  final Handler orderCheckHandler = new Handler() {
    final String TAG = "orderCheckHandler";
    
    @Override
    public void handleMessage(Message msg) {
      String rmsg = msg.obj.toString();
      // An accepted reply starts with "YES" and ends with "#1"; anything else is treated as
      // refused.
      if ( rmsg.startsWith("YES") && rmsg.endsWith("#1") ) {
        // The period sits between the first and last '#'. For "YES#30#1", indexOf gives 3 and
        // lastIndexOf gives 6, so substring(4, 6) is "30".
        int period = Integer.parseInt( rmsg.substring(rmsg.indexOf('#')+1, rmsg.lastIndexOf('#')) );
        MLOG.i(TAG,"correct order. period=" + period );
        
        SQLiteDatabase rdb = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
        Cursor cs = rdb.rawQuery("SELECT period, file_name FROM vod WHERE user_id=? AND lec_no=? AND down_flag=1;",
            new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getLecNo()) });
        cs.moveToFirst();
        // Rows are updated and files re-encrypted only when the first stored row's period differs
        // from the server's.
        if ( cs.getInt(0) != period ) {
          MLOG.i(TAG,"cs.period = " + cs.getInt(0) + ", period = " + period );
          
          SQLiteDatabase wdb = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
          // This update matches on lec_no alone, so it changes every row of that lecture whatever
          // its user_id.
          wdb.execSQL("UPDATE vod SET period=? WHERE lec_no=?;",
              new Object[] { String.valueOf(period), String.valueOf(MoonCore.getLecNo()) });
          wdb.close();

          // Must run before the loop, which passes mImei and mMacAddress to the re-encryption
          // call.
          setDeviceData();
          
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(System.currentTimeMillis());
          // HOUR is the 12-hour field, so the AM/PM half and the seconds stay. For example,
          // 15:42:30 becomes 12:00:30.
          calendar.set(Calendar.HOUR, 0); 
          calendar.set(Calendar.MINUTE, 0);
          // Milliseconds are converted to whole seconds and narrowed to int.
          int nTime = (int) (calendar.getTimeInMillis() / 1000);   
          
          // A do-while is used because moveToFirst already placed the cursor on the first file.
          // Each downloaded file of the lecture is re-encrypted once.
          do {
            MLOG.i(TAG, cs.getInt(0) + "   " + MoonCore.sVodStorage + cs.getString(1));
            int nRtn = TMS4Encrypt.TMS4EPolicyRecrypt( MoonCore.sVodStorage + cs.getString(1), mImei, mMacAddress,
                period+1, false, 0, false, 258, nTime );
            MLOG.i("Dalvilia", "Policy Recrypt Return : " + nRtn );
            // A nonzero result is only logged, and the loop goes on to the remaining files.
            if ( nRtn != 0 ) {
              MLOG.e(TAG,"TMS4EMakeFooter error code : " + nRtn );
            }            
          }
          while ( cs.moveToNext() );
        }
        cs.close();
        rdb.close();
               
        // The next screen opens on every accepted reply, whether or not the period changed.
        Intent intent = new Intent(getApplicationContext(), DownloadedList2Activity.class);
        startActivity(intent); 
      }
      else {
        MLOG.i(TAG,"incorrect order!");
        AlertDialog.Builder alert = new AlertDialog.Builder(DownloadedList1Activity.this);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // Confirming deletes the lecture's files from MoonCore.sVodStorage and its downloaded
        // rows; cancelling leaves everything as it is.
        alert.setMessage("일시정지/기간종료/수강취소한 강좌입니다.\n확인버튼을 누르면 삭제됩니다.")
        .setPositiveButton("확인", new DialogInterface.OnClickListener(){
           @Override
           public void onClick(DialogInterface dialog, int which){
             rlProgress.setVisibility(View.VISIBLE);
             
             SQLiteDatabase db = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT file_name FROM vod WHERE user_id=? AND lec_no=? AND down_flag=" + 1 + ";",
                 new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getLecNo()) });
       
             // Files are deleted first because their names come from the rows removed just after.
             while(cursor.moveToNext()){
               File new_vod = new File( MoonCore.sVodStorage + cursor.getString(0) );
               new_vod.delete(); 
             }
             
             cursor.close();        
             db.execSQL("DELETE FROM vod WHERE user_id=? AND lec_no=? AND down_flag=" + 1 + ";",
                 new Object[] { String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getLecNo()) });
             db.close();    
             
             // Reloading the list also redirects to DownloadedActivity when this was the
             // category's last lecture.
             receiveInfoAtDB();
         }})
        .setNegativeButton("취소", null)
        .show();
        
      }
    }
  };
  
  /**
   * Bottom-bar buttons dispatch on the view id; any other id does nothing.
   */
  public void myClickHandler(View v) {
    switch (v.getId()) {
      case R.id.ibBottom02: {
        Intent intent = new Intent(getApplicationContext(), MyClassActivity.class);
        startActivity(intent);
      } break;
      case R.id.ibBottom03: {
        Intent intent = new Intent(getApplicationContext(), DownloadedActivity.class);
        startActivity(intent);
      } break;
      case R.id.ibBottom04: {
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
      } break;
    }
  }
  
  /**
   * Reads the IMEI and the Wi-Fi MAC for re-encryption and records which ones were found in mHint.
   */
  private void setDeviceData() {
    TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    mImei = tel.getDeviceId();

    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
    // APs info
    WifiInfo info = wifi.getConnectionInfo();
    mMacAddress = info.getMacAddress();

    // When neither identifier is available, it returns early and leaves mHint unchanged.
    if ( mImei == null && mMacAddress == null ) {
      MLOG.e("Downlist-1-Activity", "imei && mac is null" );
      return;
    }
    // With both identifiers found, mHint becomes 1 | 8 | 0x10 = 25.
    mHint = 1; // 기본 플래그
    if ( mImei != null ) mHint |= 8;
    if ( mMacAddress != null ) {
      mHint |= 0x10;  // WiFi Mac Address
      mMacAddress = mMacAddress.replaceAll( ":", "");
    }
  }

}
