/*
 * Response to a transaction sync request, holding a PSP reference, a status and either a rejection
 * code and message or an error code and message. fillRejection and fillError each set the status
 * together with its matching pair, storing the enum constant's name as a plain string.
 * RejectionCodes ranks codes by declaration order, so when several codes apply to one transaction,
 * mostImportant keeps the earliest one.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class TransactionSyncResponse {
    /**
     * JAXB treats pspReference and status as required elements; the four code and message strings
     * are optional and stay null unless filled.
     */
    @XmlElement(required = true)
    private String pspReference;
    @XmlElement(required = true)
    private TransactionSyncStatus status;
    private String rejectionCode;
    private String rejectionMessage;
    private String errorCode;
    private String errorMessage;

    public static enum TransactionSyncStatus {
        ACCEPTED,
        PARTIAL_REJECTED,
        FULLY_REJECTED,
        ERROR
    }

    /**
     * Declaration order is the priority order used by mostImportant: Internal ranks highest and
     * ParsingFailed lowest, so inserting or reordering a constant changes the ranking.
     */
    public static enum RejectionCodes {
        Internal,
        TerminalConfigurationProblem,
        TerminalNotInPartialMode,
        ParsingFailed,
        ;


             /**
              * If otherCode has a lower ordinal than this rejection code return otherCode. Else return this instead.
              * @param otherCode  another rejection code for the same transaction, may be null
              * @return the one of the two rejection codes with the lowest ordinal
              */
             public RejectionCodes mostImportant(RejectionCodes otherCode){
                    // Example: TerminalNotInPartialMode.mostImportant(Internal) returns Internal
                    // because ordinal 0 is below 2, while Internal.mostImportant(ParsingFailed)
                    // and Internal.mostImportant(null) both return Internal.
                    if (otherCode != null && otherCode.ordinal() < ordinal()){
                        return otherCode;
                    }
                    return this;
             }
        }

    public static enum ErrorCodes {
        Internal,
        NotAllowed,
        EmptySyncList
    }


    public void fillRejection(boolean allRejected, RejectionCodes code, String message) {
        // allRejected picks FULLY_REJECTED or PARTIAL_REJECTED; code must be non-null because its
        // name() is stored, and the error fields keep whatever they held.
        this.status = allRejected ? TransactionSyncStatus.FULLY_REJECTED : TransactionSyncStatus.PARTIAL_REJECTED;
        this.rejectionCode = code.name();
        this.rejectionMessage = message;
    }

    public void fillError(ErrorCodes code, String message) {
        // code must be non-null because its name() becomes the stored string; the rejection fields
        // are not touched.
        this.status = TransactionSyncStatus.ERROR;
        this.errorCode = code.name();
        this.errorMessage = message;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public TransactionSyncStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionSyncStatus status) {
        this.status = status;
    }

    public String getRejectionCode() {
        return rejectionCode;
    }

    public void setRejectionCode(String rejectionCode) {
        this.rejectionCode = rejectionCode;
    }

    public String getRejectionMessage() {
        return rejectionMessage;
    }

    public void setRejectionMessage(String rejectionMessage) {
        this.rejectionMessage = rejectionMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
