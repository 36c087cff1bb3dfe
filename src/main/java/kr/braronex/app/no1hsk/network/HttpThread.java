/*
 * Runs one HTTP request through HttpConnector on its own thread and hands the answer to a Handler
 * or to shared MoonCore fields. run() first clears MoonCore.resultContents and then chooses a path
 * by the what code. One code goes to orderCheck(), four go to processLogin(), and every other code
 * goes to process(). orderCheck() and process() also set MoonCore.connectFlag, which other code
 * can read after the handler message arrives.
 */
package kr.braronex.app.no1hsk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import kr.braronex.app.no1hsk.data.MoonCore;

public class HttpThread extends Thread {
    private Handler mHandler = null;
    private String url = "";
    private int what = 0;

    /**
     * With this constructor url stays "", so connect() fails with a MalformedURLException and
     * process() only sets connectFlag to false.
     */
    public HttpThread (Handler handler) {
        mHandler = handler;
        url = "";
        what = 0;

    }

    public HttpThread (Handler handler, String url) {
        mHandler = handler;
        this.url = url;
        what = 0;
    }

    public HttpThread (Handler handler, String url, int what) {
        mHandler = handler;
        this.url = url;
        this.what = what;
    }

    @Override
    public void run() {

        // Cleared first so that no reader sees the previous request's text while this one runs. It
        // stays null unless process() stores a result.
        MoonCore.resultContents = null;

        if (what == 1315030) {
            orderCheck();
        }
        else if (what == 1315020 ||
                what == 1315011 ||
                what == 1315012 ||
                what == 1315040) {
            // these requests hand their result to the handler in a bundle
            processLogin();
        }
        else
            process ();

    }

    /**
     * Puts the reply under the key "result", with msg.what set to the request code. When the reply
     * is empty or the connect fails, no message is sent at all.
     */
    void processLogin()
    {
        Bundle resultContents = new Bundle();
        HttpConnector connector = new HttpConnector();

        if (connector.connect(url)) {
            resultContents.putString("result", connector.readContents());

            if (resultContents.getString("result").compareTo("") == 0)
                return;

            Message msg = mHandler.obtainMessage ();

            msg.what = what;
            msg.setData(resultContents);

            mHandler.sendMessage (msg);
        }
    }

    /**
     * Sends the reply in msg.obj even when it is empty, and connectFlag only reflects whether
     * connect() succeeded.
     */
    void orderCheck () {
        HttpConnector connector = new HttpConnector();
        if (connector.connect(url)) {
            MoonCore.connectFlag = true;
            Message msg = mHandler.obtainMessage ();
            msg.obj = connector.readContents();
            mHandler.sendMessage (msg);
        }
        else {
            MoonCore.connectFlag = false;
        }

    }

    /**
     * Stores the reply in MoonCore.resultContents and sends an empty message, so the handler must
     * read the text from there. An empty reply counts as a connection failure.
     */
    void process ()
    {
        HttpConnector connector = new HttpConnector();
        if (!connector.connect(url)) {
            MoonCore.connectFlag = false;
            return;
        }
        MoonCore.connectFlag = true;

        MoonCore.resultContents = connector.readContents();


        if (MoonCore.resultContents.compareTo("") == 0) {

            MoonCore.connectFlag = false;
            return;
        }


        // what stays 0 here, whatever code was passed to the constructor.
        Message msg = mHandler.obtainMessage();
        mHandler.sendMessage (msg);
    }
}
