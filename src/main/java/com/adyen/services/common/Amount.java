package com.adyen.services.common;

import com.adyen.util.Text;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.Restriction;

/**
 * An amount in the lowest monetary unit of its currency:
 * in euros e.g. 110 means "EUR 1.10".
 * The original amount (1.10) cannot be retrieved from the
 * value (110) alone, you will need the currency for this.
 * This can be found in field {@link #currency}.
 */
@XStreamAlias("Amount")
public class Amount implements Comparable<Amount> {
	
	/**
	 * Representation of the currency to be used, as a 3 letter ISO currency code.
	 * See {@link Currency#getInstance(String)}.
	 */
	@XStreamAsAttribute
	@XmlElement(nillable=false)
	@Restriction(minLength=3, maxLength=3)
	private String currency;
	
	/**
	 * The amount in its lowest monetary unit. So, for
	 * EUR 1.10 this should be 110.
	 */
	@XStreamAsAttribute
	@XmlElement(nillable=false)
	private long value;
	
	/**
	 * Creates an empty amount.
	 */
	public Amount() {}


	/**
	 * Copy constructor.
	 * @param amount
	 */
	public Amount(Amount amount) {
		value = amount.getValue();
		currency = amount.getCurrency();
	}

	/**
	 * Constructor.
	 * @param value The amount to use.
	 * @param currency The currency to use.
	 */
	public Amount(long value, String currency) {
		this.value = value;
		this.currency = currency;
	}
	
	/**
	 * Constructor.
	 * @param value The amount. It is multiplied by 10 for each step the exponent is above the currency default exponent,
	 * and divided by 10 for each step it is below.
	 * @param exponent The exponent to use.
	 * @param currency The currency to use.
	 */
	public Amount(long value, int exponent, String currency) throws IllegalArgumentException{
		this.currency = currency;
		long amount = value;
		// The currency must be set before this call, because defaultExponent() reads it. Example:
		// EUR has default exponent 2, so new Amount(1234, 3, "EUR") gives expodiff 1 and value
		// 12340, and new Amount(1239, 1, "EUR") gives expodiff -1 and value 123.
		int expodiff = exponent - defaultExponent();
		while (expodiff > 0) {
			expodiff--;
			// This step has no range check, so a result beyond the long range wraps around as long
			// arithmetic does.
			amount *= 10;
		}
		while (expodiff < 0) {
			expodiff++;
			// Integer division truncates toward zero, so dropped digits are lost without rounding:
			// -1239 becomes -123.
			amount /= 10;
		}
		this.value = amount;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	/**
	 * Returns true when the currency is non-blank. A 3-character code must also be a code known to
	 * java.util.Currency. Codes of any other length are accepted without lookup.
	 */
	public boolean valid() {
		boolean result = false;
		
		// The trim check rejects a currency made only of whitespace.
		if ((currency != null) && (currency.trim().length() != 0)) {
			if (currency.length() == 3) {
				try {
					Currency.getInstance(currency);
				} catch (IllegalArgumentException ex) {
					return result;
				}
			}
			result = true;
		}
		
		return result;
	}

	/**
	 * @return the value
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(long value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return format(true);
	}

	/**
	 * The amount in a human readable format.
	 * @param withCurrency  If true, the currency code will be prepended before the formatted amount e.g. 'USD 1.23' .
	 * @return The ammount in a String format.
	 */
	public String format(boolean withCurrency) { 
		return format(withCurrency,false);
	}
	
	/**
	 * The amount in a human readable format.
	 * @param withCurrency  If true, the currency code will be prepended before the formatted amount e.g. 'USD 1.23' .
	 * @return The ammount in a String format.
	 */
	public String format(boolean withCurrency, boolean positiveValue) { 
		return format(withCurrency,positiveValue,null);
	}
	
	/**
	 * The amount in a human readable format.
	 * @param withCurrency  If true, the currency code will be prepended before the formatted amount e.g. 'USD 1.23' .
	 * @param locale The locale to use in formatting the amount (e.g. which decimal separator to use)
	 * @return The amount in a String format.
	 */
	public String format(boolean withCurrency, Locale locale) { 
		return format(withCurrency,false,locale);
	}
	
	/**
	 * The amount in a human readable format.
	 * @param withCurrency  If true, the currency code will be prepended before the formatted amount e.g. 'USD 1.23' .
	 * @return The ammount in a String format.
	 */
	public String format(boolean withCurrency, boolean positiveValue, Locale locale) { 
		String amountStr;
		// An unknown or null currency gives exponent 0, so the raw value is printed with no
		// decimal point.
		int exponent = getExponent(currency);
		long a = value;
		if (positiveValue) {
			a = Math.abs(a);
		}
		amountStr = format(a, exponent,locale);
		return (withCurrency ? (currency + " ") : "") + amountStr;
	}
	
	/**
	 * The amount formatted in a human readable string with the using the given exponent.<br />
	 * The number of digits after the '.' is exactly 'exponent_nr'.<br />
	 * The number of digits before the '.' can vary.<br />
	 * <br />
	 * For example:<br />
	 * <code>
	 * System.out.println(Amount.format(1739646L, 2));
	 * System.out.println(Amount.format(1739646L, 4));
	 * System.out.println(Amount.format(900L, 7));
	 * System.out.println(Amount.format(1000L, 1));
	 * System.out.println(Amount.format(0L, 2));
	 * System.out.println(Amount.format(-345L, 2));
	 * </code>
	 * <br />
	 * will give:<br />
	 * 17396.46<br />
	 * 173.9646<br />
	 * 0.0000900<br />
	 * 100.0<br />
	 * 0.00<br />
	 * -3.45<br />
	 * 
	 * @param amount The amount in its lowest monetary unit.
	 * @param exponent Defines the number of digits after the '.'.
	 * @return The amount formatted.
	 */
	public static String format(long amount, int exponent) {
		return format(amount,exponent,null);
	}
	
	/**
	 * The amount formatted in a human readable string with the using the given exponent.<br />
	 * The number of digits after the '.' is exactly 'exponent_nr'.<br />
	 * The number of digits before the '.' can vary.<br />
	 * <br />
	 * For example:<br />
	 * <code>
	 * System.out.println(Amount.format(1739646L, 2));
	 * System.out.println(Amount.format(1739646L, 4));
	 * System.out.println(Amount.format(900L, 7));
	 * System.out.println(Amount.format(1000L, 1));
	 * System.out.println(Amount.format(0L, 2));
	 * System.out.println(Amount.format(-345L, 2));
	 * </code>
	 * <br />
	 * will give:<br />
	 * 17396.46<br />
	 * 173.9646<br />
	 * 0.0000900<br />
	 * 100.0<br />
	 * 0.00<br />
	 * -3.45<br />
	 * 
	 * @param amount The amount in its lowest monetary unit.
	 * @param exponent Defines the number of digits after the '.'.
	 * @param locale The locale to use in formatting the amount (e.g. which decimal separator to use)
	 * @return The amount formatted.
	 */
	public static String format(long amount, int exponent, Locale locale) {
		String intpart;
		if (exponent > 0) {
			// for negative amounts, the - should not be in the format of the exponent e.g. 34.20 rather than 34.-20
			String sign = "";
			if (amount < 0) {
				sign = "-";
			}
			// The sign is kept apart so the remainder digits never carry a minus, e.g. -345 prints
			// as -3.45.
			amount = Math.abs(amount);
			// exp is 10^exponent. With exponent 2, exp is 100, so 1739646 splits into 17396 and
			// 46.
			long exp = 1;
			for (int i=0; i < exponent; i++) {
				exp *= 10;
			}
			if (locale != null) {
				DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
				intpart = NumberFormat.getInstance(locale).format(amount / exp);
				// The integer part gets the locale's grouping and the locale's decimal separator.
				// The remainder is zero-padded to exactly exponent digits: 900 with exponent 7
				// gives 0 and 0000900.
				intpart = String.format("%s%s%s%0" + exponent + "d", sign, intpart, dfs.getDecimalSeparator(), (amount % exp));
			} else {
				// Without a locale, the separator is always '.' and there is no digit grouping.
				intpart = String.format("%s%d.%0" + exponent + "d", sign, (amount / exp), (amount % exp));
			}
		} else {
			// With exponent 0 or below, the amount is printed unscaled.
			if (locale != null) {
				intpart = NumberFormat.getInstance(locale).format(amount);
			} else {
				intpart = String.valueOf(amount);
			}
		}
		return intpart;
	}
	

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This matches equals: the currency counts only for a non-zero value, so all zero amounts
		// hash alike.
		result = prime * result + (int) (value ^ (value >>> 32));
		if (value != 0) {
			// Only include currency in the hashcode if the value is not zero
			result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Amount other = (Amount) obj;
		if (value != other.value)
			return false;
		// Zero amounts are equal whatever their currency, including a null currency.
		if (value != 0) {
			// when the value is not zero, then the currency must also match
			if (currency == null) {
				if (other.currency != null)
					return false;
			} else if (!currency.equals(other.currency))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the default exponent (number of decimal places) for this amount
	 */
	public int defaultExponent() {
		return getExponent(currency);
	}

	/**
	 * Falls back to 0 when the code is null, unknown, or when Currency reports -1 decimals.
	 */
	private static int getExponent(String currencyCode) {
		int exponent;
		if ("ISK".equals(currencyCode) || "CLP".equals(currencyCode) || "MXP".equals(currencyCode)) {
			// hardcode currencies with 2 decimals whose ISO currency code does not indicate so.
			// Iceland Krona, Chile Peso, Mexican Peso (old)
			exponent = 2;
		} else if ("IDR".equals(currencyCode)) {
			// Indonesian rupiah is treated as having no decimals.
			exponent = 0;
		} else if ("VND".equals(currencyCode)) {
			// Vietnamese dong is treated as having no decimals.
			exponent = 0;
		} else {
			Currency curr = null;
			try {
				// Currency.getInstance throws for null and for unknown codes. Catching Exception
				// covers both cases.
				curr = Currency.getInstance(currencyCode);
			} catch (Exception ex) {
				// Whatever the exception, it means no exponent can be found.
			}
	
			if (curr == null) {
				exponent = 0;
			} else {
				exponent = curr.getDefaultFractionDigits();
				if (exponent == -1) {
					exponent = 0;
				}
			}
		}
		return exponent;
	}
	
	public static Amount parseAmount(String currency, String bacsAmount) throws ParseException {
		return parseAmount(currency,bacsAmount,false);
	}
	
	/**
	 * Parse an amount using a specific currency
	 * @throws ParseException 
	 */
	public static Amount parseAmount(String currency, String bacsAmount, boolean allowExtraTrailingZeroes) throws ParseException {
		// Parsing uses the same exponent lookup as format, so the text produced by format(false)
		// maps back to the same minor-unit value.
		int exponent = getExponent(currency);
		return new Amount(Text.parseCurrency(exponent, bacsAmount,allowExtraTrailingZeroes),currency);
	}

	public static Amount parseFormattedAmountIncludingCurrency(String amountStr) throws ParseException {
		// String toString amount has currency as prefix
		String[] parts = amountStr.split(" ");
		if (parts.length != 2) {
			throw new ParseException("Expected 2 parts in formatted ammount instead of "+parts.length, 1);
		}
		return parseAmount(parts[0],parts[1]);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Amount o) {
		// Zero amounts compare equal whatever their currency, matching equals. Otherwise the raw
		// values decide, with no currency conversion, and the currency only breaks ties.
		if (value == 0 && o.value == 0) {
			return 0;
		}
		if (value != o.value) {
			return value < o.value ? -1 : 1;
		}
		if (currency == null) {
			return o.currency == null ? 0 : -1;
		}
		if (o.currency == null) {
			return 1;
		}
		return currency.compareTo(o.currency);
	}
}
