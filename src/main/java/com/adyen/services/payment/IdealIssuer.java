package com.adyen.services.payment;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Class to hold an ideal issuer.
 */
public class IdealIssuer {

    /**
     * Plain strings with no validation; the setters and constructor store values as given.
     */
    private String issuerId;
    private String issuerName;
    private String issuerList;
    @SoapVersion(addedInVersion = 2)
    private String oldIssuerId;
    @SoapVersion(addedInVersion = 2)
    private String newIssuerId;

    /**
     * Constructor.
     */
    public IdealIssuer() {
    }

    /**
     * Constructor.
     * @param issuerId
     * @param issuerName
     * @param issuerList
     * @param oldIssuerId
     * @param newIssuerId
     */
    public IdealIssuer(String issuerId, String issuerName, String issuerList,
            String oldIssuerId, String newIssuerId) {
        // All five values are stored as given, including nulls.
        this.issuerId = issuerId;
        this.issuerName = issuerName;
        this.issuerList = issuerList;
        this.oldIssuerId = oldIssuerId;
        this.newIssuerId = newIssuerId;
    }

    /**
     * @return the issuerId
     */
    public String getIssuerId() {
        return issuerId;
    }

    /**
     * @param issuerId the issuerId to set
     */
    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    /**
     * @return the issuerName
     */
    public String getIssuerName() {
        return issuerName;
    }

    /**
     * @param issuerName the issuerName to set
     */
    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    /**
     * @return the issuerList
     */
    public String getIssuerList() {
        return issuerList;
    }

    /**
     * @param issuerList the issuerList to set
     */
    public void setIssuerList(String issuerList) {
        this.issuerList = issuerList;
    }

    /**
     * @return the oldIssuerId
     */
    public String getOldIssuerId() {
        return oldIssuerId;
    }

    /**
     * @param oldIssuerId the oldIssuerId to set
     */
    public void setOldIssuerId(String oldIssuerId) {
        this.oldIssuerId = oldIssuerId;
    }

    /**
     * @return the newIssuerId
     */
    public String getNewIssuerId() {
        return newIssuerId;
    }

    /**
     * @param newIssuerId the newIssuerId to set
     */
    public void setNewIssuerId(String newIssuerId) {
        this.newIssuerId = newIssuerId;
    }

    @Override
    public String toString() {
        // Lists every field, writing nulls as "null". Unlike the card classes, this holds no card
        // data, so nothing is hidden.
        StringBuilder sb = new StringBuilder();
        sb.append("IdealIssuer=[");
        sb.append("issuerId=").append(issuerId);
        sb.append(",issuerName=").append(issuerName);
        sb.append(",issuerList=").append(issuerList);
        sb.append(",oldIssuerId=").append(oldIssuerId);
        sb.append(",newIssuerId=").append(newIssuerId);
        sb.append("]");
        return sb.toString();
    }


}
