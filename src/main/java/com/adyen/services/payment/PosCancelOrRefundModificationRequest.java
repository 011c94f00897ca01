package com.adyen.services.payment;

/**
 * Represents a modifyRequest Pos CancelOrRefund
 *
 */
public class PosCancelOrRefundModificationRequest extends ModificationRequest {
    /*
     * Optional POS data used to cancel or refund an authorised amount.
     */

    private PosRequestData posRequestData;

    /**
     * Get the POSData Object
     *
     * @return the POSData object
     */
    public PosRequestData getPosRequestData() {
        return posRequestData;
    }

    /**
     * Set the POSData Object
     *
     * @param posRequestData the POSData Object
     */
    public void setPosRequestData(PosRequestData posRequestData) {
        this.posRequestData = posRequestData;
    }

    /**
     * The POS block is added only when posRequestData is set. Without it the output is exactly the
     * parent's toString.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(super.toString());

        if (posRequestData != null) {
            // Lists each POS field by name. A field added to PosRequestData does not appear here
            // unless it is appended.
            sb.append(",posRequestData[")
                .append("amountAuthorised=").append(posRequestData.getAmountAuthorised())
                .append(",originatorsTransactionReference=").append(posRequestData.getOriginatorsTransactionReference())
                .append(",srcId=").append(posRequestData.getSrcId())
                .append(",tenderReference=").append(posRequestData.getTenderReference())
                .append(",terminalIdentification=").append(posRequestData.getTerminalIdentification())
                .append(",transactionType=").append(posRequestData.getTransactionType())
                .append(",trxRefNum=").append(posRequestData.getTrxRefNum())
                .append(",uniqueTerminalId=").append(posRequestData.getUniqueTerminalId())
                .append("]");
        }

        return sb.toString();
    }

}
