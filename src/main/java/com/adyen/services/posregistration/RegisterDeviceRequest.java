/*
 * Carries what a terminal sends to register itself: merchant account, terminal id, serial number,
 * type and brand, an app id, and API, OS and hardware version strings. getAppId and
 * getMerchantAccount are overrides because the class implements both RegisterRequest and
 * MerchantAccountRequestInterface. isValid checks that the six identity fields are present and
 * ignores the three version fields, which are optional.
 */
package com.adyen.services.posregistration;

import com.adyen.services.interfaces.MerchantAccountRequestInterface;

public class RegisterDeviceRequest implements RegisterRequest, MerchantAccountRequestInterface {

    private String merchantAccount;
    private String terminalId;
    private String terminalSerialNumber;
    private String terminalType;
    private String terminalBrand;
    private String appId;
    private String terminalApiVersion;
    private String terminalOsVersion;
    private String terminalHardwareVersion;

    /**
     * @return the appId
     */
    @Override
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return the merchantAccount
     */
    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    /**
     * @param merchantAccount the merchantAccount to set
     */
    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    /**
     * @return the terminalId
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * @param terminalId the terminalId to set
     */
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * @return the terminalSerialNumber
     */
    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    /**
     * @param terminalSerialNumber the terminalSerialNumber to set
     */
    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    /**
     * @return the terminalType
     */
    public String getTerminalType() {
        return terminalType;
    }

    /**
     * @param terminalType the terminalType to set
     */
    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalApiVersion() {
        return terminalApiVersion;
    }

    public void setTerminalApiVersion(String terminalApiVersion) {
        this.terminalApiVersion = terminalApiVersion;
    }

    public String getTerminalOsVersion() {
        return terminalOsVersion;
    }

    public void setTerminalOsVersion(String terminalOsVersion) {
        this.terminalOsVersion = terminalOsVersion;
    }

    public String getTerminalHardwareVersion() {
        return terminalHardwareVersion;
    }

    public void setTerminalHardwareVersion(String terminalHardwareVersion) {
        this.terminalHardwareVersion = terminalHardwareVersion;
    }

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public void setTerminalBrand(String terminalBrand) {
        this.terminalBrand = terminalBrand;
    }

    @Override
    public String toString() {
        // Lists every field except terminalId, so log lines built from this string never show the
        // terminal id.
        return "RegisterDeviceRequest [appId=" + appId + ", merchantAccount=" + merchantAccount + ", terminalSerialNumber=" + terminalSerialNumber
                + ", terminalType=" + terminalType + ", terminalBrand=" + terminalBrand + ", terminalApiVersion=" + terminalApiVersion
                + ", terminalOsVersion=" + terminalOsVersion + ", terminalHardwareVersion=" + terminalHardwareVersion + "]";
    }

    /**
     * @return true if this request is valid
     */
    public boolean isValid() {
        // True only when appId, terminalId, merchantAccount, terminalSerialNumber, terminalBrand
        // and terminalType are all non-null and non-empty; for example terminalBrand set to ""
        // gives false even if the other five are filled, and null version fields never change the
        // result.
        return (checkValue(appId) && checkValue(terminalId) && checkValue(merchantAccount) && checkValue(terminalSerialNumber) && checkValue(terminalBrand) && checkValue(terminalType));
    }

    private boolean checkValue(String value) {
        // Rejects only null and the empty string; a value made of spaces, such as " ", counts as
        // present.
        return (value != null && !"".equals(value));
    }

}
