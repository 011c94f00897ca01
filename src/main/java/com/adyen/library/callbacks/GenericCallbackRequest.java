package com.adyen.library.callbacks;

/**
 * Common base of the requests the library hands to the app's callback listeners.
 */
public class GenericCallbackRequest {

}
