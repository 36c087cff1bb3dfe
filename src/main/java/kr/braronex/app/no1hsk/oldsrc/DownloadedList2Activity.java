/*
 * Lists the downloaded episodes of the lecture held in MoonCore for the current user, reloading
 * them from the vod table on each resume. Each row has a delete button and a play button. Delete
 * removes the database row, the file and the list entry after a confirmation, and leaves for
 * DownloadedActivity when the list empties. Offline, play starts PlayerUtil directly. Online, play
 * first asks the server which device owns the account, and mHandler plays the path stored in
 * sVodPath only if that device matches this one.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.network.HttpThread;
import kr.braronex.app.no1hsk.player.PlayerUtil;

public class DownloadedList2Activity extends BaseActivity {
  Context mContext;
  ListView lvList;
  ImageButton ibBottom02;
  ImageButton ibBottom03;
  TextView tvNotice;
  RelativeLayout rlProgress;
  
  /**
   * Static and replaced on every receiveInfoAtDB; the delete dialog calls notifyDataSetChanged on
   * it.
   */
  public static RSSAdapter myAdapter;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_2);
    
    actList.add(this);
    
    lvList = (ListView) findViewById(R.id.lvList);
    tvNotice = (TextView) findViewById(R.id.tvNotice);
    rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Set on each resume, before the list is rebuilt.
    mContext = this;
    
    IntentFilter deleteActionFilter = new IntentFilter();
    deleteActionFilter.addAction("kr.braronex.app.no1hsk.DELETE_ACTION");
    
    ImageButton ibBottom03 = (ImageButton) findViewById(R.id.ibBottom03);
    ibBottom03.setImageResource(R.drawable.btn_bottom03_up);
    tvNotice.setText(MoonCore.getLecTitle());
    
    receiveInfoAtDB();
  }
  
  @Override
  protected void onPause() {
    super.onPause();

  }
  
  /**
   * Builds one map per distinct downloaded episode of the current lecture, keyed by the column
   * names used again in getView.
   */
  private void receiveInfoAtDB() {
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    
    SQLiteDatabase rdb = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
    Cursor cursor = rdb.rawQuery("SELECT DISTINCT v_no, v_title, v_time, file_name, period" +
                   " FROM vod WHERE user_id=? AND lec_no=? AND down_flag=" + 1,
                   new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(MoonCore.getLecNo()) });
    
    while(cursor.moveToNext()){
      HashMap<String, String> item = new HashMap<String, String>();
      item.put("v_no", cursor.getString(0));
      item.put("v_title", cursor.getString(1));
      item.put("v_time", cursor.getString(2));
      item.put("file_name", cursor.getString(3));
      item.put("period", cursor.getString(4));
      
      list.add(item);
    }
    
    cursor.close(); 
    rdb.close();

    // Unlike the lecture list, an empty result does not redirect here; only the delete handler
    // leaves when the list empties.
    myAdapter = new RSSAdapter(getApplicationContext(), R.layout.list_2_item, list);
    lvList.setAdapter(myAdapter);
    
    rlProgress.setVisibility(View.GONE);
  }
  
  public class RSSAdapter extends ArrayAdapter<HashMap<String, String>> {
    private ArrayList<HashMap<String, String>> datalist;
    
    public RSSAdapter(Context context, int LayoutResourceID, ArrayList<HashMap<String, String>> list) {
      super(context, LayoutResourceID, list);

      datalist = list;
    }

    /**
     * Uses the ViewHolder stored as the view's tag so that recycled rows skip the findViewById
     * lookups.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      ViewHolder holder;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_2_item, null);
        
        holder = new ViewHolder();
        holder.v_no = (TextView) v.findViewById(R.id.tvClassNum);
        holder.v_subject = (TextView) v.findViewById(R.id.tvTitle);
        holder.vod_time1 = (TextView) v.findViewById(R.id.tvTime);
        holder.ibDownload = (ImageButton) v.findViewById(R.id.ibDownload);
        holder.ibPlay = (ImageButton) v.findViewById(R.id.ibPlay);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }

      final HashMap<String, String> data = datalist.get(position);
      if (data != null) {
        // The episode number gets the "강" suffix and the running time the "분" suffix.
        holder.v_no.setText(data.get("v_no")+"강");
        
        holder.v_subject.setText(data.get("v_title"));
        holder.vod_time1.setText(data.get("v_time")+"분");

        holder.ibDownload.setFocusable(false);
        holder.ibDownload.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_conver_close));
        
        holder.ibPlay.setFocusable(false);
        
        // 파일은 있는데 DB에 기록이 없으면 파일 삭제
        final String sFileName = data.get("file_name");
        final File new_vod = new File(MoonCore.sVodStorage + sFileName); 
        // Runs on every bind. An existing file with no vod row for this user and file name is
        // deleted, whatever its down_flag.
        if( new_vod.exists() ) {
          SQLiteDatabase db2 = new MoonDatabaseHelper(getApplicationContext()).getReadableDatabase();
          Cursor cursor = db2.rawQuery(
                                      "SELECT down_flag" +
                                      " FROM vod WHERE user_id=? AND file_name=?",
                                      new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(sFileName) });
          
          if (cursor.moveToFirst() == false) {
            new_vod.delete();
          }
          db2.close(); 
          cursor.close();
  
        }
        
        // The position tag is reset on every bind because recycled views keep the tag from their
        // earlier row.
        holder.ibDownload.setTag(position);
        
        holder.ibDownload.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(DownloadedList2Activity.this);
            alert.setMessage("다운받은 강의를 삭제하시겠습니까?")
            .setPositiveButton("확인", new DialogInterface.OnClickListener(){
               @Override
               public void onClick(DialogInterface dialog, int which){
                 // The row to drop is read from the clicked button's tag when the user confirms.
                 int realPosition = (Integer) v.getTag();
                
                 SQLiteDatabase db = new MoonDatabaseHelper(getApplicationContext()).getWritableDatabase();
                 db.execSQL("DELETE FROM vod WHERE user_id=? AND file_name=?;",
                     new Object[] { String.valueOf(UserInformation.getUserID()), String.valueOf(sFileName) });
                 db.close();
                 
                 new_vod.delete();
                 
                 // The in-memory entry is removed after the row and the file, so the list matches
                 // the database.
                 datalist.remove(realPosition); //arraylist삭제
                 // Deleting the last episode leaves for DownloadedActivity and finishes this
                 // screen.
                 if (datalist.size() <= 0) {
                   Intent intent = new Intent(getApplicationContext(), DownloadedActivity.class);
                   startActivity(intent);
                   
                   DownloadedList2Activity.this.finish();
                 }
                 
                 myAdapter.notifyDataSetChanged();    
                 lvList.invalidate();
             }})
            .setNegativeButton("취소", null)
            .show();
          }
        });
        
        holder.ibPlay.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A status of 0 means offline: playback starts at once with no server check.
            if ( KPsUtils.getConnectivityStatus( getApplicationContext() ) == 0 )
              PlayerUtil.play( DownloadedList2Activity.this, new_vod.getPath(), MoonCore.getCate(), null, null, null );
            else {
              // The path is parked in the field because the reply arrives later in mHandler; if
              // several taps overlap, the last stored path is the one played.
              sVodPath = new_vod.getPath();
              HttpThread ht = new HttpThread( mHandler, "http://service.example/app_alt/i_number_check.php?mooID=" + UserInformation.getUserID(), 1315040 );
              ht.start();              
            }
          }
        });
      }
      return v;
    }
    
    private class ViewHolder {
      TextView v_no;
      TextView v_subject;
      TextView vod_time1;
      ImageButton ibDownload;
      ImageButton ibPlay;
    }
  }
  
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
   * Shows a message with a single OK button and no action.
   */
  private void makeDialog( String msg ) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setPositiveButton(android.R.string.ok, null);
    dialog.setMessage(msg);
    dialog.show();
  }
  
  private String sVodPath;
  // Handler checking the registered device before playback
  final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1315040:
        // This reply is read from the message's data bundle under "result".
        String sMsgResult = msg.getData().getString("result");
        if ( sMsgResult.startsWith("YES") ) {
          // Everything after the first '#' is the registered device ID; for example, "YES#abc123"
          // gives "abc123".
          String sOrgID = sMsgResult.substring(sMsgResult.indexOf("#") + 1);
          // Plays only when the registered device matches this device; otherwise a dialog explains
          // why playback was refused.
          if ( sOrgID.equals( KPsUtils.getDeviceID(getApplicationContext()) ) ) {
            MLOG.i("play path", sVodPath );
            PlayerUtil.play(DownloadedList2Activity.this, sVodPath, MoonCore.getCate(), null, null, null);
          }
          else makeDialog("다른 기기에 아이디가 등록되어있어서 재생 할 수 없습니다.\n고객센터에 문의해주세요.");
        }
        else makeDialog("일시적인 오류입니다. 설정 페이지에서 재로그인해주세요.");
        break;
      }
    }
  };
}
