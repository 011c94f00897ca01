package com.adyen.posregister;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.LastTransactionsRequest;
import com.adyen.library.Transaction;

import java.util.List;

/**
 * The terminal's POS register service. RunSoapRequest.exchange looks an operation up here by its
 * method name and sends nothing when the name is absent, so every operation the app sends must be
 * declared, under exactly that name.
 */
public interface PosRegisterService {

	IdentifyPaymentDeviceResponse identifyPaymentDevice(IdentifyPaymentDeviceRequest request);

	CreateTenderResponse createTender(CreateTenderRequest request);

	StatusTenderResponse statusTender(StatusTenderRequest request);

	UpdateTenderResponse updateTender(UpdateTenderRequest request);

	SynchroniseResponse synchronise(SynchroniseRequest request);

	/**
	 * The terminal's last transactions, or the one with the tender reference the request names.
	 */
	List<Transaction> txStoreQuery(LastTransactionsRequest request);
}
