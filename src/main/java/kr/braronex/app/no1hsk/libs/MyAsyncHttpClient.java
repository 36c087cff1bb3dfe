package kr.braronex.app.no1hsk.libs;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's HTTP client: loopj's AsyncHttpClient; callers use the inherited get/post forms.
 * Callers URL-encode the values they put into a URL themselves (the user token), so the client
 * sends the URL as given instead of decoding and re-encoding it, which turned "%2B" into "+".
 */
public class MyAsyncHttpClient extends AsyncHttpClient {

	public MyAsyncHttpClient() {
		super();
		setURLEncodingEnabled(false);
	}
}
