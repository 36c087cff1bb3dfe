/*
 * Shows the network error layout with a retry button, jumps to the downloaded and settings
 * screens, and an exit confirmation on back.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import kr.braronex.app.no1hsk.PopupActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.libs.KPsUtils;

public class NetworkErrorActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_network_error);
		
	}
	
	public void myClickHandler(View v){

		switch(v.getId()){
			case R.id.ibNetworkAgain:
				// The screen closes only when getConnectivityStatus reports a value above zero.
				// Otherwise a toast appears and the screen stays.
				if(KPsUtils.getConnectivityStatus(getApplicationContext()) > 0)
					finish();
				else
					Toast.makeText(getApplicationContext(), R.string.msg_disconnected_network, Toast.LENGTH_SHORT).show();
			break;

			case R.id.ibBottom03:
				// Finishes first so the error screen is not kept beneath the new one.
				finish();
				startActivity(new Intent(getApplicationContext(), DownloadedActivity.class));
			break;
		
			case R.id.ibBottom04:
				finish();
				startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Back always returns true, so the default back handling never runs and the dialog
		// decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 뒤로가기 눌렀을때
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("가람 어학원")
			.setMessage("종료하시겠습니까?")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					// 확인시 처리 로직
					finish();
					// Confirming closes this screen and the activities finishActivities handles,
					// then opens PopupActivity.
					finishActivities();
					startActivity(new Intent(getApplicationContext(), PopupActivity.class));
				}
			})
			.setNegativeButton("취소", null)	// 취소시 처리 로직
			.show();
		}
		else b = super.onKeyDown(keyCode, event);
		return b;
	}


}
