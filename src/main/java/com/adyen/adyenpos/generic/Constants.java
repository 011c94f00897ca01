/*
 * Holds the payment-service endpoint URLs for each server mode and picks the one in effect when a
 * getter is called. Each getter starts from the live URL. It then asks the library for its server
 * mode and swaps in the Dev, Beta or Test counterpart, while any other mode keeps the live value.
 * If that lookup throws NotYetRegisteredException, the getter quietly returns the live URL. The
 * two host-name helpers take their host from the register and sync getters, so they follow the
 * same mode choice.
 */
package com.adyen.adyenpos.generic;

import android.net.Uri;

import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;

/**
 * App constants
 */
public class Constants {
    public static final String PSP_POS_URL = "https://pos-payment-live.adyen.com/pal/servlet/soap/Pos";
    public static final String PSP_PAYMENT_URL = "https://pos-payment-live.adyen.com/pal/servlet/soap/Payment";
    public static final String PSP_CASH_PAYMENT_URL = "https://pos-payment-live.adyen.com/pal/servlet/CustomPayment";
    public static final String PSP_REGISTER_URL = "https://pos-sync-live.adyen.com/ca/servlet/soap/PosRegistration/v4";
    public static final String PSP_SYNC_URL = "https://pos-sync-live.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
    public static final int DEVICE_TIMEOUT = 60;
    public static final String UTF8 = "UTF8";
    /**
     * Date-time pattern with a 24-hour clock and three-digit millisecond precision, laid out as
     * year-month-day then hours:minutes:seconds.millis.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Library-side log prefix, distinct from the UI prefix kept in AppConstants.
     */
    public static final String LOG_TAG_PREFIX = "adyen-lib-";

    /**
     * Returns the registration endpoint for the current server mode; the live value assigned first
     * is what comes back when the mode lookup throws.
     */
    public static String getPspRegisterUrl() {
        String url = PSP_REGISTER_URL;

        try {
            // The mode is read again on every call, so a change of server mode in the library
            // affects the next URL lookup.
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_REGISTER_URL;
                    break;

                case BETA:
                    url = Beta.PSP_REGISTER_URL;
                    break;

                case TEST:
                    url = Test.PSP_REGISTER_URL;
                    break;

                // Any mode not listed above gets the live endpoint.
                default:
                    url = PSP_REGISTER_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // ignore
        }

        return url;
    }

    /**
     * Same mode switch and fallback as getPspRegisterUrl, applied to the sync endpoint.
     */
    public static String getPspSyncUrl() {
        String url = PSP_SYNC_URL;

        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_SYNC_URL;
                    break;

                case BETA:
                    url = Beta.PSP_SYNC_URL;
                    break;

                case TEST:
                    url = Test.PSP_SYNC_URL;
                    break;

                default:
                    url = PSP_SYNC_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // ignore
        }

        return url;
    }

    /**
     * Same mode switch and fallback as getPspRegisterUrl, applied to the POS endpoint.
     */
    public static String getPspPosUrl() {
        String url = PSP_POS_URL;

        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_POS_URL;
                    break;

                case BETA:
                    url = Beta.PSP_POS_URL;
                    break;

                case TEST:
                    url = Test.PSP_POS_URL;
                    break;

                default:
                    url = PSP_POS_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // ignore
        }

        return url;
    }

    /**
     * Same mode switch and fallback as getPspRegisterUrl, applied to the payment endpoint.
     */
    public static String getPspPaymentUrl() {
        String url = PSP_PAYMENT_URL;

        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_PAYMENT_URL;
                    break;

                case BETA:
                    url = Beta.PSP_PAYMENT_URL;
                    break;

                case TEST:
                    url = Test.PSP_PAYMENT_URL;
                    break;

                default:
                    url = PSP_PAYMENT_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // ignore
        }

        return url;
    }

    /**
     * TEST mode selects Test's cash-payment endpoint, and modes not listed keep the live
     * cash-payment endpoint.
     */
    public static String getPspCashPaymentUrl() {
        String url = PSP_CASH_PAYMENT_URL;

        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_PAYMENT_URL;
                    break;

                case BETA:
                    url = Beta.PSP_PAYMENT_URL;
                    break;

                case TEST:
                    url = Test.PSP_CASH_PAYMENT_URL;
                    break;

                default:
                    url = PSP_CASH_PAYMENT_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // ignore
        }

        return url;
    }

    public static String getCaHostName() {
        String regUrl = getPspRegisterUrl();
        return regUrl == null ?
                null : Uri.parse(regUrl).getHost();
    }

    /**
     * Same host extraction as getCaHostName, taken from the sync URL, so both helpers follow the
     * same server mode.
     */
    public static String getPalHostName() {
        String syncUrl = getPspSyncUrl();
        return syncUrl == null ?
                null : Uri.parse(syncUrl).getHost();
    }

    /**
     * Per-mode endpoint constants for the beta environment, read statically by the getters above.
     */
    public class Beta {
        public static final String PSP_POS_URL = "https://pal-beta.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL = "https://pal-beta.adyen.com/pal/servlet/soap/Payment";
        public static final String PSP_REGISTER_URL = "https://ca-beta.adyen.com/ca/servlet/soap/PosRegistration/v4";
        public static final String PSP_SYNC_URL = "https://pal-beta.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
    }

    public class Dev {
        public static final String PSP_POS_URL = "https://posdev.is.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL = "https://posdev.is.adyen.com/pal/servlet/soap/Payment";
        public static final String PSP_REGISTER_URL = "https://posdev.is.adyen.com/ca/servlet/soap/PosRegistration/v4";
        public static final String PSP_SYNC_URL = "https://posdev.is.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
    }

    /**
     * Test is the only per-mode holder that defines a cash-payment URL, and getPspCashPaymentUrl
     * reads it in TEST mode.
     */
    public class Test {
        public static final String PSP_POS_URL = "https://pos-payment-test.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL = "https://pos-payment-test.adyen.com/pal/servlet/soap/Payment";
        public static final String PSP_CASH_PAYMENT_URL = "https://pos-payment-test.adyen.com/pal/servlet/CustomPayment";
        public static final String PSP_REGISTER_URL = "https://ca-test.adyen.com/ca/servlet/soap/PosRegistration/v4";
        public static final String PSP_SYNC_URL = "https://pos-sync-test.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
    }
}
