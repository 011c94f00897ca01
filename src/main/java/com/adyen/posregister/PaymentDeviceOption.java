package com.adyen.posregister;

/**
 * Options of an identify-payment-device request. Sent by name().
 */
public enum PaymentDeviceOption {
	SynchroniseNow,
	InstallUpdateWhenAvailable
}
