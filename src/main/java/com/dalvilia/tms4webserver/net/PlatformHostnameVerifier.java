/*
 * Answers each host name check for SecureHttpClient's connections by handing it to the JVM-wide
 * default HttpsURLConnection verifier.
 */
package com.dalvilia.tms4webserver.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier
{
	final SecureHttpClient client;
	
	PlatformHostnameVerifier(SecureHttpClient client) {
		this.client = client;
	}
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// The default is looked up on every call, so a later change to it takes effect here too.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session); // platform host name verification
	}
}
