/*
 * Response to an app registration request: a registration status, the currencies and payment
 * methods the app may use, a token, a client-side encryption key, associated merchants, and an
 * error code and message. Success is reported by filling fields through the setters, while
 * fillError, the override of the RegisterResponse interface method, marks the registration as
 * Failed and records the error in one call. Every field except the status may stay null.
 */
package com.adyen.services.posregistration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class RegisterAppResponse implements RegisterResponse {

    private List<String> supportedCurrencies;
    private List<PosPaymentMethod> supportedPaymentMethods;
    /**
     * registerAppStatus is the only field JAXB treats as a required element, so it must be set
     * before this response is marshalled.
     */
    @XmlElement(required = true)
    private RegisterAppStatus registerAppStatus;
    private String token;
    
    @SoapVersion(addedInVersion = 2)
    private String clientSideEncryptionKey;
    
    private String errorCode;
    private String errorMessage;

    @SoapVersion(addedInVersion = 3)
    private List<String> associatedMerchants;

    /**
     * @return the supportedCurrencies
     */
    public List<String> getSupportedCurrencies() {
        return supportedCurrencies;
    }

    /**
     * @param supportedCurrencies the supportedCurrencies to set
     */
    public void setSupportedCurrencies(List<String> supportedCurrencies) {
        this.supportedCurrencies = supportedCurrencies;
    }

    /**
     * @return the supportedPaymentMethods
     */
    public List<PosPaymentMethod> getSupportedPaymentMethods() {
        return supportedPaymentMethods;
    }

    /**
     * @param supportedPaymentMethods the supportedPaymentMethods to set
     */
    public void setSupportedPaymentMethods(List<PosPaymentMethod> supportedPaymentMethods) {
        this.supportedPaymentMethods = supportedPaymentMethods;
    }

    public RegisterAppStatus getRegisterAppStatus() {
        return registerAppStatus;
    }

    public void setRegisterAppStatus(RegisterAppStatus registerStatus) {
        this.registerAppStatus = registerStatus;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the clientSideEncryptionKey
     */
    public String getClientSideEncryptionKey() {
        return clientSideEncryptionKey;
    }

    /**
     * @param clientSideEncryptionKey the clientSideEncryptionKey to set
     */
    public void setClientSideEncryptionKey(String clientSideEncryptionKey) {
        this.clientSideEncryptionKey = clientSideEncryptionKey;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Failed is the value fillError writes; AlreadyRegistered and Registered reach the field only
     * through setRegisterAppStatus in the code here.
     */
    public enum RegisterAppStatus {
        Failed, AlreadyRegistered, Registered
    }

    /**
     * Overwrites status, errorCode and errorMessage together; error must be non-null since its
     * name() becomes the code string, and the token, key and lists are left as they were.
     */
    @Override
    public void fillError(ErrorCodes error, String message) {
        this.registerAppStatus = RegisterAppStatus.Failed;
        this.errorCode = error.name();
        this.errorMessage = message;
    }

    public List<String> getAssociatedMerchants() {
        return associatedMerchants;
    }

    public void setAssociatedMerchants(List<String> associatedMerchants) {
        this.associatedMerchants = associatedMerchants;
    }
}
