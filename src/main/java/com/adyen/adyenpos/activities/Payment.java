/*
 * Runs the point-of-sale payment screen by swapping one container view between an input fragment
 * and a processing fragment. onCreate reads its settings from the saved state or the launching
 * intent, stores a default currency, offers terminal setup on the first launch, and then either
 * goes straight to processing through toprocessing or shows the input fragment. Amount,
 * description and shopper fields are shared with the fragments through public getters and setters,
 * and onSaveInstanceState writes them back under the same keys onCreate reads. Numbered dialogs
 * built in onCreateDialog handle currency choice, cancelling, signature checks, errors and
 * receipts. nextTransaction resets per-payment preferences and then either returns a result or
 * relaunches the screen, while cash payments skip the processing fragment and report back through
 * a listener.
 */
package com.adyen.adyenpos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.adyen.adyenpos.PaymentListActivity;
import com.adyen.adyenpos.components.ValidationTextView;
import com.adyen.adyenpos.fragments.PaymentInput;
import com.adyen.adyenpos.fragments.PaymentProcessing;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.adyenpos.util.PrintUtil;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.CashTransactionListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.StaffMember;
import com.adyen.library.TransactionRequest;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.Util;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main activity that shows select/input currency, amount, description and start button. Can also be called from Android applications.
 */
public class Payment extends SherlockFragmentActivity {

    private static final String tag = "adyen-ui-" + Payment.class.getSimpleName();
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in the switch of
     * onCreateDialog, so each value must stay distinct from the others.
     */
    private static final int DIALOG_CURRENCY = 0;
    private static final int DIALOG_NOTERMINAL = 1;
    /**
     * Currency codes that getDefaultCurrency matches against the device locale when it picks the
     * starting currency.
     */
    private static final String EUR = "EUR";
    private static final String USD = "USD";
    private static final String GBP = "GBP";


    private static final int DIALOG_CANCEL = 4;
    public static final int DIALOG_SIGNATURE = 5;
    public static final int DIALOG_IOERROR = 6;
    private static final int DIALOG_TRANSACTION_REQUEST_ERROR = 7;
    private static final int DIALOG_RECEIPT = 8;
    public static final int DIALOG_ACTIVITY_NOT_FOUND = 9;
    public static final int DIALOG_TRANSACTION_FAIL = 10;
    public static final int BLUETOOTH_NOTIFICATION_ID = 2001;
    public static final int DIALOG_CONNECTION_RETRY = 12;


    /**
     * Set once in onCreate from LibraryReal.getLib(); the lifecycle methods, menu handling and
     * dialogs all call the payment library through this reference.
     */
    private AdyenLibraryInterface lib = null;

    /**
     * When true, nextTransaction hands resultCode and the intent back to the caller through
     * setResult and finishes, instead of relaunching this screen for another payment.
     */
    private boolean forresult;
    private boolean startImmediately; // whether to go directly to processing (if
    // all fields have been entered, so you don't have
    // to start the library/call the intent from the
    // input fields)
    private boolean callbackAutomatic; // whether, after processing, to
    // automatically call back
    private boolean fullScreen; // whether the activity is shown full screen
    /**
     * Taken from the merchantReference extra when that is non-empty, otherwise from description;
     * toprocessing and processCashPayment replace an empty value with a generated payment
     * reference.
     */
    private String description;
    /**
     * Parsed from the string extra "amount" by POSDataUtil.parseDisplayAmount, with a missing
     * extra read as "0"; it is saved back as Long.toString(amount).
     */
    private long amount;
    private boolean enableAdditionalData;
    private String shopperReference;
    private String shopperEmail;
    private String recurringContract;
    private String tenderOptions;
    private String receiptOrderLines;
    /**
     * Returned to the calling activity by nextTransaction when forresult is set; it is read from
     * the RESULT_CODE extra, which defaults to 0 when absent.
     */
    private int resultCode = 0;

    private long originalAmount; // in case the amount is modified from PaymentInput
    /**
     * Set only by setOriginalAmount; once true, retryTransaction relaunches with originalAmount
     * instead of the current amount.
     */
    private boolean amountModified;
    public static final String RECURRING = "RECURRING";
    public static final String ONECLICK = "ONECLICK";
    /**
     * Joined with a comma, so the value is "RECURRING,ONECLICK".
     */
    public static final String RECURRING_ONECLICK = RECURRING + "," + ONECLICK;
    /**
     * Key under which resultCode is stored in both the launching intent's extras and the saved
     * instance state.
     */
    public static final String RESULT_CODE = "resultcode";

    // cash payment
    private ProgressBar cashPaymentProgress;
    /**
     * Assigned in processCashPayment so the cash listener callbacks can post their result dialog
     * through runOnUiThread on this activity.
     */
    private Payment paymentActivityContext;
    /**
     * 5 * 60 * 1000 = 300000 ms, that is five minutes; it is passed to startLingerTimeout in
     * onPause, and onResume cancels it.
     */
    private static final long LINGER_TIMEOUT_MILLIS = 5*60*1000;

    /**
     * Assigned in onCreate; every method that inspects the current screen looks up the fragment
     * held in R.id.paymentcontainer through this manager.
     */
    private FragmentManager fm;

    /**
     * Only asks for confirmation; the library is told to cancel only when the user picks yes in
     * the DIALOG_CANCEL dialog.
     */
    public void cancelTransaction(View v) {
        showDialog(DIALOG_CANCEL);
    }

    public void clickCurrency(View view) {

        // The activity caches a dialog per id, so removing it first makes onCreateDialog run again
        // and re-read the currency list from the library.
        removeDialog(DIALOG_CURRENCY);
        showDialog(DIALOG_CURRENCY);
    }

    public void clickReceipt(View v) {
        showDialog(DIALOG_RECEIPT);
    }

    /**
     * Example: with currencies [EUR, USD, GBP] and a US locale the result is 1, with a UK locale
     * it is 2, and with any other locale it is indexOf(EUR), which is 0. If EUR is missing in that
     * last case, the result is -1.
     */
    public static int getDefaultCurrency(List<String> currencies) {
            return currencies.contains(USD) && Locale.getDefault().equals(Locale.US) ? currencies.indexOf(USD) :
                    currencies.contains(GBP) && Locale.getDefault().equals(Locale.UK) ? currencies.indexOf(GBP) :
                            currencies.indexOf(EUR);
    }

    /**
     * Clears the per-payment preference flags, then either returns the result to the caller or
     * relaunches this activity from its own intent with the payment details removed.
     */
    public void nextTransaction(View v) {
        Preferences prefs = new Preferences(this);
        prefs.setRecurring(false);
        prefs.setManualKeyedEntry(false);
        // reset shopperEmail once the transaction is done
        prefs.setShopperEmail(null);
        prefs.setShopperReference(null);
        prefs.setTransactionType(null);

        Intent intent = getIntent();
        if (!forresult) {
            finish();
        }

        if (intent.getExtras() != null) {
            intent.removeExtra("startImmediately");
            if (!forresult) {
                finish();
                // Removing these extras keeps the relaunched screen from starting with the
                // previous currency, amount and description.
                intent.removeExtra("currency");
                intent.removeExtra("amount");
                intent.removeExtra("description");
            }
        }

        // In result mode the caller gets resultCode together with the possibly trimmed intent as
        // its data, and this activity closes.
        if (forresult) {
            setResult(resultCode, intent);
            finish();
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {

    	// Back only leaves the screen from the input fragment or an empty container, so while
    	// another fragment such as PaymentProcessing is shown, leaving goes through the cancel
    	// dialog instead.
    	Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
    	
    	//in paymentinput fragment and no fragments active (just after splashscreen) -> exit
    	if (fragment instanceof PaymentInput || fragment == null) {
    		super.onBackPressed();
    	}
    	//otherwise, do nothing..
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        // Saved state takes precedence over the intent, so after a recreation the values written
        // by onSaveInstanceState are used instead of the original launch extras; the keys in both
        // methods must match.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        }

        if (bundle != null) {
            forresult = bundle.getBoolean("for_result", false);
            // These defaults apply only when some bundle exists, so a caller that passes any
            // extras without startImmediately goes straight to processing. A launch with no extras
            // leaves every flag false and shows the input fragment.
            startImmediately = bundle.getBoolean("startImmediately", true);
            callbackAutomatic = bundle.getBoolean("callbackAutomatic", true);
            fullScreen = bundle.getBoolean("fullScreen", false);
            enableAdditionalData = bundle.getBoolean("enableAdditionalData", false);
            amount = POSDataUtil.parseDisplayAmount((bundle.getString("amount") == null ? "0" : bundle.getString("amount")));
            // merchantReference wins over description when both are supplied.
            if (!Text.isEmptyOrNull(bundle.getString("merchantReference"))) {
                description = bundle.getString("merchantReference");
            } else {
                description = bundle.getString("description");
            }

            tenderOptions = bundle.getString("tenderOptions");
            //The order lines to be included in the receipt.
            receiptOrderLines = bundle.getString("receiptOrderLines");
            resultCode = bundle.getInt(RESULT_CODE);

            // Empty strings are skipped, so these fields stay null instead of holding "".
            if (bundle.getString("shopperReference") != null && bundle.getString("shopperReference").length() > 0) {
                shopperReference = bundle.getString("shopperReference");
            }
            if (!Text.isEmptyOrNull(bundle.getString("shopperEmail"))) {
                shopperEmail = bundle.getString("shopperEmail");
            }
            if (!Text.isEmptyOrNull(bundle.getString("recurringContract"))) {
                recurringContract = bundle.getString("recurringContract");
            }

            // Check for custom theme
            if (bundle.containsKey("primaryColor")) {
                ThemePreferences themePreferences = new ThemePreferences(this);
                themePreferences.setPrimaryColor(bundle.getInt("primaryColor", ThemePreferences.DEFAULT_COLOR));
            } 
        }

        // The flag is also cleared explicitly, so the window matches the fullScreen setting in
        // both cases.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.payment);

        try {
            lib = LibraryReal.getLib();

        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        }

        // The "currency" preferences hold "selected", an index into lib.getCurrencies(). A default
        // is written only while the file is empty, so a later user choice is kept; if the app is
        // not registered nothing is stored, and processCashPayment then falls back to index 0.
        SharedPreferences prefs = getSharedPreferences("currency", 0);

        try {
            if (prefs.getAll().isEmpty()) {
                int cur = getDefaultCurrency(lib.getCurrencies());
                prefs.edit().putInt("selected", cur).commit();
            }
        } catch (AppNotRegisteredException e) {

        }

        prefs = getSharedPreferences("wizard", 0);
        // The flag is committed before Terminals starts, so terminal setup is offered only on the
        // first launch even if the user backs out of it.
        if (!prefs.getBoolean("AddDeviceOffered", false)) {
            prefs.edit().putBoolean("AddDeviceOffered", true).commit();
            startActivity(new Intent(this, Terminals.class));
        }

        // Keeps the display awake for as long as this activity's window is visible, including
        // during a transaction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fm = getSupportFragmentManager();

        // With startImmediately the input fragment is skipped and processing begins with the
        // values read above.
        if (startImmediately) {
            toprocessing(null);
        } else {
        	Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
        	// A fragment other than PaymentInput that was restored into the container is put back
        	// as it is, while an input fragment is always rebuilt with the current bundle as its
        	// arguments.
        	if (fragment == null || fragment instanceof PaymentInput) {
        		fragment = new PaymentInput();
        		fragment.setArguments(bundle);
        	}

            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.paymentcontainer, fragment);
            ft.commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Returns null for ids not handled below, and also for DIALOG_TRANSACTION_FAIL when no
        // processing fragment is shown. Handlers call removeDialog so that the next showDialog
        // builds the dialog again with fresh data.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CURRENCY: {

                // Starts as an empty list, so an unregistered app gets a currency dialog with no
                // entries instead of failing.
                List<String> currencies = new ArrayList();
                try {
                    currencies = lib.getCurrencies();
                } catch (AppNotRegisteredException e) {
                    Log.e(tag, "", e);
                }

                ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, currencies);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.selectcurrency).setAdapter(aa, new DialogInterface.OnClickListener() {

                    // which is the position in the currency list and is stored as the "selected"
                    // index that processCashPayment later resolves; the choice is applied only
                    // while the input fragment is showing.
                    public void onClick(DialogInterface _dialog, int which) {
                        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
                        if (fragment instanceof PaymentInput) {
                            SharedPreferences prefs = getSharedPreferences("currency", 0);
                            prefs.edit().putInt("selected", which).commit();
                            try {
                          		//Get and set the currency symbol corresponding to the selected currency
                            	((PaymentInput) fragment).setCurrencySymbol(lib.getCurrencies().get(which));
								
							} catch (AppNotRegisteredException e) {
								Log.e(tag, "", e);
							}
                        }

                    }
                }).create();
                break;
                }
            case DIALOG_NOTERMINAL:

                // Has only a button to add a terminal; pressing back closes it without further
                // action.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.no_terminal).setPositiveButton(R.string.add_terminal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Payment.this, Terminals.class));
                    }
                }).create();
                break;

            case DIALOG_CANCEL:
                dialog = new AlertDialog.Builder(this).setTitle(android.R.string.cancel).setMessage(R.string.cancel_transaction).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A NotProcessingTransactionException means no transaction is running,
                            // so there is nothing to cancel and the dialog is simply removed.
                            lib.cancelTransaction();
                        } catch (NotProcessingTransactionException e) {
                        }
                        removeDialog(DIALOG_CANCEL);
                    }
                }).setNegativeButton(android.R.string.no, null).create();
                break;

            case DIALOG_SIGNATURE:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.verify_signature).setMessage(R.string.signature_matches).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Yes and No differ only in the value passed to setSignatureAccepted; both
                        // then call semasignatureCountdown on the processing fragment, and do
                        // nothing if another fragment is shown.
                        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

                        if (fragment instanceof PaymentProcessing) {
                            ((PaymentProcessing) fragment).setSignatureAccepted(true);
                            ((PaymentProcessing) fragment).semasignatureCountdown();
                        }
                        removeDialog(DIALOG_SIGNATURE);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

                        if (fragment instanceof PaymentProcessing) {
                            ((PaymentProcessing) fragment).setSignatureAccepted(false);
                            ((PaymentProcessing) fragment).semasignatureCountdown();
                        }
                        removeDialog(DIALOG_SIGNATURE);
                    }
                }).create();
                break;

            case DIALOG_IOERROR:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.no_connection).setMessage(R.string.ensure_terminal_on).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_IOERROR);
                    }
                }).create();
                break;

            case DIALOG_TRANSACTION_REQUEST_ERROR:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.transaction_error_title).setMessage(R.string.transaction_error_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the error is acknowledged, nextTransaction resets the preferences
                        // and either returns to the caller or starts a fresh payment.
                        removeDialog(DIALOG_TRANSACTION_REQUEST_ERROR);
                        nextTransaction(null);
                    }
                }).create();
                break;

            case DIALOG_RECEIPT:
                // Custom layout with the radio group hidden; each button hands off to sendEmail or
                // printReceipt and then only dismisses, so the cached dialog is reused the next
                // time it is shown.
                final Dialog ad = new Dialog(this);
                ad.setTitle(R.string.print_or_email_receipt_title);
                ad.setContentView(R.layout.receiptdialog);
                ((RadioGroup) ad.findViewById(R.id.receiptRadioGroup)).setVisibility(View.INVISIBLE);

                // Send email
                Button emailButton = (Button) ad.findViewById(R.id.button_send_email);
                emailButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendEmail(v);
                        ad.dismiss();
                    }
                });

                // Print receipt
                Button printButton = (Button) ad.findViewById(R.id.button_print_receipt);
                printButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        printReceipt(v);
                        ad.dismiss();
                    }
                });

                dialog = ad;
                break;

            case DIALOG_ACTIVITY_NOT_FOUND:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.callback_activity_not_found).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_ACTIVITY_NOT_FOUND);
                    }
                }).create();
                break;

            case DIALOG_TRANSACTION_FAIL:
            	
            	// Title and message are read from the processing fragment when the dialog is
            	// built; removing it on OK makes the next failure read fresh text.
            	Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

            	if ((fragment != null) && (fragment instanceof PaymentProcessing)) {
	            	String rowMessage = ((PaymentProcessing) fragment).getRowMessage();
	            	String rowText = ((PaymentProcessing) fragment).getRowText();

	            	dialog = new AlertDialog.Builder(this).setTitle(rowText).setMessage(rowMessage).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	                    public void onClick(DialogInterface dialog, int which) {
	
	                        removeDialog(DIALOG_TRANSACTION_FAIL);
	                    }
	                }).create();
                }
            	break;

            case DIALOG_CONNECTION_RETRY:

                // No turns the eager terminal connection off and Yes turns it on; any exception
                // from the library is only logged.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.connection_terminal_title).setMessage(R.string.connection_terminal_message).setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                lib.disableEagerConnection();
                                removeDialog(DIALOG_CONNECTION_RETRY);
                            } catch (Exception e) {
                                Log.e(tag, "", e);
                            }
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            lib.enableEagerConnection();
                            removeDialog(DIALOG_CONNECTION_RETRY);
                        } catch (Exception e) {
                            Log.e(tag, "", e);
                        }
                        removeDialog(DIALOG_CONNECTION_RETRY);
                    }
                }).create();
                break;

            default:
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each call and gets items only while the input
        // fragment is shown; onResume forces this rebuild through invalidateOptionsMenu.
        menu.clear();
        
        StaffMember activeMember = StaffManagementUtil.getStaffMemberFromPreferences(getApplicationContext());

        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
        if (fragment instanceof PaymentInput) {
        	if(activeMember != null) {
        		menu.add(R.string.staff_management_member_switch).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                        		// Clearing the stored PIN logs the active staff member out, so
                        		// RegisterStaffMember asks for a new one, and this screen is
                        		// closed.
                        		SharedPrefsUtil.removeFromSharedPrefs(getApplicationContext() , "KEY_ACTIVE_USER_PIN");
                        		Intent intent = new Intent(Payment.this, RegisterStaffMember.class);
                        		startActivity(intent);
                        		finish();

                                return  false ;
                            }
                        });
        	}
            menu.add(R.string.transactions).setIntent(new Intent(this, PaymentListActivity.class));
            menu.add(R.string.terminals).setIntent(new Intent(this, Terminals.class));
            menu.add(R.string.settings).setIntent(new Intent(this, Settings.class));
            menu.add(R.string.payment_options).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    	clickOnOptionsMenuItem();
                        return  false ;
                    }
                });

            // The web shop entry appears only when the "shopUrl" preference holds a non-empty
            // value.
            String shopUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shopUrl", "");
            if (!TextUtils.isEmpty(shopUrl)) {
                Intent intent = new Intent(this, WebShopActivity.class);
                intent.putExtra("webShopUrl", shopUrl);
                menu.add(R.string.launch_webshop).setIntent(intent);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the input fragment's keyboard before PaymentSettings is opened on top of it.
     */
    private void clickOnOptionsMenuItem() {
        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
        if(fragment instanceof PaymentInput) {
            ((PaymentInput) fragment).closeNativeKeyboard();
        }
        startActivity(new Intent(this, PaymentSettings.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a transaction runs every menu item is blocked; returning true marks the selection
        // as handled so no item intent starts.
        if (lib.isTransactionRunning()) {
            Toast.makeText(this, getString(R.string.menu_item_disabled), Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The five-minute linger timeout starts whenever the screen goes to the background, and
        // onResume cancels it when the user returns.
        lib.startLingerTimeout(LINGER_TIMEOUT_MILLIS);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // An unregistered app closes this screen. Otherwise, if staff members exist but no PIN is
        // stored, RegisterStaffMember is started; with no staff members the input fragment resets
        // its active staff member.
        if (!lib.isAppRegistered()) {
            finish();
        } else {
            lib.cancelLingerTimeout();

            if(lib.retrieveStaffMembers().size() > 0 && StringUtils.isBlank(SharedPrefsUtil.getFromSharedPrefs(getApplicationContext(), "KEY_ACTIVE_USER_PIN", null))) { //start register if there are at least one staffmember
                startActivity(new Intent(this, RegisterStaffMember.class));
            } else if(lib.retrieveStaffMembers().size() == 0) { //no staff members: re-initialise the active staff member
                Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
                if (fragment instanceof PaymentInput) {
                    ((PaymentInput) fragment).initialiseActiveStaffMember();
                }
            }
        }

        // Applies the custom action bar theme on every resume, so a change made in another screen
        // shows once the user comes back.
        com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());
        // This forces a call to onCreateOptionsMenu.
        invalidateOptionsMenu();

        super.onResume();
    }

    /**
     * Runs only while the processing fragment is shown, because the receipts come from its
     * cardHolderReceipts. Printing runs in an AsyncTask, so the toasts are posted back with
     * runOnUiThread instead of being shown from doInBackground.
     */
    public void printReceipt(View v) {

        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

        if (fragment instanceof PaymentProcessing) {
        
            Util.executeTask(new AsyncTask<Void, Void, Void>() {
    
                @Override
                protected Void doInBackground(Void... params) {
    
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(Payment.this, R.string.printing_wait, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Log.e(tag, "", e);
                                }
                            }
                        });
    
                        PrintUtil printUtil = new PrintUtil();
                        
                        // A false return from printReceipts shows a failure toast, while
                        // exceptions anywhere in the task are only logged.
                        if (!printUtil.printReceipts(((PaymentProcessing)fragment).cardHolderReceipts, Payment.this)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(Payment.this, R.string.printing_failed, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Log.e(tag, "", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(tag, "", e);
                    }
    
                    return null;
                }
            });
        }

    }

    /**
     * Relaunches this activity with the same amount and description. If PaymentInput changed the
     * amount through setOriginalAmount, the original is sent: an original of 1000 changed to 1200
     * retries with "1000".
     */
    public void retryTransaction(View v) {
        Intent intent = getIntent();
        if (amountModified) {
            intent.putExtra("amount", Long.toString(originalAmount));
        } else {
            intent.putExtra("amount", Long.toString(amount));
        }
        intent.putExtra("description", description);
        finish();
        startActivity(intent);
    }

    /**
     * Offers the receipt only while the processing fragment holds it. The shopper address from
     * Preferences fills the recipient when set, and the chooser opens only if some app accepts the
     * send intent; otherwise a toast says no email app is installed.
     */
    public void sendEmail(View v) {
        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

        if (fragment instanceof PaymentProcessing) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/html");
            // The subject is the receipt prefix string followed by the payment description.
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.receipt_prefix) + description);

            String shopper = new Preferences(this).getShopperEmail();
            if (!Text.isEmptyOrNull(shopper)) {
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{shopper});
            }

            email.putExtra(Intent.EXTRA_TEXT, new SpannedString(((PaymentProcessing) fragment).getReceiptsSpanned()));

            if (!getPackageManager().queryIntentActivities(email, 0).isEmpty()) {
                startActivity(Intent.createChooser(email, getString(R.string.email_receipt_via)));
            } else {
                Toast.makeText(this, getString(R.string.email_not_installed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the input fragment to save its fields before description is checked, then makes sure
     * Bluetooth and a default terminal are in place before swapping in the processing fragment.
     */
    public void toprocessing(View v) {
        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);        
       
        if (fragment != null) {
	        if (fragment instanceof PaymentInput) {
	            ((PaymentInput) fragment).saveUiFields();
	        }
        }

        // If there is no description, generate a payment reference so the description is never empty.
        if (Text.isEmptyOrNull(description)) {
            description = Util.generatePaymentReference(this);
        }

        // Enabling is requested without waiting for it to finish; the toast tells the user that
        // Bluetooth is being switched on.
        if (!BtConnection.isOn()) {
            Toast.makeText(this, getString(R.string.enabling_bluetooth), Toast.LENGTH_SHORT).show();

            BtConnection.enable(this);
        }

        // NoDefaultDeviceException shows the no-terminal dialog and stops here, while a null
        // device shows the same dialog but still goes on to processing.
        try {
            DeviceInfo device = lib.getDefaultDeviceInfo();
            if (device == null) {
                showDialog(DIALOG_NOTERMINAL);
            }
        } catch (NoDefaultDeviceException e) {
            showDialog(DIALOG_NOTERMINAL);
            return;
        }

        // The processing fragment is created only if it is not already showing, so a second call
        // does not restart it; the enter and exit animation plays only when coming from the input
        // fragment.
        if(fragment == null || !(fragment instanceof PaymentProcessing)) {
            FragmentTransaction ft = fm.beginTransaction();

            if (fragment instanceof PaymentInput) {
                ft.setCustomAnimations(R.anim.enter, R.anim.exit);
            }
            ft.replace(R.id.paymentcontainer, new PaymentProcessing());
            ft.commit();
        }
    }

    /**
     * Builds a TransactionRequest from the amount, description and selected currency and hands it
     * to the library as a cash transaction. The outcome arrives through the listener, whose
     * onSuccess and onError both show createCashPaymentResultDialog on the UI thread.
     */
    public void processCashPayment(View view) {
        paymentActivityContext = this;

        cashPaymentProgress = (ProgressBar)findViewById(R.id.cash_payment_progress);
        cashPaymentProgress.setVisibility(View.VISIBLE);

        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);

        if (fragment != null) {
            if (fragment instanceof PaymentInput) {
                ((PaymentInput) fragment).saveUiFields();
            }
        }

        TransactionRequest transactionRequest = new TransactionRequest();
        transactionRequest.setValue(getAmount());

        // If there is no description, generate a payment reference so the description is never empty.
        if (Text.isEmptyOrNull(description)) {
            description = Util.generatePaymentReference(this);
        }
        transactionRequest.setVendorDescription(getDescription());
        
        SharedPreferences prefs = getSharedPreferences("currency", 0);
        String currency=null;
        // The stored index picks a currency only if it is within the list: "selected" = 2 with two
        // currencies leaves currency null, and the request then carries no currency code.
        int index = prefs.getInt("selected", 0);
        try {
            List<String> currencies = lib.getCurrencies();
            if(currencies != null && currencies.size() > index){
                currency = lib.getCurrencies().get(index);
            }
        } catch (AppNotRegisteredException e) {
            Log.e(tag, e.getMessage(), e);
        }
        if(currency != null){
            transactionRequest.setCurrencyCode(currency);
        }

        try {
            lib.initiateCashTransaction(transactionRequest, new CashTransactionListener() {
                @Override
                public void onSuccess(final StateMessageResult stateMessageResult) {
                    paymentActivityContext.runOnUiThread(new Runnable() {
                        public void run() {
                            createCashPaymentResultDialog(stateMessageResult.getMessage());
                        }
                    });
                }

                @Override
                public void onError(final String errorMessage) {
                    paymentActivityContext.runOnUiThread(new Runnable() {
                        public void run() {
                            createCashPaymentResultDialog(errorMessage);
                        }
                    });
                }
            });
            // The progress bar is hidden as soon as initiateCashTransaction returns, not when the
            // listener reports the result.
            cashPaymentProgress.setVisibility(View.INVISIBLE);
        } catch (InvalidTransactionRequestException e) {
            Log.e(tag, e.getMessage(), e);
            cashPaymentProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.transaction_error_message, Toast.LENGTH_SHORT).show();
        } catch (AlreadyProcessingTransactionException e) {
            Log.e(tag, e.getMessage(), e);
            cashPaymentProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.transaction_error_message, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
            cashPaymentProgress.setVisibility(View.INVISIBLE);
            showDialog(DIALOG_IOERROR);
        }
    }

    /**
     * Shows the message from the cash listener; choosing yes resets the on-screen amount to the
     * display form of "0" and greys it out.
     */
    private void createCashPaymentResultDialog(String message) {
        final ValidationTextView amount = (ValidationTextView) paymentActivityContext.findViewById(R.id.paymentinputamount);
        new AlertDialog.Builder(this).setTitle(R.string.cash_payment_result_dialog_title).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                amount.setText(POSDataUtil.toDisplayAmount("0"));
                amount.setTextColor(getResources().getColor(R.color.grey_light));
            }
        }).create().show();
    }

    /**
     * Forwards the pressed key's view id to the input fragment; a null view or any other fragment
     * is ignored.
     */
    public void clickKeyboard(View v) {

        if (v != null) {
            Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
            if (fragment instanceof PaymentInput) {
                ((PaymentInput) fragment).clickKeyboard(v.getId());
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads. The merchantReference value is not stored
        // separately because description already holds it, and the currency choice needs no saving
        // since it lives in the "currency" preferences.
        Fragment fragment = fm.findFragmentById(R.id.paymentcontainer);
        if (fragment != null) {
            if (fragment instanceof PaymentInput) {
                ((PaymentInput) fragment).saveUiFields();
            }
        }

        outState.putBoolean("for_result", forresult);
        outState.putBoolean("startImmediately", startImmediately);
        outState.putBoolean("callbackAutomatic", callbackAutomatic);
        outState.putBoolean("fullScreen", fullScreen);
        outState.putBoolean("enableAdditionalData", enableAdditionalData);
        outState.putString("description", description);
        outState.putString("amount", Long.toString(amount));
        outState.putInt(RESULT_CODE, resultCode);
        outState.putString("tenderOptions", tenderOptions);
        outState.putString("receiptOrderLines", receiptOrderLines);
        outState.putString("shopperReference", shopperReference);
        outState.putString("shopperEmail", shopperEmail);
        outState.putString("recurringContract", recurringContract);

        super.onSaveInstanceState(outState);
    }

    public boolean isForresult() {
        return forresult;
    }

    /**
     * Read by processCashPayment as the request value and available to the fragments through this
     * getter.
     */
    public long getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnableAdditionalData() {
        return enableAdditionalData;
    }


    public void setForresult(boolean forresult) {
        this.forresult = forresult;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Marks the amount as changed for the rest of this instance's life; nothing resets
     * amountModified, so retryTransaction always uses originalAmount afterwards.
     */
    public void setOriginalAmount(long originalAmount) {
        this.amountModified = true;
        this.originalAmount = originalAmount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnableAdditionalData(boolean enableAdditionalData) {
        this.enableAdditionalData = enableAdditionalData;
    }


    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getShopperReference() {
        return shopperReference;
    }


    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }


    public String getShopperEmail() {
        return shopperEmail;
    }


    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public String getRecurringContract() {
        return recurringContract;
    }

    public void setRecurringContract(String recurringContract) {
        this.recurringContract = recurringContract;
    }

    public String getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(String tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    public String getReceiptOrderLines() {
        return receiptOrderLines;
    }

    public void setReceiptOrderLines(String receiptOrderLines) {
        this.receiptOrderLines = receiptOrderLines;
    }
}
