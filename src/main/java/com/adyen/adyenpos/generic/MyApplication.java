/*
 * Application subclass that registers the payment library at process startup and keeps one
 * in-memory Payment that other components can share. onCreate reads the app's label and then
 * registers the library under it. A repeat registration is logged and ignored.
 */
package com.adyen.adyenpos.generic;

import android.app.Application;
import android.util.Log;

import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.real.LibraryReal;

/**
 * This is the main app entry
 */
public class MyApplication extends Application {

    private static final String tag =
            AppConstants.LOG_TAG_PREFIX + MyApplication.class.getSimpleName();

    /**
     * Held only in memory on the Application object, so it starts null and lasts while the process
     * runs.
     */
    private com.adyen.library.Payment paymentItem;


    public com.adyen.library.Payment getPaymentItem() {
        return paymentItem;
    }

    public void setPaymentItem(com.adyen.library.Payment payment) {
        this.paymentItem = payment;
    }

    @Override
    public void onCreate() {

        // the library is registered under the app's label
        String packageName = getApplicationContext().getString(getApplicationContext().getApplicationInfo().labelRes);

        super.onCreate();
        try {
            // If the library is already registered, the exception is logged as an error and
            // startup continues.
            LibraryReal.registerLib(getApplicationContext(), packageName);

        } catch (AlreadyRegisteredException e) {
            Log.e(tag, "" , e);
        }
    }
}
