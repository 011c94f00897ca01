/*
 * Holds a mutable static debug flag that stays false unless code sets it.
 */
package com.adyen.library;

public class AdyenBuildConfig {

    public static boolean DEBUG = false;

}
