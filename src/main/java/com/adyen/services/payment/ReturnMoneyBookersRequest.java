package com.adyen.services.payment;

import com.adyen.framework.acm.Request;

/**
 * Returns money through MoneyBookers
 *
 */
public class ReturnMoneyBookersRequest extends AbstractPaymentRequest implements Request {
    
    /**
     * The transaction ID to return.
     */
    private String transaction_id;
    
    /**
     * The msid of the transaction to return.
     */
    private String msid;
    
    
    /**
     * Gets transaction_id
     * 
     * @return transaction_id
     */
    public String getTransaction_id() {
        // The underscore is part of the accessor names, so the bean property is transaction_id.
        // Renaming these accessors renames the property.
        return transaction_id;
    }

    /**
     * Sets transaction_id
     * 
     * @param id the payment ID.
     */
    public void setTransaction_id(String id) {
        this.transaction_id = id;
    }
    
    /**
     * Gets msid
     * 
     * @return the msid
     */
    public String getMsid() {
        return msid;
    }

    /**
     * Sets msid
     * 
     * @param msid the msid
     */
    public void setMsid(String msid) {
        this.msid = msid;
    }

}
