/*
 * Extends the inherited sync item with a creation timestamp and renders terminal id, batch id,
 * partial flag and that timestamp as a framed log block.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import java.util.Date;

public class SyncItem extends com.adyen.services.posregistersync.SyncItem {

    private java.util.Date created; //dateTime


    /**
     * Get created
     *
     * @return created
     */
    public Date getCreated() {
        return this.created;
    }

    /**
     * Set created
     *
     * @param _created
     *            created
     */
    public void setCreated(Date _created) {
        this.created = _created;
    }

    /**
     * Returns string for logging
     *
     * @return
     *         Returns string for logging
     */
    public String debug() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n\nSyncItem\n");
        sb.append("--------\n");
        sb.append("terminalId: " + this.getTerminalId() + "\n");
        sb.append("batchId   : " + this.getBatchId() + "\n");
        sb.append("partial   : " + (this.getPartial() ? "true" : "false") + "\n");
        // String concatenation prints the Date through its toString, or the text "null" when
        // created was never set.
        sb.append("created   : " + this.getCreated() + "\n");
        sb.append("--------\n");

        return sb.toString();
    }

}
