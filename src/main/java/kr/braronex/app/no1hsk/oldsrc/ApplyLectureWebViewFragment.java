package kr.braronex.app.no1hsk.oldsrc;

import android.os.Bundle;

import kr.braronex.app.no1hsk.data.MoonUrl;

/**
 * MainActivity's lecture application tab: MoonUrl.URL_Apply_Lecture with the user token, its
 * payments and moonchina:// commands handled as in FreeLectureWebViewFragment.
 */
public class ApplyLectureWebViewFragment extends FreeLectureWebViewFragment {

	public ApplyLectureWebViewFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("uri", MoonUrl.URL_Apply_Lecture);
		setArguments(bundle);
	}
}
