/*
 * Queries one payment terminal's transaction store through the txStoreQuery SOAP action. The three
 * run overloads differ only in how LastTransactionsRequest is built: with the default count, with
 * an explicit number of payments, or with one tender reference. The last overload returns that
 * transaction's details instead of a list. All of them share getRawResponse, addressed to the
 * given terminal, and unlike the other runners here they let every exception reach the caller.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.LastTransactionsRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.LastTransactionsResponse;
import com.adyen.library.DeviceInfo;
import com.adyen.library.Transaction;
import com.adyen.library.TransactionDetails;

import java.util.List;

public class RunGetLastTransactions {
	public static List<Transaction> run(final Context context, final String merchantAccount, final DeviceInfo terminal) throws Exception {
		// The request identifies the terminal by its friendly name.
		final LastTransactionsRequest lastTransactionsRequest = new LastTransactionsRequest(merchantAccount, terminal.getFriendlyName());
		final String soapResponse = getRawResponse(context, lastTransactionsRequest, terminal);

		return LastTransactionsResponse.getListOfTransactions(soapResponse);
	}

	public static List<Transaction> run(final Context context, final String merchantAccount, final DeviceInfo terminal,
			final int numberOfPayments) throws Exception {
		final LastTransactionsRequest lastTransactionsRequest = new LastTransactionsRequest(merchantAccount, terminal.getFriendlyName(), numberOfPayments);
		final String soapResponse = getRawResponse(context, lastTransactionsRequest, terminal);

		return LastTransactionsResponse.getListOfTransactions(soapResponse);
	}

	public static TransactionDetails run(final Context context, final String merchantAccount, final DeviceInfo terminal,
			final String tenderReference) throws Exception {
		final LastTransactionsRequest lastTransactionsRequest = new LastTransactionsRequest(merchantAccount, terminal.getFriendlyName(), tenderReference);
		final String soapResponse = getRawResponse(context, lastTransactionsRequest, terminal);

		return LastTransactionsResponse.getTransactionDetails(soapResponse);
	}

	private static String getRawResponse(final Context context, final LastTransactionsRequest lastTransactionsRequest,
			final DeviceInfo terminal) throws Exception {
		// Unlike the createTender exchange, this call passes the terminal explicitly along with a
		// true flag.
		return (String) RunSoapRequest.exchangeWithDevice("txStoreQuery", lastTransactionsRequest.getXmlMessage(), terminal, context, true);
	}
}
