/*
 * Carries the outcome of a synchronise request: the echoed request reference, a Successful or
 * Error status, an error message and a list of batch sync entries. Fields are set through setters
 * with no checks, and debug() formats them as labelled text.
 */
package com.adyen.posregister;

import java.util.List;

public class SynchroniseResponse {
    public enum SynchroniseStatus {
        Successful, Error
    }

    private String              requestReference;
    private SynchroniseStatus   status;
    private List<BatchSync>     batchSyncList;
    private String              errorMessage;

    public String getRequestReference() {
        return requestReference;
    }

    public void setRequestReference( String requestReference ) {
        this.requestReference = requestReference;
    }

    public SynchroniseStatus getStatus() {
        return status;
    }

    public void setStatus( SynchroniseStatus status ) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append( "\n\nSynchroniseResponse\n" );
        sb.append( "-------------------\n" );
        sb.append( "Request Reference              : " + requestReference + "\n" );

        sb.append( "Synchronise Status             : " + status + "\n" );
        // Empty messages are skipped as well as null ones, so a Successful response with an empty
        // message prints no error line.
        if( errorMessage != null && errorMessage.length() != 0 ) {
            sb.append( "Error Message                  : " + errorMessage + "\n" );
        }

        if( batchSyncList != null ) {
            // Each entry adds its batch id and the length of its sync-to-processor data; a null
            // list adds no lines.
            for ( BatchSync message : batchSyncList ) {
                sb.append( "  batchSync          : " + message.getBatchId() + ", size" + message.getSyncToProcessorData().length + "\n" );
            }
        }

        return sb.toString();
    }

    public List<BatchSync> getBatchSyncList() {
        return batchSyncList;
    }

    public void setBatchSyncList( List<BatchSync> batchSyncList ) {
        this.batchSyncList = batchSyncList;
    }
}
