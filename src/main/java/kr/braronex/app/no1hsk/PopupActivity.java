/*
 * Shows a popup with three buttons. The top button only closes it. The middle and bottom buttons
 * hand a fixed web address to whatever app handles ACTION_VIEW, then close the popup. The back key
 * is swallowed, so the buttons are the only way out.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class PopupActivity extends Activity {

    final String URL_IMG_MID = "http://m.language-school.example/mobile/study_step5.php?s1=2&s2=3&s3=3&s4=3";
    final String URL_IMG_BOTTOM = "http://m.language-school.example/mobile/allpass_premium.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_popup);
    }

    /**
     * Branches on the clicked view's id; a view with any other id does nothing.
     */
    public void myClickHandler(View v) {
        switch (v.getId()) {
            case R.id.btn_top:
                finish();
                break;

            case R.id.btn_mid:
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(URL_IMG_MID)));
                finish();
                break;

            case R.id.btn_bottom:
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(URL_IMG_BOTTOM)));
                finish();
                break;
        }
    }

    /**
     * 뒤로 가기 키를 막는다
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back press as consumed, so super never sees it and the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
