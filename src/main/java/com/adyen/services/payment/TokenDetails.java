/*
 * Holds a token's data type and a map of its fields, flattens them into "token."-prefixed
 * name-value pairs for the payment details summary, and passes both to TokenData.createTokenData
 * to build a TokenData.
 */
package com.adyen.services.payment;

import com.adyen.services.recharge.impl.TokenData;
import com.adyen.util.NameValuePair;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bean class for holding the token details.
 **/
@XStreamAlias("tokenDetails")
public class TokenDetails implements PaymentDetailsSummary {

    private String tokenDataType;

    private Map<String, String> tokenData;

    @Override
    public List<NameValuePair> createSummary() {
        List<NameValuePair> summary = new ArrayList<NameValuePair>();

        // The data type entry always comes first, even when tokenDataType is null.
        summary.add(new NameValuePair("token.dataType", tokenDataType));

        // tokenData must be set first, since a null map throws NullPointerException here and in
        // toString; entries follow the map's iteration order, so key "expiry" becomes
        // "token.expiry".
        for (Map.Entry<String, String> item : tokenData.entrySet()) {
            summary.add(new NameValuePair("token." + item.getKey(), item.getValue()));
        }

        return summary;
    }

    /**
     * @return the tokenDataType
     */
    public String getTokenDataType() {
        return tokenDataType;
    }

    /**
     * @param tokenDataType tokenDataType
     */
    public void setTokenDataType(String tokenDataType) {
        this.tokenDataType = tokenDataType;
    }

    /**
     * @return the tokenData
     */
    public Map<String, String> getTokenData() {
        return tokenData;
    }

    /**
     * @param tokenData tokenData
     */
    public void setTokenData(Map<String, String> tokenData) {
        this.tokenData = tokenData;
    }

    @Override
    public String toString() {
        return "TokenDetails [tokenDataType: " + tokenDataType + ", tokenData: " + tokenData.toString() + " ]";
    }

    public TokenData createTokenData() {
        return TokenData.createTokenData(tokenDataType, tokenData);
    }

}
