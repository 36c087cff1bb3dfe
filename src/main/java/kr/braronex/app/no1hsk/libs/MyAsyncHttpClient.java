package kr.braronex.app.no1hsk.libs;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The app's HTTP client: loopj's AsyncHttpClient; callers use the inherited get/post forms.
 * Callers URL-encode the values they put into a URL themselves (the user token), so the client
 * sends the URL as given instead of decoding and re-encoding it, which turned "%2B" into "+".
 * All of them share one cookie store, so the session of the older screens' login (json_login.php)
 * goes with their later requests (json_myorder_count.php, json_myorder.php, ...), which name no user.
 */
public class MyAsyncHttpClient extends AsyncHttpClient {
	private static final BasicCookieStore COOKIES = new BasicCookieStore();

	public MyAsyncHttpClient() {
		super();
		setURLEncodingEnabled(false);
		setCookieStore(COOKIES);
	}
}
