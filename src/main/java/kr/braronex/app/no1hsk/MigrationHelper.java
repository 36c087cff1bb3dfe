/*
 * Handles the one-time move away from an old database file. isOldDBExists reports whether that
 * file is present, and showAlertDialog asks the user to update or cancel. Update runs
 * MigrationTask and, when it finishes, reports "Y" to the server. Cancel deletes stored videos,
 * images and the old database, broadcasts a delete action, and reports "N". Both buttons first run
 * the optional caller callbacks.
 */
package kr.braronex.app.no1hsk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;

import org.apache.http.Header;

public class MigrationHelper {

	/**
	 * Only static helpers; no instances are made.
	 */
	private MigrationHelper() { }
	
	public static boolean isOldDBExists() {
		// 업데이트 해야할 오래 된 디비파일이 있는지 여부를 판단하고 리턴
		String path = MoonCore.getDBSavingPath() + "moon.db";
		File file = new File(path);
		return file.exists();
	}
	
	public static void showAlertDialog(final Context context, 
			final Runnable onUpdateClick, final Runnable onCancelClick) {
    	AlertDialog.Builder altDialog = new AlertDialog.Builder(context);
    	
    	String html =  "조금 더 안정적인 다운로드 수강 서비스를 위해 기존에 다운 받으셨던 강좌 추가 업데이트가 진행됩니다.<br/><br/>" + 
    			"· 업데이트 시 <font color='red'>데이터 비용이 발생할 수 있기 때문에 와이파이 환경에서 업데이트를 권장</font>해드립니다.<br/><br/>" + 
    			"· <font color='red'>취소하실 경우</font> 업데이트가 진행되지 않으며, 기존 다운로드 받았던 강좌는 삭제됩니다.";
    	// The HTML turns the two warnings red inside the dialog message.
    	SpannableString msg = new SpannableString(Html.fromHtml(html));
    	
    	altDialog.setTitle("안내");
    	altDialog.setMessage(msg);

    	SpannableString update = new SpannableString("업데이트");
    	update.setSpan(new ForegroundColorSpan(Color.RED), 0, update.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	// The update action is put on the negative button, with its label colored red, and cancel
    	// is on the positive button.
    	altDialog.setNegativeButton(update, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if ( onUpdateClick != null ) {
    				onUpdateClick.run();
    			}
    			//	실제 업데이트 작업
    			Runnable onMigrationComplete = new Runnable() {
                    public void run() {
                        // 업데이트가 완료되면 yes를 전송
                        sendMigrationYesOrNo("Y",context);
                    }
                };
                MigrationTask task = new MigrationTask(context, onMigrationComplete);
                task.execute();
    		}
    	});

    	altDialog.setPositiveButton("취소", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if ( onCancelClick != null ) {
    				onCancelClick.run();
    			}

                //	기존에 저장된 강좌들에 대해 삭제 작업

                //저장 장소가 어디에 있든 간에 모든 VOD를 삭제
                KPsSharedPreferences pref = new KPsSharedPreferences(context);
                // The saved storage choice is forced to true only while the video path is looked
                // up, then put back, so the user's preference is left as it was.
                boolean prevPreference = pref.get("isDeviceMemory", true);
                pref.put("isDeviceMemory", true);
                String vodPath = MoonCore.getVodSavingPath(context);
                pref.put("isDeviceMemory", prevPreference);
                KPsUtils.deleteDirectoryAndFile(new File(vodPath));

                //모든 image 파일 삭제
                KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getImageSavingPath(context)));

                //데이터 베이스 삭제
                String path = MoonCore.getDBSavingPath() + "moon.db";
                File dbFile = new File(path);
            	// The database file is deleted only if present; the result of delete is not
            	// checked.
            	if ( dbFile.exists() ) {
            		dbFile.delete();
            	}

                //삭제 브로드캐스트 전송
                Intent i = new Intent("kr.braronex.app.no1hsk.DELETE");
                context.sendBroadcast(i);

            	//	( 업데이트 x ) 서버에 No 전송
                sendMigrationYesOrNo("N",context);
            }
    	});
		altDialog.show();
    }

    private static void sendMigrationYesOrNo(String YorN, Context context) {
        // A missing token becomes an empty string. It is URL-encoded so characters such as spaces
        // or '&' cannot break the query string.
        String token = new KPsSharedPreferences(context).get("userToken", "");
        try {
            token = URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // down_yn : 값이 "Y" 이거나 "N"
        String format = "http://www.quiz-server.example/app_moon/ajax_app_moon.php?mode=download_yn&token_user=%s&down_yn=%s";
        String url = String.format(format, token, YorN);
        new MyAsyncHttpClient().post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response body is turned into a string and discarded; neither success nor
                // failure changes app state.
                new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    new String(responseBody);
                }
            }
        });
    }
}
