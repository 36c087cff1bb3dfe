/*
 * Fetches an XML document and turns each trans-unit element into a map from child tag name to that
 * child's text. It then posts the list to a Handler with what set to 8888 and the caller's mode in
 * arg1. The message goes out even after an error, carrying whatever units were complete, so the
 * handler cannot tell a failed fetch from an empty document.
 */
package kr.braronex.app.no1hsk.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParsingThread implements Runnable {
	String TAG = "myThread";
	URL url;
	String tagname="";
	int mode;
	ArrayList<HashMap<String, String>> list = new ArrayList<>();
	Handler mHandler;

	/**
	 * A malformed address leaves url null. run() then fails on openStream() and sends an empty
	 * list.
	 */
	public XmlParsingThread(String uri, int mode, Handler xmlHandler) {
		try {
			url = new URL(uri);
			this.mode = mode;
			this.mHandler = xmlHandler;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override 
	public void run() {
		
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			InputStream in = url.openStream();
			
			xpp.setInput(in, "UTF-8");

			boolean isInItemTag = false ;
			int eventType = xpp.getEventType();
			// Text seen before the first trans-unit goes into this throwaway map, which is never
			// added to the list.
			HashMap<String, String> map = new HashMap<>();
			
			
			while (eventType != XmlPullParser.END_DOCUMENT) { 
				if(eventType == XmlPullParser.START_TAG) { 
					isInItemTag = true ; 
					tagname=xpp.getName();
					if(tagname.equals("trans-unit")){
						map = new HashMap<>();
					}
					
				} else if( eventType == XmlPullParser.TEXT) {
					if(isInItemTag) {
						// A later text event for the same tag name replaces the earlier value. For
						// <trans-unit><source>Hi</source><target>Hello</target></trans-unit> the
						// map is {source=Hi, target=Hello}, plus any whitespace right after the
						// opening tag, stored under "trans-unit".
						map.put(tagname, xpp.getText());
						
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					isInItemTag = false; 
					tagname=xpp.getName();
					if(tagname.equals("trans-unit")){
						// Adding the map on the closing tag rather than the opening one means a
						// unit cut off by a parse error is left out of the list.
						list.add(map);
					}
					
				}
				eventType = xpp.next();
			}
			in.close();
		}catch (Exception e) {
			Log.i("",e+"");
		}
		Message msg = mHandler.obtainMessage ();
		msg.what = 8888; 
		msg.arg1 = mode;
		msg.obj = list;
		mHandler.sendMessage (msg);
	}
}
