/*
 * Lets SecureHttpClient install the JVM's default X509 trust manager in its own SSL context. The
 * default manager is looked up once, at construction. Every client check, server check and issuer
 * query is then passed to it unchanged.
 */
package com.dalvilia.tms4webserver.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager
{	
	final SecureHttpClient client;
	private final X509TrustManager platformTrustManager;
	
	PlatformTrustManager(SecureHttpClient client) {
		this.client = client;
		this.platformTrustManager = loadPlatformTrustManager();
	}
	
	private static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			factory.init((KeyStore) null);
			// The first X509TrustManager the factory returns is the one used.
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			// Errors getting or initialising the factory, or finding no X509 manager, end
			// construction with IllegalStateException, so no instance exists without a manager to
			// delegate to.
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platformTrustManager.getAcceptedIssuers(); // platform trusted issuers
	}

}
