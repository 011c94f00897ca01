package com.adyen.library.callbacks;

/**
 * Common base of the answers the app's callback listeners give back to the library.
 */
public class GenericCallbackResponse {

}
