/*
 * Host name verifier that writes one info line and reports a match for every host name and
 * session, so no host name is ever rejected.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class IgnoreHostNameVerifier implements HostnameVerifier {
	private static final String tag = "adyen-lib-" + IgnoreHostNameVerifier.class.getSimpleName();

	@SuppressWarnings("unused")
	@Override
	public boolean verify(final String hostname, final SSLSession sslSession) {
		Log.i(tag, "host name verification ignored");
		return true;
	}
}
