/*
 * Response to a device registration: a status that JAXB treats as required, an optional fleet
 * code, and an error code and message. fillError, from the RegisterResponse interface, sets the
 * status to Failed and records the error in one call; success is reported through the setters.
 */
package com.adyen.services.posregistration;

import javax.xml.bind.annotation.XmlElement;

public class RegisterDeviceResponse implements RegisterResponse {
    @XmlElement(required = true)
    private RegisterDeviceStatus registerDeviceStatus;
    private String errorCode;
    private String errorMessage;
    private String fleetCode;

    public RegisterDeviceStatus getRegisterDeviceStatus() {
        return registerDeviceStatus;
    }

    public void setRegisterDeviceStatus(RegisterDeviceStatus connectDeviceStatus) {
        this.registerDeviceStatus = connectDeviceStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public enum RegisterDeviceStatus {
        Failed, AlreadyRegistered, Registered
    }

    public String getFleetCode() {
        return fleetCode;
    }
    
    public void setFleetCode(String fleetCode) {
        this.fleetCode = fleetCode;
    }

    @Override
    public void fillError(ErrorCodes code, String message) {
        this.registerDeviceStatus = RegisterDeviceStatus.Failed;
        this.errorCode = code.name();
        this.errorMessage = message;
    }
}
