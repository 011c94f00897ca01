/*
 * Shared string constants for text encoding and the UI log-tag prefix.
 */
package com.adyen.adyenpos.generic;

/**
 * Generic app constants
 */
public class AppConstants {
    public static final String UTF8 = "UTF8";
    public static final String LOG_TAG_PREFIX = "adyen-ui-";
}
