/*
 * Asks the payment device to open a tender for a transaction through the createTender SOAP action
 * and returns the parsed CreateTenderResponse. The public run builds the request from
 * TransactionData, adding the stored merchant account and the device's terminal ID. It then hands
 * off to the private overload that does the exchange. Start and end are logged against the tender
 * reference. On any exception the error is logged and null is returned, so callers must handle a
 * null response.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.util.LogTransaction;
import com.adyen.xmlmessage.CreateTenderRequest;
import com.adyen.xmlmessage.CreateTenderResponse;

public class RunCreateTender {
	private static final String tag = "adyen-lib-" + RunCreateTender.class.getSimpleName();

	public static CreateTenderResponse run(final TransactionData transactionData, final Context context) {
		LogTransaction.i(tag, "run CreateTender (TransactionData) started", transactionData.getTenderReference());

		final CreateTenderRequest createTenderRequest = createCreateTenderRequest(transactionData, context);
		final CreateTenderResponse createTenderResponse = run(createTenderRequest, transactionData, context);

		LogTransaction.i(tag, "run CreateTender (TransactionData) completed", transactionData.getTenderReference());

		return createTenderResponse;
	}

	private static CreateTenderResponse run(final CreateTenderRequest createTenderRequest,
			final TransactionData transactionData, final Context context) {
		// Stays null if the exchange or the parsing throws; a null from parseXml is passed through
		// unchanged.
		CreateTenderResponse createTenderResponse = null;
		try {
			final String soapResponse = (String) RunSoapRequest.exchangeWithDevice("createTender", createTenderRequest.getXmlMessage(), context);

			createTenderResponse = CreateTenderResponse.parseXml(soapResponse);
		} catch (final Exception e) {
			// The error is logged with the tender reference so it can be traced to this
			// transaction.
			LogTransaction.e(tag, "ERROR: ", e, transactionData.getTenderReference());
		}

		return createTenderResponse;
	}

	private static CreateTenderRequest createCreateTenderRequest(final TransactionData transactionData,
			final Context context) {
		// Merchant account and terminal ID come from stored preferences rather than from
		// TransactionData; every other field is copied across one to one.
		final Preferences preferences = new Preferences(context);
		final CreateTenderRequest createTenderRequest = new CreateTenderRequest();

		createTenderRequest.setMerchantAccount(preferences.getMerchantAccount());
		createTenderRequest.setTerminalId(new DevicePreferences(context).getTerminalId());
		createTenderRequest.setReference(transactionData.getMerchantReference());
		createTenderRequest.setShopperReference(transactionData.getShopperReference());
		createTenderRequest.setShopperEmail(transactionData.getShopperEmail());
		createTenderRequest.setTransactionType(transactionData.getTransactionType());
		createTenderRequest.setAmount(transactionData.getAmount());
		createTenderRequest.setGratuityAmount(transactionData.getGratuityAmount());
		createTenderRequest.setTenderOptions(transactionData.getTenderOptions());
		createTenderRequest.setRecurring(transactionData.getRecurring());
		createTenderRequest.setAdditionalData(transactionData.getAdditionalData());
		createTenderRequest.setStore(transactionData.getStore());

		return createTenderRequest;
	}
}
