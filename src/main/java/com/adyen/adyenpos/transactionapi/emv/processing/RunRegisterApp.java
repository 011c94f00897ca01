/*
 * Registers the app with the PSP through a registerApp SOAP call authenticated with the given
 * password, using the merchant account and app id from Preferences. A NotAuthorizedException marks
 * the response Failed. Other failures store an error text in soaperror: a SOAP fault or HTML error
 * found in the raw reply, otherwise "unknown error".
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppRequest;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

public class RunRegisterApp {
    private static final String tag = "adyen-lib-" + RunRegisterApp.class.getSimpleName();


    public static RegisterAppResponse run(Context context, String password){
        RegisterAppRequest registerAppRequest = createRegisterAppRequest(context);
        // A default response is kept for the failure paths, because parseXml replaces it only when
        // the exchange and the parse both succeed.
        RegisterAppResponse registerAppResponse = new RegisterAppResponse();
        String response = null;
        try {
            response = (String) RunSoapRequest.exchangeWithPspRegister("registerApp",
                    registerAppRequest.getXmlMessage(),
                    context,
                    password);
            registerAppResponse = RegisterAppResponse.parseXml(response);
        } catch (NotAuthorizedException e) {
            // A rejected login gets an explicit Failed status but no soaperror text.
            registerAppResponse.setRegisterAppStatus(com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Failed);
            LogDiagnose.e(tag, "ERROR LOGIN: ", e, false);
        } catch (Exception e) {
            // response is still null if the exchange itself threw. Otherwise the raw text is
            // searched first for a SOAP fault, then for an HTML error.
            String error = Util.getSoapError(response);
            if (TextUtils.isEmpty(error)) {
                error = Util.getHtmlError(response);
            }

            if (error == null) {
                // The exception is logged only when no server error text was found.
                LogDiagnose.e(tag, "ERROR LOGIN: ", e, false);
            }

            if (registerAppResponse != null) {
                if (error == null) {
                    error = "unknown error";
                }
                registerAppResponse.soaperror = error;
            }
        }
        Log.i(tag, "run RegisterApp completed");
        return registerAppResponse;
    }

    private static RegisterAppRequest createRegisterAppRequest(Context context){
        Preferences prefs = new Preferences(context);
        RegisterAppRequest registerAppRequest = new RegisterAppRequest();
        registerAppRequest.setMerchantAccount(prefs.getMerchantAccount());
        registerAppRequest.setAppId(prefs.getAppId());
        return registerAppRequest;
    }
}
