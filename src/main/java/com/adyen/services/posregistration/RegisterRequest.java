package com.adyen.services.posregistration;

/**
 * A registration request made by one app.
 */
public interface RegisterRequest {

	String getAppId();
}
