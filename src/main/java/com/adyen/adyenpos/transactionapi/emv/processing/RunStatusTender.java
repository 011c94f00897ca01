/*
 * Asks the payment device for the status of one tender, identified by its tender reference, and
 * returns the parsed StatusTenderResponse. The public run builds a single request from the stored
 * merchant account, the device terminal id and the transaction's tender reference, then resends it
 * while no response has arrived or the refusal reason reports a timeout or no connection. After a
 * connectivity failure, each attempt first reconnects the device or, with eager connection
 * enabled, waits three seconds, and skips the query if the library is still disconnected. Every
 * response received has its additional data handed to processResults, which stores transaction and
 * batch data through SyncActionDAO.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.xmlmessage.StatusTenderRequest;
import com.adyen.xmlmessage.StatusTenderResponse;

import java.io.IOException;
import java.util.Map;

public class RunStatusTender {

	private final static String tag = "adyen-lib-" + RunStatusTender.class.getSimpleName();
	/**
	 * Because the loop runs i from 0 through this value inclusive, a status query is tried at most
	 * 11 times: one first attempt plus 10 retries.
	 */
	private static final int NUMBER_OF_RETRIES = 10;

	/**
	 * check the status of a payment with the device - repeatedly,<br>
	 * on a connectivity problem the device is reconnected (or, with eager connection enabled, we wait)<br>
	 * before the next attempt
	 * 
	 * @param transactionData
	 *          - the transaction to work with
	 * @param context
	 *          - Context to get application resources.
	 * @return the status tender response, or null if none was received
	 */
	public static StatusTenderResponse run(TransactionData transactionData, Context context) {
		LogTransaction.i(tag, "run StatusTender (TransactionData) started", transactionData.getTenderReference());

		StatusTenderRequest sendRequest = createStatusTenderRequest(transactionData, context);

		StatusTenderResponse commResponse = null;
		// The check ignores case, and a response with any other refusal reason, including none,
		// ends the loop, so only a null response or a connectivity refusal leads to another
		// attempt.
		for (int i = 0; i <= NUMBER_OF_RETRIES && (commResponse == null || "Got timeout".equalsIgnoreCase(commResponse.getRefusalReason())
				|| "No connection available".equalsIgnoreCase(commResponse.getRefusalReason())); i++) {

			AdyenLibraryInterface lib;

			// skip checking status if there is connectivity problem
			boolean skipQuery = false;
			try {
				lib = LibraryReal.getLib();

				// On the first pass commResponse is null, so only isConnected decides; after a
				// timeout or no-connection response the link is treated as broken even if the
				// library reports it as connected.
				if (!lib.isConnected()
						|| (commResponse != null && ("Got timeout".equalsIgnoreCase(commResponse.getRefusalReason()) || "No connection available"
								.equalsIgnoreCase(commResponse.getRefusalReason())))) {
					LogTransaction.e(tag, "run StatusTender - connection problem.", commResponse == null ? null : commResponse.getTenderReference());
					skipQuery = true;
					if (!lib.isEagerConnectionEnabled()) {
						lib.connectDevice();
					} else {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							LogTransaction.e(tag, "", e, transactionData.getTenderReference());
						}
					}
					// This overwrites the earlier true, so if the reconnect or the wait restored
					// the link, the query still runs in this same pass.
					skipQuery = !lib.isConnected();
				}
			} catch (IOException e) {
				// If connectDevice throws, skipQuery is still true and this pass is skipped; if
				// getLib or isConnected throws first, skipQuery is false and the query is sent
				// anyway.
				LogTransaction.e(tag, "", e, transactionData.getTenderReference());
			} catch (NoDefaultDeviceException e) {
				LogTransaction.e(tag, "", e, transactionData.getTenderReference());
			} catch (NotYetRegisteredException e) {
				LogTransaction.e(tag, "", e, transactionData.getTenderReference());
			}

			if (!skipQuery) {
				commResponse = run(sendRequest, transactionData, context);
			} else{
				LogTransaction.w(tag, "run StatusTender - skipping querying status, there is connectivity problem.", commResponse == null ? null : commResponse.getTenderReference());
			}

			LogTransaction.i(tag, "Reattempting RunStatusTender. Attempt: " + (i+1), sendRequest.getTenderReference());
			// i reaches NUMBER_OF_RETRIES only on the last allowed pass, and the loop ends after
			// it whatever the response was.
			if(i == NUMBER_OF_RETRIES){
				LogTransaction.w(tag, "Max number of attempts reached", commResponse == null ? null : commResponse.getTenderReference());
			}
		}

		LogTransaction.i(tag, "run StatusTender (TransactionData) completed", transactionData.getTenderReference());
		return commResponse;
	}

	/**
	 * Any exception from the exchange or the parsing is logged and swallowed; commResponse then
	 * stays null, which makes the outer loop try again.
	 */
	private static StatusTenderResponse run(StatusTenderRequest sendRequest, TransactionData transactionData, Context context) {

		StatusTenderResponse commResponse = null;
		try {
			Object commDataObj = RunSoapRequest.exchangeWithDevice("statusTender", sendRequest.getXmlMessage(), context);

			// The device exchange returns the response body as a String, so this cast holds for
			// every reply it receives.
			String dataStr = (String) commDataObj;
			commResponse = StatusTenderResponse.parseXml(dataStr);

			processResults(commResponse, transactionData, context);

		} catch (Exception e) {
			LogTransaction.e(tag, "ERROR: ", e, transactionData.getTenderReference());
		}
		return commResponse;

	}

	private static StatusTenderRequest createStatusTenderRequest(TransactionData transactionData, Context context) {

		Preferences prefs = new Preferences(context);

		StatusTenderRequest sendRequest = new StatusTenderRequest();

		sendRequest.setMerchantAccount(prefs.getMerchantAccount());
		DevicePreferences devicePrefs = new DevicePreferences(context);
		sendRequest.setTerminalId(devicePrefs.getTerminalId());
		sendRequest.setTenderReference(transactionData.getTenderReference());

		return sendRequest;
	}

	/**
	 * The two stores are independent. Transaction data needs batchId, transactionId and
	 * transactionData, while batch data needs batchId and syncToProcessorData, so one response may
	 * trigger both, one or neither. Each store catches its own failure, so a failed transaction
	 * store does not stop the batch store.
	 */
	private static void processResults(StatusTenderResponse commResponse, TransactionData transactionData, Context context) {

		if (commResponse != null && commResponse.getAdditionalData() != null) {

			DevicePreferences devicePreferences = new DevicePreferences(context);
			Map<String, String> addData = commResponse.getAdditionalData();

			if (addData.containsKey("batchId")
					&& addData.containsKey("transactionId")
					&& addData.containsKey("transactionData")) {
				// store the latest transaction data
				try {
					SyncActionDAO.getInstance().storeTransaction(devicePreferences.getTerminalId(),
							addData.get("transactionId"),
							addData.get("batchId"),
							addData.get("transactionData"));
				} catch (Exception e) {
					LogTransaction.e(tag, String.format("could not store transaction[%s/%s/%s]",
							devicePreferences.getTerminalId(), addData.get("batchId"),
							addData.get("transactionId")), e, transactionData.getTenderReference());
				}
			}

			if (addData.containsKey("batchId")
					&& addData.containsKey("syncToProcessorData")) {
				try {
					SyncActionDAO.getInstance().storeBatch(devicePreferences.getTerminalId(),
							addData.get("batchId"),
							addData.get("syncToProcessorData"));
				} catch (Exception e) {
					LogTransaction.e(tag, String.format("could not store batch[%s/%s]", devicePreferences.getTerminalId(),
							addData.get("batchId")), e, transactionData.getTenderReference());
				}
			}
		}
	}

}
