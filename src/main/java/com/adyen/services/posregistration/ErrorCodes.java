package com.adyen.services.posregistration;

/**
 * Why a registration failed, as RegisterResponse.fillError stores it (by name()). The app reads
 * registration replies but never fills one, so no code is used here.
 */
public enum ErrorCodes {
}
