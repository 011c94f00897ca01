/*
 * Sends a cancel-or-refund or scheduled-refund modification for a point-of-sale payment and
 * returns the parsed ModificationResponse. The caller's action string, such as one of the two
 * constants, serves both as the SOAP action and as the request's constructor argument. The request
 * carries the merchant account, amount and references from RefundData, plus a PosRequestData block
 * describing the terminal transaction. Errors never escape: any exception or unusable reply is
 * logged and recorded by checkErrors as an error text on the returned object.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.CancelOrRefundPosModificationRequest;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.payment.PosRequestData;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

public class RunCancelOrRefundPosPayment {
	private static final String tag = "adyen-lib-" + RunCancelOrRefundPosPayment.class.getSimpleName();
	/**
	 * These are action names a caller can pass to run; the chosen string becomes the SOAP action.
	 */
	public static final String CANCEL_OR_REFUND = "cancelOrRefund";
	public static final String SCHEDULE_REFUND = "scheduleRefund";

	public static ModificationResponse run(final Context context, final String cancelOrRefund,
                                           final RefundData refundData) {
		final CancelOrRefundPosModificationRequest cancelOrRefundPaymentRequest = createRefundPaymentRequest(context, cancelOrRefund, refundData);
		ModificationResponse refundPaymentResponse = new ModificationResponse();
		String soapResponse = null;

		try {
			soapResponse = (String) RunSoapRequest.exchangeWithPspPos(cancelOrRefund, cancelOrRefundPaymentRequest.getXmlMessage(), context);
			refundPaymentResponse = ModificationResponse.parseXml(soapResponse);

			// A null parse result, or a response with no response value, counts as failure; the
			// error text then comes only from the raw body.
			if (refundPaymentResponse == null || refundPaymentResponse.getResponse() == null) {
				if (refundPaymentResponse == null) {
					refundPaymentResponse = new ModificationResponse();
				}
				checkErrors(refundPaymentResponse, soapResponse, null);
			}
		} catch (final Exception e) {
			LogDiagnose.e(tag, "ERROR: ", e, false);

			// parseXml may have left the variable null before the exception, so a new object is
			// created to hold the error.
			if (refundPaymentResponse == null) {
				refundPaymentResponse = new ModificationResponse();
			}
			checkErrors(refundPaymentResponse, soapResponse, e.getMessage());
		}

		LogDiagnose.i(tag, String.format("run CancelOrRefundPayment[%s] completed", cancelOrRefundPaymentRequest),
		       DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

		return refundPaymentResponse;
	}

	private static CancelOrRefundPosModificationRequest createRefundPaymentRequest(final Context context, final String cancelOrRefund,
                                                                                  final RefundData refundData) {
		final Preferences preferences = new Preferences(context);
		final CancelOrRefundPosModificationRequest cancelOrRefundPaymentRequest = new CancelOrRefundPosModificationRequest(cancelOrRefund);

		PosRequestData posRequestData = new PosRequestData();

		// A reason is attached under cancelOrRefundReason only when the message is non-empty;
		// otherwise no additional data map is set at all.
		if (!Text.isEmptyOrNull(refundData.getRefundMessage()))     {
			Map<String,String> additionalData = new HashMap<String,String>();
			additionalData.put("cancelOrRefundReason", refundData.getRefundMessage());
			cancelOrRefundPaymentRequest.setAdditionalData(additionalData);
		}

		cancelOrRefundPaymentRequest.setMerchantAccount(preferences.getMerchantAccount());
		cancelOrRefundPaymentRequest.setModificationAmount(refundData.getModificationAmount());
		cancelOrRefundPaymentRequest.setOriginalReference(refundData.getOriginalReference());
		cancelOrRefundPaymentRequest.setReference(refundData.getReference());

		// The modification amount must be non-null here, because its value is read directly; the
		// long value becomes its decimal string, so 1250 becomes "1250".
		posRequestData.setAmountAuthorised(Long.toString(refundData.getModificationAmount().getValue()));
		posRequestData.setOriginatorsTransactionReference(refundData.getOriginatorsTransactionReference());
		posRequestData.setSrcId(refundData.getSrcId());
		posRequestData.setTenderReference(refundData.getTenderReference());
		posRequestData.setTerminalIdentification(refundData.getTerminalIdentification());
		posRequestData.setTransactionType("20");
		// The tender reference fills both the tender reference and the transaction reference
		// number.
		posRequestData.setTrxRefNum(refundData.getTenderReference());
		posRequestData.setUniqueTerminalId(refundData.getUniqueTerminalId());

		cancelOrRefundPaymentRequest.setPosRequestData(posRequestData);

		return cancelOrRefundPaymentRequest;
	}

	/**
	 * Takes the first non-empty error: a SOAP fault in the body, else an HTML error in the body,
	 * else text extracted from the exception message; a null message is passed when no exception
	 * occurred.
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
