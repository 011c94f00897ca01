package com.adyen.services.posregistersync;

/**
 * Platform a log or diagnose event comes from. name() is what the request carries.
 */
public enum PaymentDevicePlatform {
	Android
}
