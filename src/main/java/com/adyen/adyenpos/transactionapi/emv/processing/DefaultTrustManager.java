/*
 * Trust manager that accepts any certificate chain without inspecting it: both check methods only
 * write an info log line and never throw, and the list of accepted issuers is empty.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DefaultTrustManager implements X509TrustManager {
	private static final String tag = "adyen-lib-" + DefaultTrustManager.class.getSimpleName();

	@SuppressWarnings("unused")
	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificate, String s) throws CertificateException {
		Log.i(tag, "client certificate trusted, not checked though");
	}

	@SuppressWarnings("unused")
	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificate, String s) throws CertificateException {
		Log.i(tag, "server certificate trusted, not checked though");
	}

	/**
	 * Returns a new zero-length array on each call rather than null, so a caller looping over the
	 * issuers sees none.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		Log.i(tag, "no x509Certificate returned, by choice");
		return new X509Certificate[0];
	}
}
