package com.adyen.services.payment;

import com.adyen.util.Text;

/**
 * Represents available banks for TrustPay transaction.
 *
 */
public class TrustPayBank {

    /**
     * Boolean rather than boolean, so it can be null. equals() calls equals() on it, so it must be
     * set before two banks are compared.
     */
    private Boolean onlinePayment;

    private Boolean offlinePayment;

    private String onlineNotice;

    private String bankId;

    private String name;

    private String ibUrl;

    private String countryCode;

    private String currencyCode;

    /**
     * Default constructor.
     */
    public TrustPayBank() {}

    /**
     * @param onlinePayment
     * @param offlinePayment
     * @param onlineNotice
     * @param bankId
     * @param name
     * @param ibUrl
     * @param countryCode
     * @param currencyCode
     */
    public TrustPayBank(Boolean onlinePayment, Boolean offlinePayment,
            String onlineNotice, String bankId, String name, String ibUrl,
            String countryCode, String currencyCode) {
        super();
        this.onlinePayment = onlinePayment;
        this.offlinePayment = offlinePayment;
        this.onlineNotice = onlineNotice;
        this.bankId = bankId;
        this.name = name;
        this.ibUrl = ibUrl;
        this.countryCode = countryCode;
        this.currencyCode = currencyCode;
    }

    /**
     * @return the onlinePayment
     */
    public Boolean getOnlinePayment() {
        return onlinePayment;
    }

    /**
     * @param onlinePayment the onlinePayment to set
     */
    public void setOnlinePayment(Boolean onlinePayment) {
        this.onlinePayment = onlinePayment;
    }

    /**
     * @return the offlinePayment
     */
    public Boolean getOfflinePayment() {
        return offlinePayment;
    }

    /**
     * @param offlinePayment the offlinePayment to set
     */
    public void setOfflinePayment(Boolean offlinePayment) {
        this.offlinePayment = offlinePayment;
    }

    /**
     * @return the onlineNotice
     */
    public String getOnlineNotice() {
        return onlineNotice;
    }

    /**
     * @param onlineNotice the onlineNotice to set
     */
    public void setOnlineNotice(String onlineNotice) {
        this.onlineNotice = onlineNotice;
    }

    /**
     * @return the bankId
     */
    public String getBankId() {
        return bankId;
    }

    /**
     * @param bankId the bankId to set
     */
    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the ibUrl
     */
    public String getIbUrl() {
        return ibUrl;
    }

    /**
     * @param ibUrl the ibUrl to set
     */
    public void setIbUrl(String ibUrl) {
        this.ibUrl = ibUrl;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return the currencyCode
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @param currencyCode the currencyCode to set
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Banks are equal on bankId, both payment flags and onlineNotice. name, ibUrl, countryCode
        // and currencyCode are ignored. This object's bankId, offlinePayment and onlinePayment
        // must be non-null, or this throws NullPointerException.
        boolean result = false;
        if (obj instanceof TrustPayBank) {
            TrustPayBank that = (TrustPayBank) obj;
            if (getBankId().equals(that.getBankId()) &&
                    getOfflinePayment().equals(that.getOfflinePayment()) &&
                    getOnlinePayment().equals(that.getOnlinePayment()) &&
                    equalsOnlineNotice(getOnlineNotice(),that.getOnlineNotice())) {
                result = true;
             }
        }
        return result;
    }

    /**
     * Checks if the two online notices are equal.
     *
     * @param one the online notice 1
     * @param two the online notice 2
     * @return true or false
     */
    private boolean equalsOnlineNotice(final String one, final String two) {
        // A null notice and an empty one count as the same, so a missing notice and a blank one
        // never make two banks differ. Otherwise one must be non-null and equal to two.
        return (Text.isEmptyOrNull(one) && Text.isEmptyOrNull(two)) ||
                (one != null && one.equals(two));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes bankId only. Banks equal under equals() share a bankId, so they always get the
        // same hash. A null bankId gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bankId == null) ? 0 : bankId.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TrustPayBank [bankId=" + bankId + ", onlinePayment="
                + onlinePayment + ", offlinePayment=" + offlinePayment
                + ", onlineNotice=" + onlineNotice + ", name=" + name
                + ", ibUrl=" + ibUrl + ", countryCode=" + countryCode
                + ", currencyCode=" + currencyCode + "]";
    }

}
