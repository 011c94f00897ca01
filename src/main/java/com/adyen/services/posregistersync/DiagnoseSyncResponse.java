package com.adyen.services.posregistersync;

/**
 * Reply to a diagnoseSync request. It carries the same fields as a logSync reply, status
 * included (DiagnoseSyncResponse.LogSyncStatus is the inherited LogSyncResponse.LogSyncStatus).
 */
public class DiagnoseSyncResponse extends LogSyncResponse {
}
