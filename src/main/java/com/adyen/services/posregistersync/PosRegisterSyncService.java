package com.adyen.services.posregistersync;

/**
 * The PSP's sync service. RunSoapRequest.exchange looks an operation up here by its method name
 * and sends nothing when the name is absent, so every operation the app sends must be declared,
 * under exactly that name.
 */
public interface PosRegisterSyncService {

	SyncActionResponse syncAction(SyncActionRequest request);

	BatchSyncResponse batchSync(BatchSyncRequest request);

	TransactionSyncResponse transactionSync(TransactionSyncRequest request);

	LogSyncResponse logSync(LogSyncRequest request);

	DiagnoseSyncResponse diagnoseSync(DiagnoseSyncRequest request);
}
