package com.adyen.services.posregistration;

/**
 * A registration reply that can be turned into a failure.
 */
public interface RegisterResponse {

	void fillError(ErrorCodes error, String message);
}
