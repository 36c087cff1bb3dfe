/*
 * Opens HTTPS connections that rely on the platform trust store and the platform host name check.
 * Each openConnection call first builds a fresh SSLContext around a PlatformTrustManager and makes
 * its socket factory the JVM-wide default for HttpsURLConnection. It then opens the URL and
 * applies the shared hostnameVerifier and the timeouts. The protocol name for the context comes
 * from unscrambleString, which decodes a slice of the static encodedChars table.
 */
package com.dalvilia.tms4webserver.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SecureHttpClient {
	private static char[] encodedChars;
	private static int counterPrimary;
	private static int counterSecondary;
	
	static {
		counterPrimary = 0;
		counterSecondary = 1;
		
		encodedChars = ")OP".toCharArray();
	}
	
	final HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier(this);
	
	private void installPlatformTrust() {
		try {
			TrustManager[] trustManagers = new TrustManager[] { new PlatformTrustManager(this) };
			// The params give offset 0, length 3, shift 0 and rotation 0, with odd bits 1,1,0 and
			// reversal, so only the difference decoding and the reversal run.
			SSLContext sslContext = SSLContext.getInstance(unscrambleString(true, new int[]{0, 3, 0, 0}, new byte[]{1, 1, 0}).intern());
			sslContext.init(null, trustManagers, new SecureRandom());
			// This replaces the default for every HttpsURLConnection in the JVM, not just the ones
			// this client opens.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e2) {
			// On failure the earlier default socket factory stays and openConnection still goes
			// on.
			e2.printStackTrace();
		}
	}
	
	// Decodes a slice of encodedChars: params holds offset, length, subtracted shift and rotation.
	// Steps: undo the running-difference encoding (using oddBits), rotate left, optionally reverse, subtract shift.
	// The counters only change static state and do not affect the result.
	private static String unscrambleString(boolean reverse, int[] params, byte[] oddBits) {
		int offset = params[0];
		int length = params[1];
		int shift = params[2];
		int rotation = params[3];
		
		char[] chars = new char[length];
		// offset+length must lie within encodedChars, or arraycopy throws.
		System.arraycopy(encodedChars, offset, chars, 0, length);
		
		if (oddBits != null) {
			counterSecondary = (counterPrimary + 7) % 128;
			char[] decoded = new char[length];
			counterSecondary = (counterPrimary + 83) % 128;
			
			char previous = 0;
			for (int i = 0; i < length; i++) {
				if (oddBits[i] == 1) {
					// Each output char depends on the one decoded before it, so oddBits needs at
					// least length entries.
					decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
					counterPrimary = (counterSecondary + 21) % 128;
				} else {
					decoded[i] = (char) ((chars[i] << 1) - previous);
					counterPrimary = (counterSecondary + 107) % 128;
				}
				previous = decoded[i];
			}
			
			counterPrimary = (counterSecondary + 77) % 128;
			chars = decoded;
		}
		
		boolean skipCounterUpdate = false;
		if (rotation > 0) {
			counterSecondary = (counterPrimary + 103) % 128;
			// Rotation must be at most length; e.g. length 3 and rotation 1 turn abc into bca.
			char[] head = Arrays.copyOfRange(chars, 0, rotation);
			char[] tail = Arrays.copyOfRange(chars, rotation, length);
			int tailLength = length - rotation;
			System.arraycopy(tail, 0, chars, 0, tailLength);
			System.arraycopy(head, 0, chars, tailLength, rotation);
			
			int step = counterPrimary + 107;
			counterSecondary = step % 128;
			skipCounterUpdate = step % 2 == 0;
		}
		
		char[] result;
		if (reverse) {
			if (!skipCounterUpdate) {
				counterSecondary = (counterPrimary + 89) % 128;
			}
			result = new char[length];
			for (int i = 0; i < length; i++) {
				counterPrimary = (counterSecondary + 45) % 128;
				result[i] = chars[length - i - 1];
			}
		} else {
			result = chars;
		}
		
		if (shift > 0) {
			counterPrimary = (counterSecondary + 21) % 128;
			counterSecondary = (counterPrimary + 87) % 128;
			for (int i = 0; i < length; i++) {
				result[i] -= shift;
			}
		}
		
		return new String(result);
	}	
	
	/**
	 * Returns null if the URL is malformed or opening throws IOException.
	 */
	public HttpsURLConnection openConnection(String urlStr, int connectTimeout, int readTimeout) {
		installPlatformTrust();
		
		HttpsURLConnection conn = null;
		try
		{
			URL url = new URL(urlStr);
			// No network contact happens yet, so the timeouts set below still apply when
			// connecting.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(hostnameVerifier);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			conn = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			conn = null;
		}

		return conn;
	}
}
