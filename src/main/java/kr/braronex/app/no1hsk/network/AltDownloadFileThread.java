/*
 * Downloads one URL to a file on a background thread and can report the outcome to a Handler. A
 * constructor fixes the source URL, the target directory (made to end in "/") and the file name,
 * given whole or as code plus extension. run() then copies the bytes in 1 KB chunks, and
 * setStopFlag(), called from another thread, ends the copy loop early. With a Handler, run()
 * reports DOWNLOAD_DONE, DOWNLOAD_STOP or DOWNLOAD_FAIL, and on failure it also deletes any
 * partial file.
 */
package kr.braronex.app.no1hsk.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.braronex.app.no1hsk.libs.KPsUtils;

public class AltDownloadFileThread extends Thread {
    private final String TAG = "AltDownloadFileThread";

    /**
     * Values put in Message.what by sendMessage(), by which the Handler tells the outcomes apart.
     */
    public static final int DOWNLOAD_FAIL = 0;
    public static final int DOWNLOAD_DONE = 1;

    public static final int DOWNLOAD_STOP = 2;

    /**
     * The single Message is obtained once in the constructor and reused by sendMessage(). Both
     * stay null for the constructors without a Handler, and then no outcome is reported.
     */
    private Handler mHandler;
    private Message msg;
    private String fileURL = "";
    private String filePath = "";
    private String fileName = "";

    private boolean stopFlag;

    public AltDownloadFileThread (Handler handler, String sFileURL, String sFilePath, String sFileName){
        mHandler = handler;
        msg = mHandler.obtainMessage();
        this.fileURL = sFileURL;

        // The trailing slash lets run() build the target as filePath + fileName, so "/sdcard/dl"
        // and "a.mp3" give "/sdcard/dl/a.mp3".
        if (!sFilePath.endsWith("/"))
            filePath = sFilePath + '/';
        else
            filePath = sFilePath;

        this.fileName = sFileName;
    }

    public AltDownloadFileThread (Handler handler, String sFileURL, String sFilePath, String sFileCode, String sFileExtension){
        mHandler = handler;
        msg = mHandler.obtainMessage();
        this.fileURL = sFileURL;

        if (!sFilePath.endsWith("/"))
            filePath = sFilePath + '/';
        else
            filePath = sFilePath;

        // Code and extension are joined as given, so the extension must carry its own dot, as in
        // "123" + ".pdf".
        this.fileName = sFileCode + sFileExtension;
    }


    public AltDownloadFileThread (String sFileURL, String sFilePath, String sFileName){
        this.fileURL = sFileURL;

        if (!sFilePath.endsWith("/"))
            filePath = sFilePath + '/';
        else
            filePath = sFilePath;

        this.fileName = sFileName;
    }


    public AltDownloadFileThread (String sFileURL, String sFilePath, String sFileCode, String sFileExtension){
        this.fileURL = sFileURL;

        if (!sFilePath.endsWith("/"))
            filePath = sFilePath + '/';
        else
            filePath = sFilePath;

        this.fileName = sFileCode + sFileExtension;
    }

    /**
     * Only raises the flag. run() checks it between chunks, so a stop takes effect after the
     * current read returns, and the partial file stays in place.
     */
    public void setStopFlag() {
        stopFlag = true;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(this.fileURL);
            URLConnection conex = url.openConnection();

            // The directory must exist before FileOutputStream opens the file, or the open fails.
            KPsUtils.checkAndCreateDirectory(filePath);

            InputStream input = new BufferedInputStream(conex.getInputStream());
            OutputStream output = new FileOutputStream( filePath + fileName);

            byte data[] = new byte[1024];
            int count;

            // A chunk that is already read when the flag is seen is dropped, not written.
            while ( (count = input.read(data)) != -1 && !stopFlag){
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // A stopped download is reported as DOWNLOAD_STOP, not as a failure, and its partial
            // file is kept.
            if (this.stopFlag){
                sendMessage(DOWNLOAD_STOP);
            }else{
                sendMessage(DOWNLOAD_DONE);
            }

            Log.i(TAG, "downloading. done");

        } catch (Exception e){
            this.sendMessage(DOWNLOAD_FAIL);

            // Any error, including a bad URL or a failed open, removes the partly written file so
            // that no truncated file remains.
            File f = new File(this.filePath + this.fileName);
            if(f.exists()) f.delete();

            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no Handler was given, so the constructors without a Handler run silently.
     */
    private void sendMessage (int what){
        if (mHandler != null) {
            msg.what = what;
            mHandler.sendMessage(msg);
        }
    }
}
