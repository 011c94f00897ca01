/*
 * Identifies a payment device and stores what it reports about itself. A request is built from the
 * stored merchant account, MAC address and configured name, then sent as XML through
 * RunSoapRequest. On a non-WiFi link, a SOAP error telling the client to use JSON makes it switch
 * to RunJsonRequest. The reply is parsed in the format recorded in DevicePreferences. On success
 * the terminal details are copied into DeviceInfo and the preferences. The static JSON field
 * carries an optional JSON body from the five-argument run to the private run, which consumes it.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.PaymentDeviceOption;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RunIdentifyPaymentDevice {


    private static final String tag = "adyen-lib-" + RunIdentifyPaymentDevice.class.getSimpleName();


    /**
     * Pending JSON body for the JSON fallback, set only when an update install is requested; the
     * private run reads it and resets it to null before exchanging, so it is used for at most one
     * call, and a later call sends null as the JSON body.
     */
    private static JSONObject identifyPaymentDeviceRequestJson = null;

    
    /**
     * Sends a request with no options and, unlike the five-argument overload, does not store the
     * terminal version through SyncActionDAO.
     */
    public static IdentifyPaymentDeviceResponse run(DeviceInfo deviceInfo, Context context, boolean forceauth) {
        
        return run(createIdentifyPaymentDeviceRequest(context), deviceInfo, context, forceauth);
    }

    /**
     * @param deviceInfo                the default device
     * @param context                   a context that e.g. is used to get access to preferences/settings
     * @param installUpdateWhenAvailable if true, and a firmware update is available, then the firmware update will be installed */
    public static IdentifyPaymentDeviceResponse run(DeviceInfo deviceInfo, Context context, boolean synchroniseNow, boolean installUpdateWhenAvailable, boolean forceauth) {

        IdentifyPaymentDeviceRequest identifyPaymentDeviceRequest = createIdentifyPaymentDeviceRequest(context);

        // add the requested options to the request
        if (synchroniseNow || installUpdateWhenAvailable) {
            // The options list is built only when at least one flag is set; otherwise setOptions
            // is never called on the request.
            List<PaymentDeviceOption> options = new ArrayList<>();
            if (synchroniseNow) {
                options.add(PaymentDeviceOption.SynchroniseNow);
            }
            if (installUpdateWhenAvailable) {
                Log.i(tag, "We have update available");
                options.add(PaymentDeviceOption.InstallUpdateWhenAvailable);
                // The XML request carries InstallUpdateWhenAvailable as an option, while this
                // object, {"runUpdate": true}, is the body used only if the exchange falls back to
                // JSON.
                identifyPaymentDeviceRequestJson = new JSONObject();
                try {
                    identifyPaymentDeviceRequestJson.put("runUpdate", true);
                } catch (JSONException e) {
                    // Putting a boolean under a fixed key is not expected to fail; the catch only
                    // prints the trace and the request still goes out.
                    e.printStackTrace();
                }
                Log.i(tag, "update trigger JSON: " + identifyPaymentDeviceRequestJson);

            }
            
            identifyPaymentDeviceRequest.setOptions(options);
        }
        
        IdentifyPaymentDeviceResponse resp = run(identifyPaymentDeviceRequest, deviceInfo, context, forceauth);

        // The private run can return null when parsing yields null, so both the response and its
        // API version are checked before a version record is built.
        if (resp != null && resp.getTerminalApiVersion() != null) {
            ApplicationVersionPaymentDevice terminalVersion = new ApplicationVersionPaymentDevice(resp.getTerminalApiVersion());
            // Brand and type are joined with no separator, so brand "AB" and type "123" give
            // "AB123".
            String deviceBrandModel = String.format("%s%s", resp.getTerminalBrand(), resp.getTerminalType());
            terminalVersion.setBrandModel(deviceBrandModel);
            terminalVersion.setTerminalId(resp.getTerminalId());
            SyncActionDAO.getInstance().storeTerminalVersion(terminalVersion);
        }

        return resp;
    }
    
    private static IdentifyPaymentDeviceResponse run(IdentifyPaymentDeviceRequest identifyPaymentDeviceRequest, DeviceInfo deviceInfo, Context context, boolean forceauth) {
        Log.i(tag, "run IdentifyPaymentDevice started");

        final DevicePreferences prefs = new DevicePreferences(context);

        // Created up front so checkErrors has an object to write into when the exchange throws
        // before any parsing.
        IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse = new IdentifyPaymentDeviceResponse();
        String response = null;
        // The pending body is taken and the shared field cleared before any network call, so a
        // failing exchange still leaves no stale body for the next run.
        JSONObject requestJson = identifyPaymentDeviceRequestJson;
        identifyPaymentDeviceRequestJson = null;
        try {
        if(deviceInfo.getConnectionType() == DeviceInfo.TYPE_WIFI){

            // An unregistered WiFi device gets a fixed 5000 ms pause first; an interrupt during
            // the sleep lands in the catch below like any other failure.
            if (!deviceInfo.isRegistered()) {
                Log.i(tag, "Sleep for 5 seconds until terminal restarts");
                Thread.sleep(5000);
            }

            // WiFi targets are always treated as XML-only, so the flag read below selects
            // parseXml.
            prefs.setJsonSupport(false);
            response = (String) RunSoapRequest.exchangeWithDevice("identifyPaymentDevice", identifyPaymentDeviceRequest.getXmlMessage(context), deviceInfo, context, forceauth);
        } else {
            // use the xml endpoint, but still check if the target is json capable
            response = (String) RunSoapRequest.exchangeWithDevice("identifyPaymentDevice", identifyPaymentDeviceRequest.getXmlMessage(context), deviceInfo, context, forceauth);
            // This first XML parse exists only to read soaperror; the final parse below is done
            // again from the flag.
            identifyPaymentDeviceResponse = IdentifyPaymentDeviceResponse.parseXml(response);

            // The switch to JSON happens only when soaperror contains that exact text; any other
            // SOAP error keeps the XML path and its response.
            if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.soaperror) && 
                    (identifyPaymentDeviceResponse.soaperror.indexOf("Soap not supported. Use JSON") >= 0)
                    ){

                // The JSON call uses the function name "identify", not "identifyPaymentDevice",
                // and replaces the XML response string.
                response = (String) RunJsonRequest.exchangeWithDevice("identify", requestJson,deviceInfo, context, forceauth);

                //remember that this target terminal is json capable
                prefs.setJsonSupport(true);
            } else {
                prefs.setJsonSupport(false);
            }
        }
         // The flag was just written in this same call, so the parser always matches the transport
         // that produced the response.
         if(prefs.getJsonSupport()){
             identifyPaymentDeviceResponse = IdentifyPaymentDeviceResponse.parseJSON(response);
        }else {
             identifyPaymentDeviceResponse = IdentifyPaymentDeviceResponse.parseXml(response);
        }
            // A reply with no status counts as a failure, and checkErrors then searches the raw
            // text for SOAP or HTML error content.
            if (identifyPaymentDeviceResponse == null || identifyPaymentDeviceResponse.getStatus() == null) {
                checkErrors(identifyPaymentDeviceResponse, response, null);
            } else {
                processResults(deviceInfo, identifyPaymentDeviceResponse, context);
            }

        } catch (Exception e) {
            // Failures inside processResults also land here, for example a non-numeric
            // UnconfirmedBatches value making Integer.parseInt throw.
            LogDiagnose.e(tag, "ERROR: ", e, true);
            // response is still null here if the exchange itself threw.
            checkErrors(identifyPaymentDeviceResponse, response, e.getMessage());
        }
        
        Log.i(tag, "run IdentifyPaymentDevice completed");
        
        return identifyPaymentDeviceResponse;
    }

    /**
     * Reads stored values only and does no network work, so either overload can call it before
     * choosing options.
     */
    private static IdentifyPaymentDeviceRequest createIdentifyPaymentDeviceRequest(Context context){

        DevicePreferences prefs = new DevicePreferences(context);
        IdentifyPaymentDeviceRequest identifyPaymentDeviceRequest = new IdentifyPaymentDeviceRequest();
        identifyPaymentDeviceRequest.setMerchantAccount(new Preferences(context).getMerchantAccount());
        identifyPaymentDeviceRequest.setPosRegisterMacAddress(prefs.getMacAddress());
        identifyPaymentDeviceRequest.setPosRegisterConfiguredName(prefs.getConfiguredName());

        return identifyPaymentDeviceRequest;
    }


    /**
     * Looks for a SOAP error in the raw response, then an HTML error if that is empty. Only a null
     * result marks the response as Error with the cleaned exception message. Any other result,
     * including an empty string from getHtmlError, is stored in soaperror and leaves the status
     * unchanged.
     */
    private static void checkErrors(IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse, String s, String exceptionMessage) {


        // check for connection errors
        String soapError = Util.getSoapError(s);
        if (TextUtils.isEmpty(soapError)) {
            soapError = Util.getHtmlError(s);
        }
        if (soapError == null) {
            // On the no-status path exceptionMessage is null, so the message comes from
            // extractExceptionMessage(null).
            identifyPaymentDeviceResponse.setErrorMessage(Util.extractExceptionMessage(exceptionMessage));
            identifyPaymentDeviceResponse.setStatus(com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.Error);
        } else {
            identifyPaymentDeviceResponse.soaperror = soapError;
        }

    }


    /**
     * <p>Tries to set values into the payment device global parameters.
     *
     * @param deviceInfo                the default device
     * @param identifyPaymentDeviceResponse the results from the payment device to check
     */
    private static void processResults(DeviceInfo deviceInfo, IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse, Context context) {


        // 1: update deviceinfo
        deviceInfo.setFriendlyName(identifyPaymentDeviceResponse.getTerminalId());
        // DeviceInfo fields are overwritten unconditionally, even with null values, unlike the
        // preferences below, which keep their old value when the reply field is empty.
        deviceInfo.setApiVersion(identifyPaymentDeviceResponse.getTerminalApiVersion());
        deviceInfo.setOsVersion(identifyPaymentDeviceResponse.getTerminalOsVersion());

        // 2: store the returned values in the preferences
        //only if we have had values returned, overwrite them

        final DevicePreferences prefs = new DevicePreferences(context);

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalConfiguredName())){
            prefs.setConfiguredName(identifyPaymentDeviceResponse.getTerminalConfiguredName());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalMacAddress())){
            prefs.setMacAddress(identifyPaymentDeviceResponse.getTerminalMacAddress());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalId())){
            prefs.setTerminalId(identifyPaymentDeviceResponse.getTerminalId());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalBrand())){
            prefs.setBrand(identifyPaymentDeviceResponse.getTerminalBrand());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalType())){
            prefs.setBrandModel(identifyPaymentDeviceResponse.getTerminalType());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalSerialNumber())){
            prefs.setSerialNumber(identifyPaymentDeviceResponse.getTerminalSerialNumber());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalApiVersion())){
            prefs.setApiVersion(identifyPaymentDeviceResponse.getTerminalApiVersion());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalApiVersionUpgrade())){
            prefs.setApiVersionUpgrade(identifyPaymentDeviceResponse.getTerminalApiVersionUpgrade());
        }

        // Zero is treated as not reported, so a genuine count of zero never overwrites a stored
        // nonzero count.
        if(identifyPaymentDeviceResponse.getUpgradeBytesReceived() != 0){
            prefs.setUpgradeBytesReceived(identifyPaymentDeviceResponse.getUpgradeBytesReceived());
        }
        // prepare for next transfer if the update last received is not 0

        if(identifyPaymentDeviceResponse.getUpgradeLastReceivedInstallOrder() != 0){
            // A nonzero install order from the device resets the sent order and the silent-failure
            // count to 0, so the next transfer starts from a clean counter.
            prefs.setUpgradeLastReceivedInstallOrder(identifyPaymentDeviceResponse.getUpgradeLastReceivedInstallOrder());
            prefs.setUpgradeLastSentInstallOrder(0);
            prefs.setSilentProcessFailureCount(0);
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalOsVersion())){
            prefs.setOsVersion(identifyPaymentDeviceResponse.getTerminalOsVersion());
        }

        if(!Text.isEmptyOrNull(identifyPaymentDeviceResponse.getTerminalHardwareVersion())){
            prefs.setHardwareVersion(identifyPaymentDeviceResponse.getTerminalHardwareVersion());
        }

        if(identifyPaymentDeviceResponse.getAdditionalData() != null){
            if(identifyPaymentDeviceResponse.getAdditionalData().containsKey("UnconfirmedBatches")){
                // The value arrives as a string and is parsed to an int; a missing key leaves the
                // stored count untouched.
                prefs.setUnconfirmedBatches(Integer.parseInt(identifyPaymentDeviceResponse.getAdditionalData().get("UnconfirmedBatches")));
            }

            //check additional data key for soap version. If found update the device preferences
            if(identifyPaymentDeviceResponse.getAdditionalData().containsKey("SoapVersion")){
                prefs.setSoapVersion(identifyPaymentDeviceResponse.getAdditionalData().get("SoapVersion"));
            }

            //check if there is an update in the additional data block
            if(identifyPaymentDeviceResponse.getAdditionalData().containsKey("UpdateAvailable")){
                // Stored as the raw string from the device under a fixed preference key, with no
                // parsing.
                prefs.setPreference("DEVICE_UPDATE_AVAILABLE_KEY", identifyPaymentDeviceResponse.getAdditionalData().get("UpdateAvailable"));
            }

            //check if there is a (new) printer width
            if(identifyPaymentDeviceResponse.getAdditionalData().containsKey("PrinterWidthInPixels")) {
                // Kept as the device's text; any numeric conversion is left to whoever reads the
                // preference.
                prefs.setPreference("DEVICE_PRINTER_WIDTH_KEY", identifyPaymentDeviceResponse.getAdditionalData().get("PrinterWidthInPixels"));
            }

            //check if there are allowed merchant accounts in the additional data block
            if(identifyPaymentDeviceResponse.getAdditionalData().containsKey("DeviceAllowedMerchantAccounts")){
                // Stored verbatim under its key, replacing any earlier list only when the device
                // sends this key.
                prefs.setPreference("DEVICE_TERMINAL_MERCHANT_ACCOUNTS", identifyPaymentDeviceResponse.getAdditionalData().get("DeviceAllowedMerchantAccounts"));
            }
        }


    }
}
