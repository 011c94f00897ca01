/*
 * Keeps the POS app's settings in one private SharedPreferences file named by PREFS_NAME, with
 * typed getters and setters that tie each setting to a fixed string key. Every setter goes through
 * one of four generic setPreference methods, and each of those commits its own single-key edit, so
 * writes are never batched. Reads fall back to "", 0, 0L or false when a key is absent, except the
 * transaction type, which has its own default. setToken keeps TOKEN_TIME in step with TOKEN, and
 * setDefaults fills in first-run values.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.posregister.CreateTenderRequest;
import com.adyen.util.Text;

import java.util.UUID;

public class Preferences {

	/**
	 * These key strings are what is stored on disk; renaming one makes values saved under the old
	 * string unreachable.
	 */
	private static final String PRINT_PSP_REFERENCE = "PRINT_PSP_REFERENCE";
	private static final String CONTACTLESS_PAYMENT_KEY = "CONTACTLESS_PAYMENT";
	private static final String DCC_KEY = "DCC_KEY";
	private static final String GRATUITY_KEY = "GRATUITY_KEY";
	private static final String MANUAL_KEYED_ENTRY_KEY = "MANUAL_KEYED_ENTRY";
	private static final String ASSOCIATED_MERCHANTS_KEY = "ASSOCIATED_MERCHANTS_KEY";
	private static final String SHOPPER_EMAIL_KEY = "SHOPPER_EMAIL_KEY";
	private static final String SHOPPER_REFERENCE_KEY = "SHOPPER_REFERENCE_KEY";
	private static final String RECURRING_KEY = "RECURRING_KEY";
	private static final String DEVICE_URL_USER_NAME_KEY = "DEVICE_URL_USER_NAME_KEY";
	private static final String APP_ID_KEY = "APP_CONFIGURED_NAME";
	private static final String DEVICE_MERCHANT_CODE_KEY = "DEVICE_MERCHANT_CODE_KEY";
	public static final String PREFS_NAME = "adyenprefs";
	private static final String TOKEN = "TOKEN";
	private static final String TOKEN_TIME = "TOKEN_TIME";
	private static final String TRANSACTION_TYPE_KEY = "TRANSACTION_TYPE_KEY";
	private static final String DISABLE_TERMINAL_PRINTER_KEY = "DISABLE_TERMINAL_PRINTER";
	
	private SharedPreferences prefs;

	public Preferences(Context context) {
		// Mode 0 is MODE_PRIVATE, so the file belongs to this app, and instances created with the
		// same name read and write the same stored settings.
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
	}
	
	public String getPreference(String name) {
		// An absent key yields "" rather than null, so callers such as setDefaults treat "never
		// set" and "set to empty" alike.
		return prefs.getString(name, "");
	}
	
	public int getPreferenceInt(String name) {
        return prefs.getInt(name, 0);
    }
	
	public long getPreferenceLong(String name) {
        return prefs.getLong(name, 0L);
    }
	
	public boolean getPreferenceBoolean(String name) {
		return prefs.getBoolean(name, false);
	}
	
	public void setPreference(String name, String value) {
		// commit() writes synchronously before returning; passing a null value removes the key,
		// after which getPreference returns "".
		prefs.edit().putString(name, value).commit();
	}
	
	public void setPreferenceInt(String name, int value) {
        prefs.edit().putInt(name, value).commit();
    }
	
	public void setPreferenceLong(String name, long value) {
        prefs.edit().putLong(name, value).commit();
    }
	
	public void setPreferenceBoolean(String name, boolean value) {
		prefs.edit().putBoolean(name, value).commit();
	}
	
	public String getToken() {
		return getPreference(TOKEN);
	}
	
	public long getTokenTime() {
		return getPreferenceLong(TOKEN_TIME);
	}
	
	public String getMerchantAccount() {
		return getPreference(DEVICE_MERCHANT_CODE_KEY);
	}
	
	public String getAppId() {
		return getPreference(APP_ID_KEY);
	}
	
	public String getUrlUsername() {
		return getPreference(DEVICE_URL_USER_NAME_KEY);
	}
	
	public boolean getRecurring() {
		return getPreferenceBoolean(RECURRING_KEY);
	}
	
	public String getShopperReference() {
		return getPreference(SHOPPER_REFERENCE_KEY);
	}
	
	public String getShopperEmail() {
		return getPreference(SHOPPER_EMAIL_KEY);
	}
	
	public String getAssociatedMerchants() {
		return getPreference(ASSOCIATED_MERCHANTS_KEY);
	}
	
	public boolean getManualKeyedEntry() {
		return getPreferenceBoolean(MANUAL_KEYED_ENTRY_KEY);
	}
	
	public boolean getGratuity() {
		return getPreferenceBoolean(GRATUITY_KEY);
	}
	
	public boolean getDcc() {
		return getPreferenceBoolean(DCC_KEY);
	}
	
	public boolean getContactlessPayment() {
		return getPreferenceBoolean(CONTACTLESS_PAYMENT_KEY);
	}

	public boolean getPrintPspReference() {
		return getPreferenceBoolean(PRINT_PSP_REFERENCE);
	}
	
	public boolean getDisableTerminalPrinter() {
		return getPreferenceBoolean(DISABLE_TERMINAL_PRINTER_KEY);
	}

	public String getTransactionType() {
		// Unlike the other getters, this one defaults to the name of the GOODS_SERVICES constant,
		// so a fresh install reports that type rather than "".
		return prefs.getString(TRANSACTION_TYPE_KEY, CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name());
	}
	
	/**
	 * A non-empty token stamps TOKEN_TIME with the current wall-clock millis, and a null or empty
	 * token resets it to 0, so a zero time means no token is stored. Example: setToken("abc")
	 * stores the current millis, and setToken(null) then reads back as "" with time 0. The two
	 * keys are written in separate commits, token first.
	 */
	public void setToken(String token) {
		setPreference(TOKEN, token);
		if(!Text.isEmptyOrNull(token)) {
			setPreferenceLong(TOKEN_TIME, System.currentTimeMillis());
		}else {
			setPreferenceLong(TOKEN_TIME, 0);
		}
	}
	
	public void setMerchantAccount(String  merchantAccount) {
		setPreference(DEVICE_MERCHANT_CODE_KEY, merchantAccount);
	}
	
	public void setAppId(String configuredName) {
		setPreference(APP_ID_KEY, configuredName);
	}
	
	public void setUrlUsername(String urlUsername) {
		setPreference(DEVICE_URL_USER_NAME_KEY, urlUsername);
	}
	
	public void setRecurring(boolean recurring) {
		setPreferenceBoolean(RECURRING_KEY, recurring);
	}
	
	public void setShopperReference(String shopperReference) {
		setPreference(SHOPPER_REFERENCE_KEY, shopperReference);
	}
	
	public void setShopperEmail(String shopperEmail) {
		setPreference(SHOPPER_EMAIL_KEY, shopperEmail);
	}
	
	public void setAssociatedMerchants(String associatedMerchants) {
		setPreference(ASSOCIATED_MERCHANTS_KEY, associatedMerchants);
	}
	
	public void setManualKeyedEntry(boolean manualKeyedEntry) {
		setPreferenceBoolean(MANUAL_KEYED_ENTRY_KEY, manualKeyedEntry);
	}
	
	public void setGratuity(boolean gratuity) {
		setPreferenceBoolean(GRATUITY_KEY, gratuity);
	}
	
	public void setDcc(boolean dcc) {
		setPreferenceBoolean(DCC_KEY, dcc);
	}
	
	/**
	 * The string is stored as given, with no check against the TransactionTypes names.
	 */
	public void setTransactionType(String type) {
		setPreference(TRANSACTION_TYPE_KEY, type);
	}
	
	public void setContactlessPayment(boolean contactlessPayment) {
		setPreferenceBoolean(CONTACTLESS_PAYMENT_KEY, contactlessPayment);
	}

	public void setPrintPspReference(boolean printPspReference) {
		 setPreferenceBoolean(PRINT_PSP_REFERENCE, printPspReference);
	}
	
	public void setDisableTerminalPrinter(boolean disableTerminalPrinter) {
		setPreferenceBoolean(DISABLE_TERMINAL_PRINTER_KEY, disableTerminalPrinter);
	}

	/**
	 * A random UUID becomes the app id only when none is stored, so the id stays stable across
	 * repeated calls. Contactless payment, by contrast, is forced to true on every call,
	 * overwriting an earlier false.
	 */
	public void setDefaults() {
		if(Text.isEmptyOrNull(getAppId())) {
			setAppId(UUID.randomUUID().toString());
		}
		setContactlessPayment(true);
	}
	
}
