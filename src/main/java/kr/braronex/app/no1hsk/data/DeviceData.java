package kr.braronex.app.no1hsk.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The device's identity as the DRM files are bound to it: the IMEI and the Wi-Fi MAC address.
 * Encryption (downloads, policy re-encryption) and playback both read them here, so they always
 * agree. Either may be null when the device does not give it.
 */
public class DeviceData {
	private final Context mContext;

	public DeviceData(Context context) {
		mContext = context;
	}

	/** The IMEI from TelephonyManager, or null (no phone, or the phone-state permission is missing). */
	public String getDeviceID() {
		TelephonyManager tel = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tel.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The Wi-Fi MAC address without the colons, e.g. "00:11:22:33:44:55" gives "001122334455"; or null. */
	public String getMacAddress() {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAddress = info.getMacAddress();
		if (macAddress != null) {
			macAddress = macAddress.replaceAll(":", "");
		}
		return macAddress;
	}
}
