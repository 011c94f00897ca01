/*
 * Turns each launch or new intent into a start of Payment, or of RegisterApp when the app is not
 * registered. Theme color and logo are first taken from intent extras and stored. For VIEW and
 * NDEF links, query parameters are copied into the extras bundle and shopper preferences, with
 * defaults for missing flags. A currency in the extras must appear in the library's currency list,
 * and its index is stored before Payment is started for a result. The result Payment returns is
 * passed back to this activity's caller by onActivityResult, which then closes it.
 */
package com.adyen.adyenpos.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.util.Text;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Entry point for launch intents and links (VIEW or NFC NDEF discovered).
 * 
 * Payment parameters can be passed as extras or as query parameters of the link,
 * e.g. ?amount=1234&currency=EUR
 * Then Payment is started, or RegisterApp when the app is not registered yet.
 */
public class Router extends Activity {
    private static final String tag = "adyen-ui-" + Router.class.getSimpleName();

    // intent and URI parameter keys
    public static final String FOR_RESULT = "for_result";
    /**
     * Keys shared by intent extras and link query parameters; FOR_RESULT is only ever set here, on
     * the intent sent to Payment.
     */
    public static final String MERCHANT_REFERENCE = "merchantReference";
    public static final String PRIMARY_COLOR = "primaryColor";
    public static final String RESULT = "result";
    public static final String TENDER_OPTIONS = "tenderOptions";
    public static final String RECEIPT_ORDER_LINES = "receiptOrderLines";
    public static final String SHOPPER_EMAIL = "shopperEmail";
    public static final String CALLBACK = "callback";
    public static final String SHOPPER_REFERENCE = "shopperReference";
    public static final String RECURRING_CONTRACT = "recurringContract";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String DESCRIPTION = "description";
    public static final String SECONDARY_COLOR = "secondarycolor";
    public static final String SESSION_ID = "sessionId";
    public static final String ENABLE_ADDITIONAL_DATA = "enableAdditionalData";
    public static final String START_IMMEDIATELY = "startImmediately";
    public static final String CALLBACK_AUTOMATIC = "callbackAutomatic";
    public static final String FULL_SCREEN = "fullScreen";
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes Payment's result code and data on unchanged, then closes; only request code 0 is
        // ever used.
        setResult(resultCode, data);
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            /* Only handle the intent on a fresh start, not when the state is restored. */
            handleIntent(getIntent());
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching the running instance is routed exactly like the launch intent.
        handleIntent(intent);
    }
    
    private void handleIntent(@Nullable Intent intent) {
        if(intent != null) {
            // May be null; the same bundle is later filled from link parameters and forwarded to
            // Payment.
            Bundle extras = intent.getExtras();
            
            /* If we have extras, let's handle those first */
            if(extras != null) {
                try {
                    // Bundle.getInt returns the default colour when the stored value is not an
                    // int.
                    if(extras.containsKey("primaryColor")) {
                        ThemePreferences tp = new ThemePreferences(this);
                        tp.setPrimaryColor(
                            extras.getInt(
                                    "primaryColor", ThemePreferences.DEFAULT_COLOR));
                    }
                    
                    if(extras.containsKey("logo")) {
                        // Overwrites the private file "logo" with the given bytes; the stream is
                        // closed even if writing fails, and any exception is only logged.
                        FileOutputStream fos = openFileOutput("logo", 0);
                        try {
                            byte[] bytes = extras.getByteArray("logo");
                            fos.write(bytes);
                            fos.flush();
                        }
                        finally {
                            fos.close();
                        }
                    }
                }
                catch(Exception e) {
                    Log.e(tag, "", e);
                }
            }
            
            /* Then see if we should start a payment or the app registration */
            AdyenLibraryInterface lib = null;
            try {
                // Left null when the library throws NotYetRegisteredException.
                lib = LibraryReal.getLib();
            }
            catch(NotYetRegisteredException e) {
                Log.e(tag, "", e);
            }

            
            // Only link-style intents carry query parameters; other actions go straight to routing
            // with the extras as given.
            if(Intent.ACTION_VIEW.equals(intent.getAction()) ||
                    NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {            
                Log.d("ADYEN", "app started by testing link "+intent.getDataString());
                String currency = intent.getData().getQueryParameter(CURRENCY);
                String amount = intent.getData().getQueryParameter(AMOUNT);
                // merchantReference is preferred, and description is used when it is empty or
                // missing.
                String description = intent.getData().getQueryParameter(MERCHANT_REFERENCE);
                if(Text.isEmptyOrNull(description)) {
                    description = intent.getData().getQueryParameter(DESCRIPTION);
                }
                String sessionid = intent.getData().getQueryParameter(SESSION_ID);
                if(Text.isEmptyOrNull(sessionid)) {
                    // Tries sessionId first, then the all-lowercase key.
                    sessionid = intent.getData().getQueryParameter("sessionid"); // lowercase variant
                }
                String shopperEmail = intent.getData().getQueryParameter(SHOPPER_EMAIL);
                String shopperReference = intent.getData().getQueryParameter(SHOPPER_REFERENCE);
                String recurringContract = intent.getData().getQueryParameter(RECURRING_CONTRACT);
                String enableAdditionalData = intent.getData().getQueryParameter(ENABLE_ADDITIONAL_DATA);
                String tenderOptions = intent.getData().getQueryParameter(TENDER_OPTIONS);
                String start_immediately = intent.getData().getQueryParameter(START_IMMEDIATELY);
                String callback_automatic = intent.getData().getQueryParameter(CALLBACK_AUTOMATIC);
                String fullScreen = intent.getData().getQueryParameter(FULL_SCREEN);
                String callback = intent.getData().getQueryParameter(CALLBACK);
                String receiptOrderLines = intent.getData().getQueryParameter(RECEIPT_ORDER_LINES);
                
                // Link parameters take effect only when both currency and amount are present;
                // otherwise nothing from the link is applied.
                if(currency != null && amount != null) {
                    if(extras == null) {
                        extras = new Bundle();
                    }
                    
                    // Uppercased with a fixed locale so "eur" becomes "EUR" on any device,
                    // matching the later lookup in the library's currency list.
                    extras.putString(CURRENCY, currency.toUpperCase(Locale.ENGLISH));
                    extras.putString(AMOUNT, amount);

                    if(description != null) {
                        // getQueryParameter already returns the decoded value
                        extras.putString(DESCRIPTION, description);
                    }
                    
                    if(callback != null) {
                        extras.putString(CALLBACK, callback);
                    }

                    if(sessionid != null) {
                        extras.putString(SESSION_ID, sessionid);
                    }

                    Preferences preferences = new Preferences(this);
                    // Written on every valid link, as null when the parameter is absent.
                    preferences.setShopperEmail(shopperEmail);
                    preferences.setShopperReference(shopperReference);

                    // Any value of recurringContract, even an empty one, turns recurring on.
                    if (recurringContract != null) {
                        preferences.setRecurring(true);
                    }
                    else {
                        preferences.setRecurring(false);
                    }
                    
                    // enableAdditionalData and fullScreen are set only for "1" or "true";
                    // startImmediately and callbackAutomatic default to true and are turned off
                    // only by "0" or "false", so startImmediately=no still gives true.
                    if("1".equals(enableAdditionalData) || "true".equals(enableAdditionalData)) {
                        extras.putBoolean(ENABLE_ADDITIONAL_DATA, true);
                    }
                    if("0".equals(start_immediately) || "false".equals(start_immediately)) {
                        extras.putBoolean(START_IMMEDIATELY, false);
                    }
                    else {
                        extras.putBoolean(START_IMMEDIATELY, true); //default = immediately
                    }
                    if("0".equals(callback_automatic) || "false".equals(callback_automatic)) {
                        extras.putBoolean(CALLBACK_AUTOMATIC, false);
                    }
                    else {
                        extras.putBoolean(CALLBACK_AUTOMATIC, true); //default = automatic
                    }
                    if("1".equals(fullScreen) || "true".equals(fullScreen)) {
                        extras.putBoolean(FULL_SCREEN, true);
                    }
                    // Blank tender options or order lines are left out of the extras.
                    if(StringUtils.isNotBlank(tenderOptions)) {
                        extras.putString(TENDER_OPTIONS, tenderOptions);
                    }
                    if(StringUtils.isNotBlank(receiptOrderLines)) {
                        extras.putString(RECEIPT_ORDER_LINES, receiptOrderLines);
                    }
                    
                    // handle primary color - this overrides whatever was sent in the bundle
                    if(!Text.isEmptyOrNull(intent.getData().getQueryParameter(PRIMARY_COLOR))) {
                        ThemePreferences tp = new ThemePreferences(this);
                        try {
                            // Must parse as a decimal integer; a value such as #FF0000 throws, is
                            // logged, and the stored colour stays unchanged.
                            tp.setPrimaryColor(Integer.valueOf((intent.getData().getQueryParameter(PRIMARY_COLOR))));
                        }
                        catch(NumberFormatException e) {
                            Log.e(tag, "", e);
                        }
                    }
                }
                else {
                    Log.d(tag, "Amount is null");
                }
            }
            
            if(lib.isAppRegistered()) {
                Intent startPaymentIntent = new Intent(this, Payment.class);
                startPaymentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With a currency in the extras Payment is started for a result; without one it is
                // started plainly.
                if(extras != null && extras.getString(CURRENCY) != null) {
                    try {
                        // Stores the currency's position in the library list, e.g. list [EUR, USD]
                        // with USD stores 1; an unknown currency shows a toast and closes without
                        // starting Payment.
                        if(lib.getCurrencies().contains(extras.getString(CURRENCY))) {
                            getSharedPreferences("currency", 0).edit().putInt("selected", lib.getCurrencies().indexOf(extras.getString(CURRENCY))).commit();
                        }
                        else {
                            Toast.makeText(Router.this, "unsupported currency", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    catch(AppNotRegisteredException e) {
                        // ignore
                    }
                    startPaymentIntent.putExtras(extras);
                    // FOR_RESULT is false only for a VIEW link with no callback; NFC links and
                    // plain extras launches get true.
                    if(Intent.ACTION_VIEW.equals(intent.getAction()) && 
                            extras.getString(CALLBACK) == null) {
                        startPaymentIntent.putExtra(FOR_RESULT, false);
                    }
                    else {
                        startPaymentIntent.putExtra(FOR_RESULT, true);
                    }
                    
                    Router.this.startActivityForResult(startPaymentIntent, 0);
                }
                else {
                    startActivity(startPaymentIntent);
                }
            }
            else {
                // The unregistered path opens registration without passing the extras on.
                Intent startSetupIntent = new Intent(this, RegisterApp.class);
                startActivity(startSetupIntent);
            }
            
            // With extras present this activity stays open, so a result from Payment can be
            // forwarded in onActivityResult.
            if(extras == null) {
                Log.d(tag, "Extras are null, activity ends!");
                finish();
            }
        }
    }
}
