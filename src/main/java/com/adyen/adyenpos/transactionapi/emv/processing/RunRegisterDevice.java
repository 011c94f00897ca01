/*
 * Registers the terminal with the PSP through a registerDevice SOAP call. Terminal details come
 * from DevicePreferences, merchant account and app id from Preferences, and the store from
 * DeviceInfo. Failures become a soaperror on the response. A Failed status, whether it comes from
 * parsing or from an error with no server text, leads to a wait and a recursive retry while the
 * stored token is younger than a minute.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

public class RunRegisterDevice {
    private static final String tag = "adyen-lib-" + RunRegisterDevice.class.getSimpleName();
    /**
     * A token younger than 60000 ms turns a failed registration into a delayed retry.
     */
    private static final long MINIMAL_TOKEN_AGE_BEFORE_UTILIZE = 60000;


    public static RegisterDeviceResponse run(Context context,
                                             DeviceInfo deviceInfo) {
        Log.i(tag, "run RegisterDevice started");
        RegisterDeviceRequest registerDeviceRequest = createRegisterDeviceRequest(context, deviceInfo);
        RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();
        // Stays null if the exchange threw, so error extraction then starts from null.
        String response = null;
        try {
            response = (String) RunSoapRequest.exchangeWithPspRegister("registerDevice",
                    registerDeviceRequest.getXmlMessage(),
                    context, null);
            registerDeviceResponse = RegisterDeviceResponse.parseXml(response);
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
            String error = Util.getSoapError(response);
            if (TextUtils.isEmpty(error)) {
                error = Util.getHtmlError(response);
            }

            // Only when neither a SOAP nor an HTML error is found is the status forced to Failed,
            // with the exception message as error text. When server text exists the status is left
            // as it was, so the retry below depends on that status.
            if (error == null) {
                registerDeviceResponse.setRegisterDeviceStatus(com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed);
                error = Util.extractExceptionMessage(e.getMessage());
            }
            registerDeviceResponse.soaperror = error;
        }

        // A freshly obtained token may not be usable yet: wait and retry
        if (registerDeviceResponse != null && registerDeviceResponse.getRegisterDeviceStatus() == com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed) {
            long tokenTime = new Preferences(context).getTokenTime();
            long tokenAge = System.currentTimeMillis() - tokenTime;
            if (tokenAge < MINIMAL_TOKEN_AGE_BEFORE_UTILIZE) {
                // Sleeps for half of the remaining gap. For a token 20000 ms old: (60000 - 20000)
                // / 2 = 20000 ms, then the retry starts at an age of about 40000 ms.
                long sleepTime = (MINIMAL_TOKEN_AGE_BEFORE_UTILIZE - tokenAge) / 2;
                Log.i(tag, String.format("sleeping for %s milliseconds before use token", sleepTime));
                try {
                    Thread.sleep(sleepTime);

                    // The recursive call reads the token time again and may retry again. Its
                    // result is returned directly, skipping the completion log here.
                    registerDeviceResponse = run(context, deviceInfo);
                    return registerDeviceResponse;
                } catch (InterruptedException e) {
                    LogDiagnose.e(tag, "", e, false);
                }
            }
        }
        Log.i(tag, "run RegisterDevice completed");
        return registerDeviceResponse;
    }

    private static RegisterDeviceRequest createRegisterDeviceRequest(Context context, DeviceInfo deviceInfo){
        DevicePreferences prefs = new DevicePreferences(context);
        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest();
        // Each call creates a new Preferences object; the terminal fields below come from the
        // DevicePreferences created above.
        registerDeviceRequest.setMerchantAccount(new Preferences(context).getMerchantAccount());
        registerDeviceRequest.setAppId(new Preferences(context).getAppId());
        registerDeviceRequest.setTerminalId(prefs.getTerminalId());
        registerDeviceRequest.setTerminalSerialNumber(prefs.getSerialNumber());
        registerDeviceRequest.setTerminalType(prefs.getBrandModel());
        registerDeviceRequest.setTerminalApiVersion(prefs.getApiVersion());
        registerDeviceRequest.setTerminalBrand(prefs.getBrand());
        registerDeviceRequest.setStore(deviceInfo.getStore());
        return registerDeviceRequest;
    }
}
