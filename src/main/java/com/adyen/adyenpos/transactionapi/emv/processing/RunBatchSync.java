/*
 * Posts pending sync batches to the payment service through batchSync. When the service answers
 * ACCEPTED, it deletes every batch listed in the request from the local SyncActionDAO store. The
 * request is kept in a static field that processResults reads, so run must store it before
 * processing. Any failure is logged and yields a null response.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.BatchSync;

public class RunBatchSync {
	private static final String tag = "adyen-lib-" + RunBatchSync.class.getSimpleName();
	private static BatchSyncRequest request;

	public static BatchSyncResponse run(final BatchSyncRequest batchSyncRequest, final Context context) {
		request = batchSyncRequest;

		Log.i(tag, "run BatchSync started");
		BatchSyncResponse batchSyncResponse = null;
		try {
			final String soapResponse = (String) RunSoapRequest.exchangeWithPspSync("batchSync", batchSyncRequest.getXmlMessage(), context);
			batchSyncResponse = BatchSyncResponse.parseXml(soapResponse);
			if (batchSyncResponse != null) {
				processResults(batchSyncResponse);
			} else {
				Log.i(tag, "response: NULL");
			}
		} catch (final Exception e) {
			LogDiagnose.e(tag, "ERROR: ", e, false);
		}
		Log.i(tag, "run BatchSync completed");

		return batchSyncResponse;
	}

	private static void processResults(final BatchSyncResponse batchSyncResponse) {
		// Any status other than ACCEPTED leaves the local batches untouched.
		if (com.adyen.services.posregistersync.BatchSyncResponse.BatchSyncStatus.ACCEPTED.equals(batchSyncResponse.getStatus())) {
			for (final BatchSync batch : request.getBatchSyncList()) {
				SyncActionDAO.getInstance().deleteBatch(batch.getBatchId(), batch.getTerminalId());
			}
		}
	}
}
