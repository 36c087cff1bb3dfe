/*
 * Watches incoming SMS and acts when a message from one fixed sender arrives while the web view is
 * open. It pulls a bracketed code out of the message text and passes it to the page's
 * joinConfirmSMS JavaScript function. It reads the static WebViewActivity.mWebView, so it acts
 * only while that field is set.
 */
package kr.braronex.app.no1hsk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import kr.braronex.app.no1hsk.oldsrc.WebViewActivity;

public class SMSReceiver extends BroadcastReceiver
{
    private String numberOfRegisterer = "021234567";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && WebViewActivity.mWebView != null)
        {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                // "pdus" holds one raw PDU per message part, and only the first part's sender and
                // body are used below.
                Object[] pdusObj = (Object[]) bundle.get("pdus");

                if (pdusObj != null)
                {
                    SmsMessage[] smsMessages = new SmsMessage[pdusObj.length];

                    for (int i = 0; i < pdusObj.length; i++)
                        smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                    if (smsMessages[0].getOriginatingAddress().equals(numberOfRegisterer))
                    {
                        String message = smsMessages[0].getMessageBody().toString();
                        // the confirmation code is the text inside the last pair of brackets
                        // (a message without such a pair carries no code)
                        int open = message.lastIndexOf("["), close = message.lastIndexOf("]");
                        // For "code [48]", open is 5 and close is 8, giving "48". In "a]b[" the
                        // "[" comes last, so the result is "".
                        String code = open != -1 && open < close ? message.substring(open + 1, close) : "";

                        if(!TextUtils.isEmpty(code))
                        {
                            // Backslashes are doubled before quotes are escaped, so the code stays
                            // one single-quoted JavaScript string and "it's" becomes "it\'s".
                            // Escaping quotes first would let the later step double the backslash
                            // just added.
                            String safeCode = code.replace("\\", "\\\\").replace("'", "\\'");
                            WebViewActivity.mWebView.loadUrl("javascript:joinConfirmSMS('" + safeCode + "')");
                        }
                    }
                }
            }

        }
    }
}
