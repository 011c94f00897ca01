package com.adyen.adyenpos.util;

/**
 * Blank checks for text from views and preferences. Blank means null, empty or whitespace only,
 * so " " is blank while " a " is not.
 */
public class StringUtils {

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
