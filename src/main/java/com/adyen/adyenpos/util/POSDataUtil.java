/*
 * Static helpers that format values for display and parse them back. They map a currency code to
 * its symbol, turn minor-unit amounts into grouped decimal strings and back, and split card
 * numbers into groups of four. Formatting uses the separators of the default locale, while parsing
 * removes only ',' and '.'.
 */
package com.adyen.adyenpos.util;

import android.os.Build;
import android.util.Log;

import java.text.DecimalFormatSymbols;
import java.util.Currency;

public class POSDataUtil
{
    private static final String tag = "adyen-ui-" + POSDataUtil.class.getSimpleName();

    public static String currencyToSymbol(String currencyCodeString)
    {
        // A null code returns "", and so does an unknown code, whose exception is logged below.
        if (currencyCodeString == null)
        {
            return "";
        }
        try
        {
            Currency currency = Currency.getInstance(currencyCodeString);
            // The symbol follows the default locale, so the same code can show differently on
            // different devices.
            return currency.getSymbol();
        }
        catch (Exception e)
        {
            Log.e(tag, "", e);
            return "";
        }
    }

    public static long parseDisplayAmount(String displayAmount)
    {
        // Both separators are dropped, so "1,234.50" gives 123450 minor units. Text with no digits
        // left, such as "0.00", or with non-digits returns 0. A null input throws
        // NullPointerException.
        String amountStr = displayAmount.replace(",", "").replace(".", "");
        while (amountStr.startsWith("0"))
        {
            amountStr = amountStr.substring(1);
        }
        long res = 0;
        try
        {
            res = Long.parseLong(amountStr);
        }
        catch (NumberFormatException e)
        {
        }
        return res;
    }

    public static String toDisplayCardNumber(String cardNumber)
    {
        if (cardNumber == null)
        {
            return "";
        }
        StringBuffer formattedCardNumberBuffer = new StringBuffer();
        for (int i = 0; i < cardNumber.length(); i++)
        {
            formattedCardNumberBuffer.append(cardNumber.charAt(i));
            // Adds two spaces after every fourth char except the last, so "1234567812345678"
            // becomes "1234  5678  1234  5678".
            if (i + 1 < cardNumber.length() && ((i + 1) % 4) == 0)
            {
                formattedCardNumberBuffer.append("  ");
            }
        }
        return formattedCardNumberBuffer.toString();
    }

    public static String toDisplayAmount(long amount, int minorUnits)
    {
        return toDisplayAmount(Long.toString(amount), minorUnits);
    }

    public static String toDisplayAmount(long amount)
    {
        return toDisplayAmount(Long.toString(amount), 2);
    }

    public static String toDisplayAmount(String amount)
    {
        return toDisplayAmount(amount, 2);
    }

    /**
     * For "123456" with 2 minor units, the grouping step gives "1,23456" and the decimal step
     * gives "1,234.56" in an English locale. "5" is padded to "005" and gives "0.05". Null or "0"
     * gives "0.00".
     */
    public static String toDisplayAmount(String amount, int minorUnits)
    {
        if (amount == null)
        {
            amount = "0";
        }

        DecimalFormatSymbols dfs;

        if (Build.VERSION.SDK_INT < 11)
        {
            dfs = new DecimalFormatSymbols();
        }
        else
        {
            dfs = DecimalFormatSymbols.getInstance();
        }

        String strVal = amount;

        // remove separators
        strVal = strVal.replace(",", "").replace(".", "");

        // delete leading zeroes
        while (strVal.startsWith("0"))
        {
            strVal = strVal.substring(1);
        }

        // add zeroes up to minorUnits
        while (strVal.length() < minorUnits + 1)
        {
            // place leading zero
            strVal = "0" + strVal;
        }

        // add grouping separators
        for (int pos = strVal.length() - (minorUnits + 3); pos > 0; pos -= 3)
        {
            // Positions run from right to left, so each insert shifts only the chars after it and
            // the smaller positions still to come stay valid.
            strVal = new StringBuffer(strVal).insert(pos, dfs.getGroupingSeparator()).toString();
        }

        // add decimal separator
        strVal = new StringBuffer(strVal).insert(strVal.length() - minorUnits, dfs.getMonetaryDecimalSeparator()).toString();

        return strVal;
    }
}
