/*
 * Carries a name/value map returned with a callback response and renders it as readable text for
 * logging.
 */
package com.adyen.library.callbacks;

import com.adyen.library.util.Util;

import java.util.Map;

public class AdditionalDataResponse extends GenericCallbackResponse{


    /**
     * Stays null until setAdditionalData is called. The setter keeps the given map itself rather
     * than a copy.
     */
    private Map<String,String> additionalData;

    /**
     * Map of name/value pairs.
     *
     * @return key value pairs of name/values
     */
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    /**
     * Map of name/value pairs.
     *
     * @param additionalData The name/value pairs to be added
     */
    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }


    @Override
    public String toString() {
        return debug();
    }

    public String debug(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nAdditionalDataResponse\n");
        sb.append("-----------------------------\n");
        // A null map yields only the header lines. Otherwise each entry is printed on its own
        // line, with its value shortened by Util.getCondensedString.
        if(additionalData != null){
            for(Map.Entry<String,String> entry : additionalData.entrySet()){
                sb.append("additional data                : ").append(entry.getKey()).append("=").
                        append(Util.getCondensedString(entry.getValue())).append("\n");
            }
        }
        return sb.toString();
    }
}
