package com.adyen.library;

/**
 * Callback for registering the app with the payment backend, called once with the outcome, the
 * app details and a readable message.
 */
public interface RegistrationCompleteListener {

    enum CompletedStatus {
        OK, ERROR, ERROR_NONETWORK, ERROR_NOROUTE, ERROR_BADCREDENTIALS
    }

    void onRegistrationComplete(CompletedStatus completedStatus, AppInfo appInfo, String message);
}
