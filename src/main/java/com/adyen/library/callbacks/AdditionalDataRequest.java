package com.adyen.library.callbacks;

import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;

import java.util.Map;

/**
 * The additional data the terminal reported, with the transaction amount. Either may be null.
 */
public class AdditionalDataRequest extends GenericCallbackRequest {

    private Map<String, String> additionalData;
    private Amount amount;

    /**
     * Map of name/value pairs.
     *
     * @return key value pairs of name/values
     */
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return debug();
    }

    /**
     * One line per entry, each value shortened by Util.getCondensedString.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nAdditionalDataRequest\n");
        sb.append("-----------------------------\n");
        sb.append("amount                         : ").append(amount).append("\n");
        if (additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data                : ").append(entry.getKey()).append("=").
                        append(Util.getCondensedString(entry.getValue())).append("\n");
            }
        }
        return sb.toString();
    }
}
