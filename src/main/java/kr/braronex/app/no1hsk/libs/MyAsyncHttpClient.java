package kr.braronex.app.no1hsk.libs;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's HTTP client: loopj's AsyncHttpClient with its default settings; callers use the
 * inherited get/post forms.
 */
public class MyAsyncHttpClient extends AsyncHttpClient {

	public MyAsyncHttpClient() {
		super();
	}
}
