/*
 * Response handler for the loopj async HTTP client that turns a failed request into a short toast
 * with the status code and exception message. It then passes status, headers and message to MLOG.i
 * and forwards the call to the parent handler. The plain-text and JSON-body failure overloads
 * behave the same way, and both use the constructor's context for the toast.
 */
package kr.braronex.app.no1hsk.libs;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
	
	Context ctx;
	
	public MyJsonHttpResponseHandler(Context ctx){
		this.ctx = ctx;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable e) {
		switch (statusCode) {
		// Status 0 adds lines saying the server can't be reached and asking the user to check the
		// internet connection, before the code and message.
		case 0:
			Toast.makeText(
					ctx,
					"서버에 연결할 수 없습니다.\n인터넷 상태를 확인해주세요.\n\n" + "ErrorCode : " + statusCode
							+ "\n" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(ctx,
					"ErrorCode : " + statusCode + "\n" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			break;
		}

		MLOG.i("onFailure", statusCode + "\n" + headers + "\n"
				+ e.getLocalizedMessage());
		super.onFailure(statusCode, headers, responseString, e);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e,
			JSONObject errorResponse) {
		// Same handling as the text-body overload; errorResponse is not shown to the user.
		switch (statusCode) {
		case 0:
			Toast.makeText(
					ctx,
					"서버에 연결할 수 없습니다.\n인터넷 상태를 확인해주세요.\n\n" + "ErrorCode : " + statusCode
							+ "\n" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			break;

		default:
			Toast.makeText(ctx,
					"ErrorCode : " + statusCode + "\n" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			break;
		}

		MLOG.i("onFailure", statusCode + "\n" + headers + "\n"
				+ e.getLocalizedMessage());
		super.onFailure(statusCode, headers, e, errorResponse);
	}

}
