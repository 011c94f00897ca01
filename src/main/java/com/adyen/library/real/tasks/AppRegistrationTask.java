/*
 * Registers the app with the payment platform on a background thread and reports the outcome to a
 * RegistrationCompleteListener on the main thread. doInBackground first checks connectivity and
 * whether the register URL can be reached. It then writes default preferences, the merchant
 * account and a derived username, and calls RunRegisterApp with the password. On a Registered or
 * AlreadyRegistered status it stores the supported currencies, the token and the associated
 * merchant list. Every path yields a CompletedStatus, which onPostExecute turns into a localized
 * message and passes on together with device and app details.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterApp;
import com.adyen.library.AppInfo;
import com.adyen.library.R;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;

import java.util.List;

/**
 * Background task for Registering the App.
 */
public class AppRegistrationTask extends AsyncTask<RegistrationData, String, RegistrationCompleteListener.CompletedStatus> {

    private static final String tag = "adyen-lib-" + AppRegistrationTask.class.getSimpleName();

    /**
     * Used for the network check, both preference stores and the localized result messages.
     */
    private Context context;
    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    private RegistrationCompleteListener registrationCompleteListener;

    public AppRegistrationTask(Context context, RegistrationCompleteListener regListener) {
        this.registrationCompleteListener = regListener;
        this.context = context;
    }

    @Override
    protected RegistrationCompleteListener.CompletedStatus doInBackground(RegistrationData... params) {
        LogDiagnose.d(tag, "App registration task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // check for online state
        if (!UrlPostClient.isOnLine(context)) {
            // Returned before any preference is touched, so an offline attempt leaves the stored
            // settings unchanged.
            return RegistrationCompleteListener.CompletedStatus.ERROR_NONETWORK;
        }
        // check for route towards implementor server and only proceed if it is possible to reach the end point
        if (!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false)) {
            return RegistrationCompleteListener.CompletedStatus.ERROR_NOROUTE;
        }

        // Only the first RegistrationData is read; an empty params array throws here.
        RegistrationData rd = params[0];
        // store simple authentication information:
        Preferences prefs = new Preferences(context);
        // Defaults, the merchant account and the username are written before the backend call and
        // stay written even when registration then fails.
        prefs.setDefaults();
        prefs.setMerchantAccount(rd.getMerchant());
        prefs.setUrlUsername(String.format("%s@Company.MerchantAccount.%s", rd.getUser(), rd.getMerchant()));
        // contact terminal backend interface
        RegisterAppResponse regAppRes = RunRegisterApp.run(context, rd.getPassword());
        // A null response, or one whose status is neither Registered nor AlreadyRegistered, falls
        // through to ERROR_BADCREDENTIALS at the end.
        if (regAppRes!=null) {

            if (regAppRes.soaperror!=null) {
                // a SOAP error from the transport ends up here as well
                return RegistrationCompleteListener.CompletedStatus.ERROR;
            }

            if (com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Registered == regAppRes.getRegisterAppStatus() ||
                    com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.AlreadyRegistered == regAppRes.getRegisterAppStatus()) {
                // also store the currencies supported by this merchant account identifer
                if (regAppRes.getSupportedCurrencies()!=null) {
                    List<String> currencies = regAppRes.getSupportedCurrencies();
                    // Mode 0 is Context.MODE_PRIVATE. Each currency code is used as both key and
                    // value, so a repeated code just overwrites its own entry, and nothing here
                    // removes codes stored earlier.
                    SharedPreferences curprefs = context.getSharedPreferences("currencies", 0);
                    SharedPreferences.Editor curedit = curprefs.edit();
                    for (String cur: currencies) {
                        curedit.putString(cur, cur);
                    }
                    // commit writes synchronously, and this method already runs off the main
                    // thread.
                    curedit.commit();
                }
                // only when successfully registered or activated update the preferences
                prefs.setToken(regAppRes.getToken());

                List<String> associatedMerchantsList = regAppRes.getAssociatedMerchants();
                if (associatedMerchantsList != null) {
                    // Builds a comma-separated list with the stored merchant first. For example,
                    // stored "A" with received [B, C] gives "A,B,C". Received [A, B] gives ",A,B",
                    // and the leading comma is dropped below to leave "A,B".
                    StringBuffer associatedMerchants = new StringBuffer();
                    // add the preference merchant first when it is not in the received list
                    if (!associatedMerchantsList.contains(prefs.getMerchantAccount())) {
                        associatedMerchants.append(prefs.getMerchantAccount());
                    }
                    // add all received merchants to the StringBuffer:
                    for (String associatedMerchant : regAppRes.getAssociatedMerchants()) {
                        associatedMerchants.append(",").append(associatedMerchant);
                    }
                    // drop a leading comma
                    if (associatedMerchants.charAt(0)==',' )
                        prefs.setAssociatedMerchants(associatedMerchants.substring(1));
                    else
                        prefs.setAssociatedMerchants(associatedMerchants.toString());
                } else {
                    // When the response carries no list, null is passed on as the associated
                    // merchants.
                    prefs.setAssociatedMerchants(null);
                }
                return RegistrationCompleteListener.CompletedStatus.OK;
            }
        }
        return RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
    }

    @Override
    protected void onPostExecute(RegistrationCompleteListener.CompletedStatus result) {
        LogDiagnose.d(tag, "App registration task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        // onPostExecute runs on the main thread, so the listener is called there.
        if (registrationCompleteListener != null) {
            // build an object of the App information
            AppInfo appInfo = new AppInfo();
            appInfo.setDeviceName(Build.MODEL);
            appInfo.setDeviceVersion(Build.VERSION.RELEASE);
            appInfo.setDevicePlatform("Android");
            // If the library is not yet registered, the app name stays unset and the exception is
            // only logged; the result is still reported.
            try {
                appInfo.setAppName(LibraryReal.getLib().getAppName());
            } catch (NotYetRegisteredException e) {
                Log.e(tag, "", e);
            }
            appInfo.setLibVersion("1.19.4");

            // immediately send this on to the AppReg Complete listeners
            LogDiagnose.i(tag, String.format("registrationCompleteListener.onRegistrationComplete: %s, %s", result, appInfo), DiagnoseSyncRequest.EventType.BOARDING_APP, false);
            // Each known status is passed through with its own string. Any other status, ERROR
            // included, is reported as ERROR with the generic failure text.
            if (RegistrationCompleteListener.CompletedStatus.ERROR_NONETWORK == result) {
                registrationCompleteListener.onRegistrationComplete(result, appInfo, context.getString(R.string.error_nonetwork));
            } else if (RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS == result) {
                registrationCompleteListener.onRegistrationComplete(result, appInfo, context.getString(R.string.error_bad_credentials));
            } else if (RegistrationCompleteListener.CompletedStatus.OK == result) {
                registrationCompleteListener.onRegistrationComplete(result, appInfo, context.getString(R.string.success));
            } else if (RegistrationCompleteListener.CompletedStatus.ERROR_NOROUTE == result) {
                registrationCompleteListener.onRegistrationComplete(result, appInfo, context.getString(R.string.error_noroute));
            } else {
                registrationCompleteListener.onRegistrationComplete(RegistrationCompleteListener.CompletedStatus.ERROR,
                                                                    appInfo, context.getString(R.string.fail));
            }
        }

        super.onPostExecute(result);
    }
}
