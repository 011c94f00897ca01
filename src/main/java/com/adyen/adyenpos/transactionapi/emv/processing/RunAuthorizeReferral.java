/*
 * Sends an authoriseReferral modification for an earlier payment to the payment service and
 * returns the parsed ModificationResponse. The request is built from the stored merchant account
 * plus the payment's authorisation code and PSP reference. The method never throws: exceptions and
 * unusable replies are logged and turned into an error text on the returned object, so callers
 * must check that error rather than catch.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.AuthorizeReferralRequest;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.library.Payment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class RunAuthorizeReferral {
	private static final String tag = "adyen-lib-" + RunAuthorizeReferral.class.getSimpleName();

	public static ModificationResponse run(final Context context, final Payment authorizeReferralPayment) {
		final AuthorizeReferralRequest authorizeReferralRequest = createRefundPaymentRequest(context, authorizeReferralPayment);
		ModificationResponse authorizeReferralResponse = new ModificationResponse();
		String soapResponse = null;

		try {
			soapResponse = (String) RunSoapRequest.exchangeWithPspPayment("authoriseReferral", authorizeReferralRequest.getXmlMessage(), context);
			authorizeReferralResponse = ModificationResponse.parseXml(soapResponse);

			// A null parse result, or one with no response value, counts as failure; the error
			// text then comes from the raw body alone, with no exception message to fall back on.
			if (authorizeReferralResponse == null || authorizeReferralResponse.getResponse() == null) {
				if (authorizeReferralResponse == null) {
					authorizeReferralResponse = new ModificationResponse();
				}
				checkErrors(authorizeReferralResponse, soapResponse, null);
			}
		} catch (final Exception e) {
			LogDiagnose.e(tag, "ERROR: ", e, false);

			// parseXml may already have set the variable to null before the failure, so a fresh
			// object is made to carry the error.
			if (authorizeReferralResponse == null) {
				authorizeReferralResponse = new ModificationResponse();
			}
			checkErrors(authorizeReferralResponse, soapResponse, e.getMessage());
		}

		LogDiagnose.i(tag, String.format("run Authorize Referral[%s] completed", authorizeReferralRequest),
		       DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

		return authorizeReferralResponse;
	}

	private static AuthorizeReferralRequest createRefundPaymentRequest(final Context context, final Payment authorizeReferralPayment) {
		final Preferences preferences = new Preferences(context);
		final AuthorizeReferralRequest authorizeReferralRequest = new AuthorizeReferralRequest();
		authorizeReferralRequest.setMerchantAccount(preferences.getMerchantAccount());
		authorizeReferralRequest.setAuthorisationCode(authorizeReferralPayment.getAuthorisationCode());
		authorizeReferralRequest.setOriginalReference(authorizeReferralPayment.getPspReference());

		return authorizeReferralRequest;
	}

	/**
	 * Takes the first non-empty error: a SOAP fault in the body, else an HTML error in the body,
	 * else text extracted from the exception message.
	 */
	private static void checkErrors(final ModificationResponse refundPaymentResponse, final String soapResponse, final String exceptionMessage) {
		String errorMessage = Util.getSoapError(soapResponse);
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = Util.getHtmlError(soapResponse);
		}
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = Util.extractExceptionMessage(exceptionMessage);
		}
		refundPaymentResponse.setError(errorMessage);
	}
}
