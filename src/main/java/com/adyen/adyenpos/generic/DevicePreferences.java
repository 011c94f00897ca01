/*
 * Persists the registered terminal's details and its upgrade bookkeeping in one private
 * SharedPreferences file, and rebuilds them as a DeviceData object. All reads go through three
 * typed getters that fall back to an empty string, zero or false for missing keys. All writes go
 * through three typed setters that commit before returning. The named getters and setters are thin
 * wrappers that each bind one stored key. getDeviceData assembles the stored values and splits the
 * comma-joined currency and merchant-account lists, while cleanDeviceData blanks the string fields
 * and the JSON flag.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.library.DeviceData;
import com.adyen.util.Text;

import java.util.Arrays;

public class DevicePreferences {

    /**
     * Name of the preferences file; the same text is also used as the default-device key inside
     * it, but file names and keys do not collide.
     */
    public static final String PREFS_NAME = "defaultdevice";

    /**
     * Public keys let other code reach these entries directly through getPreference and
     * setPreference; the currency and merchant-account entries hold comma-separated lists.
     */
    public static final String DEVICE_SUPPORTED_CURRENCIES_KEY = "DEVICE_SUPPORTED_CURRENCIES_KEY";
    public static final String DEVICE_TERMINAL_MERCHANT_ACCOUNTS =
            "DEVICE_TERMINAL_MERCHANT_ACCOUNTS";
    public static final String DEVICE_PRINTER_WIDTH_KEY = "DEVICE_PRINTER_WIDTH_KEY";
    public static final String DEVICE_UPDATE_AVAILABLE_KEY = "DEVICE_UPDATE_AVAILABLE_KEY";

    /**
     * These key strings are what is persisted on the device, so renaming one orphans values
     * already stored; the configured-name key's stored text also differs from its constant's name.
     */
    private static final String DEFAULT_DEVICE_KEY = "defaultdevice";
    private static final String DEVICE_TERMINAL_ID_KEY = "DEVICE_TERMINAL_ID_KEY";
    private static final String DEVICE_BRAND_MODEL_KEY = "DEVICE_BRAND_MODEL_KEY";
    private static final String DEVICE_BRAND_KEY = "DEVICE_BRAND_KEY";
    private static final String DEVICE_SERIAL_NUMBER_KEY = "DEVICE_SERIAL_NUMBER_KEY";
    private static final String DEVICE_API_VERSION_KEY = "DEVICE_API_VERSION_KEY";
    private static final String DEVICE_API_VERSION_UPGRADE_KEY = "DEVICE_API_VERSION_UPGRADE_KEY";
    private static final String DEVICE_MAC_ADDRESS_KEY = "DEVICE_MAC_ADDRESS_KEY";
    private static final String DEVICE_OS_VERSION_KEY = "DEVICE_OS_VERSION_KEY";
    private static final String DEVICE_HARDWARE_VERSION_KEY = "DEVICE_HARDWARE_VERSION_KEY";
    private static final String DEVICE_CONFIGURED_NAME_KEY = "DEVICE_TERMINAL_CONFIGURED_NAME_KEY";
    private static final String DEVICE_SOAP_VERSION_KEY = "DEVICE_SOAP_VERSION_KEY";
    private static final String DEVICE_UNCONFIRMED_BATCHES_KEY = "DEVICE_UNCONFIRMED_BATCHES_KEY";
    private static final String DEVICE_SILENT_UPGRADE_LAST_INSTALL_ORDER =
            "DEVICE_SILENT_UPGRADE_LAST_INSTALL_ORDER";
    /**
     * Upgrade progress and failure counters are stored as ints, not strings.
     */
    private static final String UPGRADE_BYTES_RECEIVED = "UPGRADE_BYTES_RECEIVED";
    private static final String UPGRADE_LAST_RECEIVED_INSTALL_ORDER =
            "UPGRADE_LAST_RECEIVED_INSTALL_ORDER";
    private static final String SILENT_PROCESS_FAILURE_COUNT = "SILENT_PROCESS_FAILURE_COUNT";

    private static final String JSON_SUPPORT = "JSON_SUPPORT";

    /**
     * Opened once in the constructor; every accessor reads and writes through this handle.
     */
    SharedPreferences prefs;

    public DevicePreferences(Context context) {
        // MODE_PRIVATE restricts the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    ///
    /// Get functions have no null return values
    /// and are tolerant of non-existing keys
    ///
    public String getPreference(String key) {
        // A missing key yields an empty string, so callers can compare or split the result without
        // a null check.
        return prefs.getString(key, "");
    }

    public int getPreferenceInt(String key) {
        // A missing key reads as 0.
        return prefs.getInt(key, 0);
    }

    public boolean getPreferenceBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    ///
    /// Set functions
    ///
    public void setPreference(String key, String value) {
        // commit() writes to storage before returning, and its boolean success result is not
        // checked here.
        prefs.edit().putString(key, value).commit();
    }

    public void setPreferenceInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void setPreferenceBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Builds a new DeviceData on each call with no caching, so values written through the setters
     * appear on the next call.
     */
    public DeviceData getDeviceData() {
        DeviceData deviceData = new DeviceData();

        deviceData.setDevice(getDefaultDevice());

        String rawCurrencies = getPreference(DEVICE_SUPPORTED_CURRENCIES_KEY);
        // An empty entry is skipped because splitting "" would give a one-element list holding an
        // empty string, so DeviceData keeps whatever value it starts with.
        if (!Text.isEmptyOrNull(rawCurrencies)) {
            // For example, "EUR,USD" becomes [EUR, USD]. split drops trailing empties, so
            // "EUR,USD," gives the same two items, but "EUR,,USD" keeps an empty middle entry.
            // Arrays.asList returns a fixed-size list, so later adds to it throw.
            deviceData.setSupportedCurrencies(Arrays.asList(rawCurrencies.split(",")));
        }

        String rawTerminalMerchantAccounts = getPreference(DEVICE_TERMINAL_MERCHANT_ACCOUNTS);
        if (!Text.isEmptyOrNull(rawTerminalMerchantAccounts)) {
            // Uses the same comma parsing and empty-value skip as the currencies.
            deviceData.setTerminalMerchantAccounts(Arrays.asList(rawTerminalMerchantAccounts.split(
                    ",")));
        }

        deviceData.setTerminalApiVersion(getApiVersion());
        deviceData.setTerminalApiVersionUpgrade(getApiVersionUpgrade());
        deviceData.setTerminalBrand(getBrand());
        deviceData.setTerminalBrandModel(getBrandModel());
        deviceData.setTerminalConfiguredName(getConfiguredName());
        deviceData.setTerminalHardwareVersion(getHardwareVersion());
        deviceData.setTerminalId(getTerminalId());
        deviceData.setTerminalMacAddress(getMacAddress());
        deviceData.setTerminalOsVersion(getOsVersion());
        deviceData.setTerminalSerialNumber(getSerialNumber());
        // The upgrade counters come from int entries and read 0 when never set.
        deviceData.setTerminalUpgradeLastReceivedInstallOrder(getUpgradeLastReceivedInstallOrder());
        deviceData.setTerminalUpgradeBytesReceived(getUpgradeBytesReceived());

        return deviceData;
    }

    /**
     * Resets the identity fields and both list entries to empty strings, which the getters and
     * getDeviceData treat like missing values. The SOAP version, the update-available flag and the
     * int counters for batches, upgrades and failures keep their stored values.
     */
    public void cleanDeviceData() {
        setPreference(DEFAULT_DEVICE_KEY, "");
        setPreference(DEVICE_SUPPORTED_CURRENCIES_KEY, "");
        setPreference(DEVICE_TERMINAL_MERCHANT_ACCOUNTS, "");
        setPreference(DEVICE_API_VERSION_KEY, "");
        setPreference(DEVICE_API_VERSION_UPGRADE_KEY, "");
        setPreference(DEVICE_BRAND_KEY, "");
        setPreference(DEVICE_BRAND_MODEL_KEY, "");
        setPreference(DEVICE_CONFIGURED_NAME_KEY, "");
        setPreference(DEVICE_HARDWARE_VERSION_KEY, "");
        setPreference(DEVICE_TERMINAL_ID_KEY, "");
        setPreference(DEVICE_MAC_ADDRESS_KEY, "");
        setPreference(DEVICE_OS_VERSION_KEY, "");
        setPreference(DEVICE_SERIAL_NUMBER_KEY, "");
        // The printer width is blanked as a string entry.
        setPreference(DEVICE_PRINTER_WIDTH_KEY, "");
        // stored as a boolean, read back with getPreferenceBoolean
        setPreferenceBoolean(JSON_SUPPORT, false);
    }

    ///
    /// Getters
    ///

    public String getDefaultDevice() {
        // Each getter reads exactly one key and inherits the empty-string, zero or false default
        // for a missing key.
        return getPreference(DEFAULT_DEVICE_KEY);
    }

    public String getTerminalId() {
        return getPreference(DEVICE_TERMINAL_ID_KEY);
    }

    public String getBrandModel() {
        return getPreference(DEVICE_BRAND_MODEL_KEY);
    }

    public String getBrand() {
        return getPreference(DEVICE_BRAND_KEY);
    }

    public String getSerialNumber() {
        return getPreference(DEVICE_SERIAL_NUMBER_KEY);
    }

    public String getApiVersion() {
        return getPreference(DEVICE_API_VERSION_KEY);
    }

    public String getApiVersionUpgrade() {
        return getPreference(DEVICE_API_VERSION_UPGRADE_KEY);
    }

    public String getMacAddress() {
        return getPreference(DEVICE_MAC_ADDRESS_KEY);
    }

    public String getOsVersion() {
        return getPreference(DEVICE_OS_VERSION_KEY);
    }

    public String getHardwareVersion() {
        return getPreference(DEVICE_HARDWARE_VERSION_KEY);
    }

    public String getConfiguredName() {
        return getPreference(DEVICE_CONFIGURED_NAME_KEY);
    }

    public String getSoapVersion() {
        return getPreference(DEVICE_SOAP_VERSION_KEY);
    }

    public int getUnconfirmedBatches() {
        return getPreferenceInt(DEVICE_UNCONFIRMED_BATCHES_KEY);
    }

    /**
     * Reads the entry under the silent-upgrade install-order key, which is separate from the
     * last-received install order below.
     */
    public int getUpgradeLastSentInstallOrder() {
        return getPreferenceInt(DEVICE_SILENT_UPGRADE_LAST_INSTALL_ORDER);
    }

    public int getUpgradeBytesReceived() {
        return getPreferenceInt(UPGRADE_BYTES_RECEIVED);
    }

    public int getUpgradeLastReceivedInstallOrder() {
        return getPreferenceInt(UPGRADE_LAST_RECEIVED_INSTALL_ORDER);
    }

    public int getSilentProcessFailureCount() {
        return getPreferenceInt(SILENT_PROCESS_FAILURE_COUNT);
    }

    public boolean getJsonSupport() {
        return getPreferenceBoolean(JSON_SUPPORT);
    }

    ///
    /// Setters
    ///

    public void setDefaultDevice(String value) {
        // Each setter commits on its own, so a series of setter calls performs one storage write
        // each.
        setPreference(DEFAULT_DEVICE_KEY, value);
    }

    public void setTerminalId(String value) {
        setPreference(DEVICE_TERMINAL_ID_KEY, value);
    }

    public void setBrandModel(String value) {
        setPreference(DEVICE_BRAND_MODEL_KEY, value);
    }

    public void setBrand(String value) {
        setPreference(DEVICE_BRAND_KEY, value);
    }

    public void setSerialNumber(String value) {
        setPreference(DEVICE_SERIAL_NUMBER_KEY, value);
    }

    public void setApiVersion(String value) {
        setPreference(DEVICE_API_VERSION_KEY, value);
    }

    public void setApiVersionUpgrade(String value) {
        setPreference(DEVICE_API_VERSION_UPGRADE_KEY, value);
    }

    public void setMacAddress(String value) {
        setPreference(DEVICE_MAC_ADDRESS_KEY, value);
    }

    public void setOsVersion(String value) {
        setPreference(DEVICE_OS_VERSION_KEY, value);
    }

    public void setHardwareVersion(String value) {
        setPreference(DEVICE_HARDWARE_VERSION_KEY, value);
    }

    public void setConfiguredName(String value) {
        setPreference(DEVICE_CONFIGURED_NAME_KEY, value);
    }

    public void setSoapVersion(String value) {
        setPreference(DEVICE_SOAP_VERSION_KEY, value);
    }

    public void setUnconfirmedBatches(int value) {
        setPreferenceInt(DEVICE_UNCONFIRMED_BATCHES_KEY, value);
    }

    public void setUpgradeLastSentInstallOrder(int value) {
        setPreferenceInt(DEVICE_SILENT_UPGRADE_LAST_INSTALL_ORDER, value);
    }

    public void setUpgradeBytesReceived(int value) {
        setPreferenceInt(UPGRADE_BYTES_RECEIVED, value);
    }

    public void setUpgradeLastReceivedInstallOrder(int value) {
        setPreferenceInt(UPGRADE_LAST_RECEIVED_INSTALL_ORDER, value);
    }

    public void setSilentProcessFailureCount(int value) {
        setPreferenceInt(SILENT_PROCESS_FAILURE_COUNT, value);
    }

    public void setJsonSupport(boolean value) {
        setPreferenceBoolean(JSON_SUPPORT, value);
    }
}
