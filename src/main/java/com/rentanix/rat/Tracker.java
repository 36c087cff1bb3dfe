/*
 * Collects device and install identifiers and posts tracking events as URL-encoded forms to a
 * fixed set of endpoints. Each public event method first resolves an advertising ID through
 * fetchAdvertisingId. Its handler runs on the main looper, stores any ID it receives and then
 * calls sendTag. sendTag builds the common parameters in buildParams, adds the tag, value and
 * ratparam that its type allows, and hands an HTTP task to the shared TaskQueue. Identifiers and
 * the cached device JSON persist in one private SharedPreferences file through getPref and
 * putPref, while ratKey, ratParam and the gprf fields live on the singleton.
 */
package com.rentanix.rat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Tracker {
	
	/**
	 * Sent as the "ver" parameter and appended to logTag.
	 */
	private static String sdkVersion = "a_1.0.7";
	
	private static Tracker instance = null;
	
	/**
	 * The four endpoint URLs are built from baseUrl when the class loads, so a later change to
	 * baseUrl does not reach them.
	 */
	private static String baseUrl 			= "http://tracking.example";
	private static String installInitUrl 	= baseUrl + "/rat/install/init";
	private static String tagInitUrl 		= baseUrl + "/rat/tag/init";
	private static String tagCustomUrl 		= baseUrl + "/rat/tag/custom";
	private static String installGprfUrl 	= baseUrl + "/rat/install/gprf";
	
	public static Tracker getInstance(){
		if(instance == null) {
			instance = new Tracker();
		}
		return instance;
	}

	/**
	 * ratParam holds the adlib_ratparam query value from the launching intent, or else the stored
	 * one. ratKey is the app key sent as "id", set by init(Context, String) or read lazily from
	 * manifest meta-data.
	 */
	private String ratParam = null;
	private String ratKey = null;
	
	String logTag = "SDK_RAT_"+sdkVersion;
	
	/**
	 * Gates only the Log.d calls; the Log.i and Log.e lines are written regardless.
	 */
	boolean debugEnabled = false;
	
	public void setDebug(boolean enabled) {
		this.debugEnabled = enabled;
	}
	
	/**
	 * When gprfPending is true and gprfParam is non-null, the next init handler sends gprfParam
	 * once to install/gprf and clears the flag.
	 */
	boolean gprfPending = false;
	String gprfParam = null;
	
	private ArrayList<BasicNameValuePair> buildParams(Context context) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		String gaid = getPref(context, "gaid");
		
		// A stored advertising ID is sent as "gaid" and again as "udid"; without one, the OpenUDID
		// value goes out as "udid" only. For example, pref gaid "abc" gives gaid=abc and udid=abc,
		// while an empty pref with OpenUdid.value "xyz" gives only udid=xyz.
		if(gaid != null && !gaid.equals("")) {
			params.add(new BasicNameValuePair("gaid", gaid));
		} else {
			// OpenUDID
			gaid = OpenUdid.value;
			if(gaid == null || gaid.equals("")) {
				OpenUdid.load(context);
				gaid = OpenUdid.value;
			}
		}
		
		if(gaid != null && !gaid.equals("")) {
			params.add(new BasicNameValuePair("udid", gaid));
		}
		// RAT KEY
		if(ratKey == null || ratKey.equals("")) {
			ratKey = readRatKey(context);
		}
		params.add(new BasicNameValuePair("id", ratKey));
		
		// Language code of the current locale, such as "en".
		String language = context.getResources().getConfiguration().locale.getLanguage();
		params.add(new BasicNameValuePair("cc", language));
	
		params.add(new BasicNameValuePair("ver", sdkVersion));
		params.add(new BasicNameValuePair("ty", "A"));	//A: Android
		
		// The ext JSON is built once and cached in preferences, so later calls reuse it, including
		// its adlib_udid, until init clears it.
		params.add(new BasicNameValuePair("ext", buildExtJson(context, gaid).toString()));
		
		return params;
	}
	
	/**
	 * Writing null removes the key, so getPref then returns "" and fetchAdvertisingId always
	 * starts a fresh lookup after init. Every send in init happens inside the handler, after the
	 * lookup answers, while the OpenUDID load at the end runs at once.
	 */
	public void init(Context context) {
		if(debugEnabled) Log.d(logTag, "[Tracker] init()");
		
		// Reset
		putPref(context, "gaid", null);
		putPref(context, "ext", null);
		
		// Load GA UID (Async)
		fetchAdvertisingId(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				// Store the advertising ID delivered by the async lookup
				try {
					// Only a message carrying the lookup's result stores an ID; the what-0 empty
					// message from fetchAdvertisingId has no obj and goes straight to the sends.
					if(msg.what == OpenUdid.MSG_ADVERTISING_ID && msg.obj != null) {
						String gaid = (String)msg.obj;
						Log.i(logTag, "(Async) Advertising ID : " + gaid);
						if(gaid != null) {
							putPref(context, "gaid", gaid);
						}
					}
				} catch (Exception e) {
				}
				
				// The order is gprf, then install/init, then tag/init. install/init goes out
				// before ratParam is read from the intent, which does not matter because type 0
				// never carries ratparam.
				if( gprfPending && gprfParam != null) {
					gprfPending = false;
					
					// Type 4 sends its tag unprefixed, so this goes out as "RATx".
					getInstance().sendTag(context, 4, "RATx", gprfParam);
					if(debugEnabled) Log.d(logTag, "[Tracker] install/gprf <<send>> : "+gprfParam);
				}
				
				// ######################
				// install/init
				// ######################
				sendTag(context, 0, "INIT", null);
				if(debugEnabled) Log.d(logTag, "[Tracker] install/init <<send>>");
				
				// ######################
				// tag/init ( ratparam )
				// ######################
				try {
					
					// The context must be an Activity to read the data URI of its launching
					// intent; any other context throws ClassCastException, which is caught and
					// logged. For example, a URI with "?adlib_ratparam=xyz" stores "xyz" and sends
					// tag "RAT_INIT" to tag/init with ratparam=xyz.
					Uri intentUri = ((Activity)context).getIntent().getData();
					if( intentUri != null ) {
						ratParam = intentUri.getQueryParameter("adlib_ratparam");
						
						if(ratParam != null && !ratParam.equals("")) {
							// Save
							putPref(context, "adlib_ratparam", ratParam);
							
							sendTag(context, 1, "INIT", null);
							if(debugEnabled) Log.d(logTag, "[Tracker] tag_init <<send>> : "+ratParam);
						}
					}
				} catch (Exception e) {
					Log.e(logTag, e.getMessage());
				}
				
				// Try to Read adlib_ratparam
				if(ratParam == null || ratParam.equals("")) {
					// A value stored on an earlier launch is reused, so later custom tags still
					// carry ratparam.
					ratParam = getPref(context, "adlib_ratparam");
				}
				
				if(ratParam != null && !ratParam.equals("") && debugEnabled) {
					Log.d(logTag, "[Tracker] adlib_ratparam :" + ratParam);
				}
				
			}
		});
		
		// Load OpenUDID
		OpenUdid.load(context);
		// buildParams reads the same static OpenUdid.value and loads it itself if it is still
		// empty.
		String openudid = OpenUdid.value;
		Log.i(logTag, "OpenUDID:"+openudid);
		
	}
	
	/**
	 * Replaces any earlier key before the full init, so every request from that init carries the
	 * new key as "id".
	 */
	public void init(Context context, String key) {
		if(this.debugEnabled) {
			if(this.ratKey == null || this.ratKey.equals("")) {
				Log.d(logTag, "[Tracker] setRatKey() : "+key);
			} else {
				Log.d(logTag, "[Tracker] setRatKey() : "+this.ratKey+" -> "+key);
			}
		}
		this.ratKey = key;
		
		init(context);
	}
	
	/**
	 * Looks up or reuses the advertising ID, then in the main-looper handler sends a type 2 tag:
	 * "RAT_VIEW", with the JSON text as "value" and ratparam when known. A null json throws inside
	 * the try and nothing is sent.
	 */
	public void view(final Context context, final JSONObject json){
		
		// Load GA UID (Async)
		fetchAdvertisingId(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				// Store the advertising ID delivered by the async lookup
				try {
					if(msg.what == OpenUdid.MSG_ADVERTISING_ID && msg.obj != null) {
						String gaid = (String)msg.obj;
						Log.i(logTag, "(Async) Advertising ID : " + gaid);
						if(gaid != null) {
							putPref(context, "gaid", gaid);
						}
					}
				} catch (Exception e) {
				}
				
				try {
					// ######################
					// tag/custom
					// ######################
					sendTag(context, 2, "VIEW", json.toString());
					if(debugEnabled) Log.d(logTag, "[Tracker] tag_custom <<send>> VIEW : " + json.toString());
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Sent to tag/custom as "RAT_CART"; the delivered ID is stored here without the log line the
	 * other methods write.
	 */
	public void cart(final Context context, final JSONObject json){
		
		// Load GA UID (Async)
		fetchAdvertisingId(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Store the advertising ID delivered by the async lookup
				if(msg.what == OpenUdid.MSG_ADVERTISING_ID && msg.obj != null) putPref(context, "gaid", (String)msg.obj);
				try {
					// ######################
					// tag/custom
					// ######################
					sendTag(context, 2, "CART", json.toString());
					if(debugEnabled) Log.d(logTag, "[Tracker] tag_custom <<send>> CART : " + json.toString());
					
				} catch (Exception e) {
				}
			}
		});
		
	}
	
	/**
	 * Sent to tag/custom as "RAT_BUY", with the JSON text as "value".
	 */
	public void buy(final Context context, final JSONObject json){

		// Load GA UID (Async)
		fetchAdvertisingId(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				// Store the advertising ID delivered by the async lookup
				try {
					if(msg.what == OpenUdid.MSG_ADVERTISING_ID && msg.obj != null) {
						String gaid = (String)msg.obj;
						Log.i(logTag, "(Async) Advertising ID : " + gaid);
						if(gaid != null) {
							putPref(context, "gaid", gaid);
						}
					}
				} catch (Exception e) {
				}
				
				try {
					// ######################
					// tag/custom
					// ######################
					sendTag(context, 2, "BUY", json.toString());
					if(debugEnabled) Log.d(logTag, "[Tracker] tag_custom <<send>> BUY : " + json.toString());
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Type 3 prefixes the caller's tag with "RAT2_", so "SIGNUP" goes out as "RAT2_SIGNUP" to the
	 * same tag/custom endpoint as view, cart and buy.
	 */
	public void customTag(final Context context, final String tag, final JSONObject json){

		// Load GA UID (Async)
		fetchAdvertisingId(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				// Store the advertising ID delivered by the async lookup
				try {
					if(msg.what == OpenUdid.MSG_ADVERTISING_ID && msg.obj != null) {
						String gaid = (String)msg.obj;
						Log.i(logTag, "(Async) Advertising ID : " + gaid);
						if(gaid != null) {
							putPref(context, "gaid", gaid);
						}
					}
				} catch (Exception e) {
				}
				
				try {
					// ######################
					// tag/custom
					// ######################
					sendTag(context, 3, tag, json.toString());
					if(debugEnabled) Log.d(logTag, "[Tracker] tag_custom <<send>> "+tag+" : " + json.toString());
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Returns the cached JSON when the "ext" preference parses. A missing preference yields "",
	 * whose parse throws, and that triggers a fresh build of OS release, model, build ID, carrier
	 * name, user agent and the given ID. Each group is filled in its own try, so one failure
	 * leaves the others in place, and the result is saved back for reuse.
	 */
	private static JSONObject buildExtJson(Context context, String gaid) {
		// Load from Pref
		String ss = getPref(context, "ext");
		JSONObject obj = null;
		try {
			obj = new JSONObject(ss);
		} catch (Exception e) {
			obj = new JSONObject();
			try {
				obj.put("release", android.os.Build.VERSION.RELEASE);
				obj.put("model", android.os.Build.MODEL);
				obj.put("id", android.os.Build.ID);
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String carrierName = manager.getNetworkOperatorName();
				obj.put("tm", carrierName);
			} catch (Exception e2) {
			}
			
			try {
				// A throwaway WebView is created only to read the default user agent and is
				// destroyed right after; every caller here reaches this from a main-looper
				// handler.
				WebView webview = new WebView(context);
				WebSettings settings = webview.getSettings();
				String useragent = settings.getUserAgentString();
				webview.destroy();
				obj.put("agent", useragent);
				
			} catch (Exception e1) {
			}
			try {
				// Uses the gaid passed at build time; because the object is cached, a later ID
				// does not reach this field until "ext" is cleared.
				obj.put("adlib_udid", gaid);
			} catch (Exception e3) {
			}
			
			// Save to pref
			try {
				putPref(context, "ext", obj.toString());
			} catch (Exception e4) {
			}
			
		}
		return obj;
	}
	
	/**
	 * Returns null when the package is not found or the manifest has no meta-data bundle, and logs
	 * both cases; a bundle without the key also gives null.
	 */
	private String readRatKey(Context context) {
		String ratKey = null;
		try {
			PackageManager pMgr =context.getPackageManager();
    		ApplicationInfo appInfo = pMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		ratKey = appInfo.metaData.getString("ADLIB_RAT_KEY");
    		if(debugEnabled) Log.d(logTag, "[Tracker] ADLIB_RAT_KEY : "+ratKey);
		} catch (PackageManager.NameNotFoundException e) {
	    	Log.e(logTag, "Failed to load RAT_KEY, NameNotFound: " + e.getMessage());
	    } catch (NullPointerException e) {
	    	Log.e(logTag, "Failed to load RAT_KEY, NullPointer: " + e.getMessage());
	    }
		return ratKey;
	}
	
	/**
	 * Returns "" rather than null for a null context or a missing key, and callers test for both.
	 */
	private static String getPref(Context context, String key) {
		String pref = "";
		if(context != null) {
			SharedPreferences settings = context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
			pref = settings.getString(key, "");
		}
		return pref;
	}
	/**
	 * commit writes synchronously, so the value is stored before the next getPref; a null context
	 * does nothing.
	 */
	private static void putPref(Context context, String key, String value) {
		if(context != null) {
			SharedPreferences settings = context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	// type: 0 install/init, 1 tag/init, 2 tag/custom (RAT_), 3 tag/custom (RAT2_), 4 install/gprf
	protected final void sendTag(final Context context, int type, String tag, String value) {
		// Every step, including the form encoding, runs inside this try, so any exception is
		// logged and the event is dropped; a null context sends nothing.
		try {
			if(context != null) {
				
				ArrayList<BasicNameValuePair> params = buildParams(context);
				String url;
				// TAG TYPE
				switch (type) {
					// For example, type 2 with "VIEW" posts to tag/custom with tag=RAT_VIEW, while
					// an unknown type returns before any request is built.
					case 0:
						url = installInitUrl;
						tag = "RAT_" + tag;
						break;
					case 1:
						url = tagInitUrl;
						tag = "RAT_" + tag;
						break;
					case 2:
						url = tagCustomUrl;
						tag = "RAT_" + tag;
						break;
					case 3:
						url = tagCustomUrl;
						tag = "RAT2_" + tag;
						break;
					// install/gprf keeps the caller's tag exactly as given.
					case 4:
						url = installGprfUrl;
						break;
					default:
						return;
				}
				
				// TAG 
				if(tag != null ) {
					params.add(new BasicNameValuePair("tag", tag));
				}
				
				// VALUE
				if(value != null) {
					params.add(new BasicNameValuePair("value", value));
				}
				
			    // ratparam goes only with tag/init and tag/custom requests, never with
			    // install/init or install/gprf.
			    if( ( type==1 || type == 2 || type == 3) && ratParam != null && !ratParam.equals("")) {
					params.add(new BasicNameValuePair("ratparam", ratParam));
				}
				
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				
				// queue the request
				if (url != null) {
					
					// This handler binds to the calling thread's looper, which is the main looper
					// for every caller here.
					HttpRequestTask task = new HttpRequestTask(new Handler() {
				           @Override
				           public void handleMessage(Message msg){
				        	   try {
				        		   int resultCode = msg.what;
				        	   } catch (Exception e) {
							}
				        	   
				           }
					});
					task.requestType = 1;
					task.requestUrl = url;
					task.formEntity = ent;
					TaskQueue queue = TaskQueue.getInstance();
					// The task joins the shared pending list. A thread is started for the oldest
					// pending task only while fewer than five tasks are recorded as running;
					// otherwise the new task waits in pending.
					queue.pending.add(task);
					if(queue.running.size() < 5) { // MAX 5
						queue.runNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}
	
	/**
	 * With a cached ID the handler gets an immediate empty what-0 message and sends right away;
	 * otherwise an AdvertisingIdTask starts with the handler, and the sends wait for its reply.
	 */
	private static void fetchAdvertisingId(Context context, Handler handler) {
		String gaid = getPref(context, "gaid");// from pref
		if(gaid == null || gaid.equals("")) {
			new OpenUdid.AdvertisingIdTask(context, handler).execute(new Void[0]);
		} else {
			handler.sendEmptyMessage(0);
		}
	}

}
