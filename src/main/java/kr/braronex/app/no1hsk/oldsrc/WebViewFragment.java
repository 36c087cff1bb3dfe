package kr.braronex.app.no1hsk.oldsrc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.braronex.app.no1hsk.data.MoonUrl;

/**
 * MainActivity's home tab: the "uri" argument, else the page the "WidgetState" argument names,
 * else MoonUrl.URL_Main, loaded with the user token. The page itself (moonchina:// commands,
 * payment apps, onNewIntent) is handled as in FreeLectureWebViewFragment.
 * Nothing may extend this class: MainActivity tests it before the other web-view fragments.
 */
public class WebViewFragment extends FreeLectureWebViewFragment {

	public WebViewFragment() {
		setArguments(new Bundle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arg = getArguments();
		if (arg.getString("uri") == null) {
			// 위젯에서 실행된 경우 위젯이 가리키는 페이지를 연다.
			String widgetState = arg.getString("WidgetState", "");
			switch (widgetState) {
			case "kr.braronex.app.widget.ACTION_MY_LECTURE":
				arg.putString("uri", MoonUrl.URL_My_Lecture);
				break;
			case "kr.braronex.app.widget.ACTION_APPLY_LECTURE":
				arg.putString("uri", MoonUrl.URL_Apply_Lecture);
				break;
			default:
				arg.putString("uri", MoonUrl.URL_Main);
				break;
			}
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
