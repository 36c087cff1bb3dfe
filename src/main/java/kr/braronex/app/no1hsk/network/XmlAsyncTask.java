/*
 * Downloads an XML document in the background and, in mode 0, collects the text of every element
 * whose name contains "cate" into vCate. Callers read the public vectors and flag after the task
 * runs. flag turns true only when parsing finishes without an exception, and titlevec and descvec
 * are not filled here.
 */
package kr.braronex.app.no1hsk.network;

import android.os.AsyncTask;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlAsyncTask extends AsyncTask<Void, Void, Void> {
	public Vector<String> vCate = new Vector<>();
	public Vector<String> titlevec = new Vector<>();
	public Vector<String> descvec=new Vector<>();
	RelativeLayout rlBackground;
    URL url;
	String uri="";
	String tagname="";
	String title="";
	String description="";
	public boolean flag=false;
	int what;

	@Override
	protected void onPreExecute() {
	}

	public XmlAsyncTask(int what, String uri) {
		this.what = what;
		this.uri = uri;
	}

	@Override 
	protected Void doInBackground(Void... params) {
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			url = new URL(uri);
			InputStream in = url.openStream();
			xpp.setInput(in, "UTF-8");
			boolean isInItemTag = false ;
			int eventType = xpp.getEventType();
			switch (what) {
				case 0:
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_TAG) {
							tagname=xpp.getName();
							// The flag is set on every start tag and cleared on every end tag, so
							// only text that follows an opening tag is kept. Text that follows a
							// closing child tag inside a parent is skipped.
							isInItemTag = true ;
						}else if(eventType == XmlPullParser.TEXT) {
							// contains() is used rather than equals(), so "cate", "category" and
							// "subcate" all match.
							if (tagname.contains("cate") && isInItemTag) {
								vCate.add(xpp.getText());
							}
						}else if(eventType == XmlPullParser.END_TAG) {
							tagname=xpp.getName();
							isInItemTag = false;
						}
						eventType = xpp.next();
					}
					break;

			}
			// Any what value other than 0 skips parsing but still reaches this line and sets flag.
			flag=true;
		}catch (Exception e){
		}

		return null;
	}

	protected void onPostExecute(String result) {
	}
}
