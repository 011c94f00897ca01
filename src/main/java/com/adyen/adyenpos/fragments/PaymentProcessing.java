/*
 * Runs one card payment from the payment screen. On its first start it builds a transaction
 * request from the hosting Payment activity and from stored preferences, then hands it to the
 * payment library. After that it reacts to library callbacks for progress, PIN entry, receipts,
 * signatures, gratuity, currency conversion and terminal connection. Progress and completion
 * callbacks write the shared rowText, rowMessage and rowType fields, and configureButtons and
 * addRow turn them into the status line, icon and buttons on the UI thread. Signature requests
 * block the calling thread on a one-shot latch until onActivityResult or outside code releases it.
 * Payments started for a result return their outcome as activity result extras or through a
 * callback URL with result values appended.
 */
package com.adyen.adyenpos.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.activities.RegisterTerminal;
import com.adyen.adyenpos.activities.Signature;
import com.adyen.adyenpos.activities.VerifoneSignature;
import com.adyen.adyenpos.activities.WebShopActivity;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.adyenpos.util.ILastLocationFinder;
import com.adyen.adyenpos.util.LastLocationFinder;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.adyenpos.util.PrintUtil;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.StaffMember;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.AdditionalDataRequest;
import com.adyen.library.callbacks.AdditionalDataResponse;
import com.adyen.library.callbacks.DynamiCurrencyConversionRequest;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.CardSchemeToType;
import com.adyen.library.util.ReceiptFormatterPlain;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

//UI fragment containing info on the payment, like payment amount. This fragment also receives the events that the library generates.
public class PaymentProcessing extends Fragment {


    /**
     * Limits passed to getLastBestLocation in onStart: a last known location is attached to the
     * request only if it falls within this accuracy and age.
     */
    private static final int MIN_DISTANCE = 50;
    /**
     * When the cardBin extra equals CARDBIN_BIJENKORF, getCardType reports CARDSCHEME_BIJENKORF
     * instead of the type mapped from the card scheme.
     */
    private static final String CARDSCHEME_BIJENKORF = "Bijenkorf";
    private static final String CARDBIN_BIJENKORF = "510008";

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, the largest age of a location fix accepted by
     * getLastBestLocation.
     */
    private static final long MIN_TIME = 15 * 60 * 1000; //15 minutes

    /**
     * Request code used for both signature activities; onActivityResult checks it only for
     * terminals that are not on Wi-Fi.
     */
    private static final int REQUEST_SIGNATURE = 1;
    /**
     * Line width passed to ReceiptFormatterPlain when getReceiptsSpanned renders cardholder
     * receipts as HTML.
     */
    private static final int CHARS_PER_RECEIPT_LINE = 30;
    private static final String UTF_8 = "UTF-8";
    private static final String tag = "adyen-ui-" + PaymentProcessing.class.getSimpleName();

    private TextView amount;
    private TextView amountConverted;

    private TextView description;
    private Button cancelbutton;
    private Button receiptbutton;
    private Button retrybutton;
    private Button nexttxbutton;
    /**
     * Receipts collected from every print request in the transaction. The signature listener
     * prints the first merchant receipt. configureButtons shows the receipt button when either
     * list is non-empty, and getReceiptsSpanned renders the cardholder list.
     */
    public List<Receipt> cardHolderReceipts = new ArrayList<Receipt>();
    public List<Receipt> merchantReceipts = new ArrayList<Receipt>();
    /**
     * Printer helper used by the receipt and signature listeners; its boolean result decides
     * whether a print counts as successful.
     */
    private final PrintUtil util = new PrintUtil();
    private Payment payment;

    private AdyenLibraryInterface lib = null;
    /**
     * Status row kinds stored in rowType; they select the icon in addRow and the button set in
     * configureButtons.
     */
    private static final int TYPE_PROCESSING = 0;
    private static final int TYPE_FAIL = 1;
    private static final int TYPE_SUCCESS = 2;
    private static final int TYPE_PIN_ENTERING = 3;
    private static final int TYPE_CANCELLING = 4;

    private ImageView processigIcon;
    private TextView processingStatusText;
    /**
     * Status row state shared by the transaction, PIN and error paths and read by addRow. A
     * rowType of -1 or a null text or message means nothing is drawn yet.
     */
    private String rowText = null;
    private String rowMessage = null;
    private int rowType = -1;

    /**
     * Last print request from the library. When it is set, addResultValues appends its
     * concatFields output instead of building the receipt fields from the result extras.
     */
    private PrintReceiptRequest receiptRequest;
    private TextView terminalConnectionStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance across configuration changes keeps startTransaction, the receipt
        // lists and the signature latch, so a rotated screen does not start a second transaction.
        setRetainInstance(true);
        // Failures here are only logged, so lib or currencyCode can remain unset for the later
        // lifecycle methods.
        try {
            payment = ((Payment) getActivity());
            lib = LibraryReal.getLib();
            setCurrency();

        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        } catch (AppNotRegisteredException e) {
            Log.e(tag, "", e);
        } catch (Exception e) {
            Log.e(tag, "", e);
        }

    }

    /**
     * Reads the stored currency index, which defaults to 0, and uses it only when it lies inside
     * the library's currency list. With two currencies an index of 2 is ignored, and currencyCode
     * keeps its previous value.
     */
    private void setCurrency() throws AppNotRegisteredException {
        // Get current selected currency
        SharedPreferences settings = getActivity().getSharedPreferences("currency", Activity.MODE_PRIVATE);
        int currencyindex = settings.getInt("selected", 0);

        List<String> currencies = lib.getCurrencies();
        if (currencies != null && currencies.size() > currencyindex) {
            currencyCode = lib.getCurrencies().get(currencyindex);
        }
    }

    /**
     * Signature outcome. It is filled by onActivityResult or setSignatureAccepted and read by the
     * signature listener once the latch opens; imagedata holds the captured image bytes, or null
     * after a rejection.
     */
    private boolean signatureAccepted = false;
    private byte[] imagedata;

    /**
     * True until onStart has initiated the transaction once. Because the instance is retained,
     * later starts, including the return from a signature activity, skip the request.
     */
    private boolean startTransaction = true;
    /**
     * One-shot latch the signature listener waits on. A CountDownLatch of 1 opens at the first
     * countDown and stays open, so any later await in the same fragment returns immediately.
     */
    private final CountDownLatch semasignature = new CountDownLatch(1);
    /**
     * Completion code and message kept for addResultValues, which appends them to the callback URL
     * when the result is not APPROVED.
     */
    private Integer failureCode;
    private String failureMessage;

    /**
     * Printer settings re-read from the printer preferences on every onStart and used by the
     * receipt and signature listeners. With captureSignatureReceipt set, the signature flow prints
     * the merchant receipt and the receipt listener does not.
     */
    boolean printMerchantReceipt;
    boolean printCardHolderReceipt;

    boolean captureSignatureReceipt;

    private FragmentManager fm;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paymentprocessing, container, false);

        amount = (TextView) view.findViewById(R.id.amount);
        amountConverted = (TextView) view.findViewById(R.id.amountconverted);
        description = (TextView) view.findViewById(R.id.description);
        cancelbutton = (Button) view.findViewById(R.id.cancelbutton);
        receiptbutton = (Button) view.findViewById(R.id.receiptbutton);
        retrybutton = (Button) view.findViewById(R.id.retrybutton);
        nexttxbutton = (Button) view.findViewById(R.id.nexttxbutton);

        processingStatusText = (TextView) view.findViewById(R.id.rowtext);
        processigIcon = (ImageView) view.findViewById(R.id.imageicon);


        // Shows the amount with the symbol of currencyCode. The gratuity and discount listeners
        // later replace this text.
        amount.setText(String.format("%s %s", POSDataUtil.currencyToSymbol(currencyCode), POSDataUtil.toDisplayAmount(payment.getAmount())));
        description.setText(payment.getDescription());

        // The pressed state is painted in the theme's primary color. Each button gets its own
        // newDrawable copy, so the buttons do not share drawable state.
        StateListDrawable sd = (StateListDrawable) getResources().getDrawable(R.drawable.knopbg);
        GradientDrawable gd = (GradientDrawable) getResources().getDrawable(R.drawable.knopbg_normal);
        gd.setColor(new ThemePreferences(getActivity()).getPrimaryColor());
        sd.addState(new int[]{android.R.attr.state_pressed}, gd);

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            cancelbutton.setBackgroundDrawable(sd.getConstantState().newDrawable());
            receiptbutton.setBackgroundDrawable(sd.getConstantState().newDrawable());
            retrybutton.setBackgroundDrawable(sd.getConstantState().newDrawable());
            nexttxbutton.setBackgroundDrawable(sd.getConstantState().newDrawable());
        } else {
            cancelbutton.setBackground(sd.getConstantState().newDrawable());
            receiptbutton.setBackground(sd.getConstantState().newDrawable());
            retrybutton.setBackground(sd.getConstantState().newDrawable());
            nexttxbutton.setBackground(sd.getConstantState().newDrawable());
        }

        terminalConnectionStatus = (TextView) view.findViewById(R.id.terminal_connection_status);
        configureConnectionStatusBar();

        configureAnimation();

        return view;
    }

    @Override
    public void onResume() {
        // Library listeners are set again on every resume so callbacks reach this instance.
        // onPause undoes only the eager connection and the connection listener.
        lib.enableEagerConnection();
        lib.setSignatureListener(signatureListener);
        lib.setPrintReceiptListener(printReceiptListener);
        lib.setPinDigitEnteredListener(pinDigitEnteredListener);
        lib.setDynamicCurrencyConversionListener(dynamicCurrencyConversionListener);
        lib.setGratuityListener(gratuityListener);
        lib.registerTerminalConnectionListener(terminalConnectionListener);

        // Refreshes the bar because the connection may have changed while the fragment was paused.
        configureConnectionStatusBar();
        super.onResume();

    }

    @Override
    public void onPause() {
        lib.disableEagerConnection();
        lib.unregisterTerminalConnectionListener();
        super.onPause();
    }

    /**
     * Starts the pulse and shows the bar. It then asks the library, off the UI thread, whether a
     * terminal is connected, and posts either green connected text with the device's friendly name
     * or gray not-connected text. If there is no default device, the error is logged and the text
     * is left unchanged.
     */
    private void configureConnectionStatusBar() {

        if (terminalConnectionStatus != null) {
            configureAnimation();

            terminalConnectionStatus.setVisibility(View.VISIBLE);
            Util.executeTask(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (getActivity() != null && lib.isConnected()) {
                        try {
                            final DeviceInfo deviceInfo = lib.getDefaultDeviceInfo();
                            if (deviceInfo != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        terminalConnectionStatus.setText(String.format(getString(R.string.terminal_connection_status_connected), deviceInfo.getFriendlyName()));
                                        terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_green));
                                    }
                                });
                            }
                        } catch (NoDefaultDeviceException e) {
                            Log.e(tag, "", e);
                        }
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_not_connected));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_gray));
                            }
                        });
                    }
                    return null;
                }
            });
        } else if (terminalConnectionStatus != null) {
            terminalConnectionStatus.clearAnimation();
            terminalConnectionStatus.setVisibility(View.GONE);

        }
    }

    @Override
    public void onStart() {
        // Buttons are configured on every start so they match the current rowType; before any
        // status exists only Cancel is shown.
        configureButtons();
        if (startTransaction) {
            startTransaction = false;

            try {
                // Hides any open soft keyboard through the description view's window. A failure
                // here is logged and does not stop the transaction.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (description != null) {
                    imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e(tag, "", e);
            }
            try {

                Preferences preferences = new Preferences(getActivity());
                StaffMember staffMember = StaffManagementUtil.getStaffMemberFromPreferences(getActivity());

                TransactionRequest tr = new TransactionRequest();
                tr.setValue(payment.getAmount());

                tr.setVendorDescription(payment.getDescription());
                tr.setCurrencyCode(currencyCode);

                if (Locale.getDefault() != null) {
                    tr.setShopperLocale(Locale.getDefault().toString());
                }

                // The stored name must match a TransactionTypes constant. Otherwise valueOf
                // throws, the generic catch below handles it, and the payment fails.
                if (!Text.isEmptyOrNull(preferences.getTransactionType())) {
                    tr.setTransactionType(CreateTenderRequest.TransactionTypes.valueOf(preferences.getTransactionType()));
                }

                // For shopper email and reference, the preference value wins; the Payment
                // activity's value is used only when the preference is empty.
                if (!Text.isEmptyOrNull(preferences.getShopperEmail())) {
                    tr.setShopperEmail(preferences.getShopperEmail());
                } else if (!Text.isEmptyOrNull(payment.getShopperEmail())) {
                    tr.setShopperEmail(payment.getShopperEmail());
                }

                if (!Text.isEmptyOrNull(preferences.getShopperReference())) {
                    tr.setShopperReference(preferences.getShopperReference());
                } else if (!Text.isEmptyOrNull(payment.getShopperReference())) {
                    tr.setShopperReference(payment.getShopperReference());
                }


                // A recurring contract is set only when both shopper email and reference are
                // present. The recurring preference forces RECURRING,ONECLICK. Otherwise the
                // activity's contract is copied only when it is exactly one of the three accepted
                // strings, so any other value leaves the contract unset.
                if (!Text.isEmptyOrNull(tr.getShopperEmail()) && !Text.isEmptyOrNull(tr.getShopperReference())) {
                    if (preferences.getRecurring()) {
                        // override from preferences
                        tr.setRecurringContract("RECURRING,ONECLICK");
                    } else if ("RECURRING,ONECLICK".equals(payment.getRecurringContract())) {
                        tr.setRecurringContract("RECURRING,ONECLICK");
                    } else if ("RECURRING".equals(payment.getRecurringContract())) {
                        tr.setRecurringContract("RECURRING");
                    } else if ("ONECLICK".equals(payment.getRecurringContract())) {
                        tr.setRecurringContract("ONECLICK");
                    }
                }


                // Options come from preferences or from substring matches in the activity's tender
                // options string. For example, AskGratuity,KeyedEntry adds both AskGratuity and
                // KeyedEntry, and GetAdditionalData is also added whenever DCC is on in
                // preferences.
                List<TenderOptions> tenderOptions = new ArrayList<TenderOptions>();

                String tenderOptionsFromUrl = payment.getTenderOptions();
                if (preferences.getDcc() || (StringUtils.isNotBlank(tenderOptionsFromUrl) && tenderOptionsFromUrl.indexOf("GetAdditionalData") >= 0)) {
                    tenderOptions.add(TenderOptions.GetAdditionalData);
                }
                if (preferences.getGratuity() || (StringUtils.isNotBlank(tenderOptionsFromUrl) && tenderOptionsFromUrl.indexOf("AskGratuity") >= 0)) {
                    tenderOptions.add(TenderOptions.AskGratuity);
                }
                if (preferences.getManualKeyedEntry() || (StringUtils.isNotBlank(tenderOptionsFromUrl) && tenderOptionsFromUrl.indexOf("KeyedEntry") >= 0)) {
                    tenderOptions.add(TenderOptions.KeyedEntry);
                }
                // NoCTLS is added whenever contactless payment is turned off in preferences.
                if (!preferences.getContactlessPayment()) {
                    tenderOptions.add(TenderOptions.NoCTLS);
                }

                // if device has no printer
                DevicePreferences devicePreferences = new DevicePreferences(lib.getContext());
                boolean deviceHasPrinter;
                if (devicePreferences.getPreference("DEVICE_PRINTER_WIDTH_KEY") != null && devicePreferences.getPreference("DEVICE_PRINTER_WIDTH_KEY").length() > 0) {
                    deviceHasPrinter = false;
                } else {
                    deviceHasPrinter = true;
                }

                //if integrator wants to handle receipts
                boolean receiptHandledByIntegrator;

                if (StringUtils.isNotBlank(tenderOptionsFromUrl) && tenderOptionsFromUrl.indexOf("ReceiptHandler") >= 0) {
                    receiptHandledByIntegrator = true;
                } else {
                    receiptHandledByIntegrator = false;
                }


                //if integrator has defined a second printer
                boolean hasSecondPrinterDefined;
                // A non-empty printerdevice entry in the printer preferences counts as a second
                // printer.
                SharedPreferences settings = getActivity().getSharedPreferences("printer", Activity.MODE_PRIVATE);
                String registeredPrinterDeviceName = settings.getString("printerdevice", null);
                if (!Text.isEmptyOrNull(registeredPrinterDeviceName)) {
                    hasSecondPrinterDefined = true;
                } else {
                    hasSecondPrinterDefined = false;
                }

                //if merchant has disabled the device printer in vegas
                boolean isDevicePrinterDisabled = preferences.getDisableTerminalPrinter();


                // ReceiptHandler is requested when any one of the four flags computed above is
                // true.
                if (deviceHasPrinter || receiptHandledByIntegrator || hasSecondPrinterDefined || isDevicePrinterDisabled) {
                    tenderOptions.add(TenderOptions.ReceiptHandler);
                }
                tr.setTenderOptions(tenderOptions);

                // use the last best location if it was set less then 15 minutes ago with 50 meters accuracy.
                ILastLocationFinder locationFinder = new LastLocationFinder(getActivity());
                // With no suitable location, latitude and longitude stay unset.
                Location l = locationFinder.getLastBestLocation(MIN_DISTANCE, MIN_TIME);
                if (l != null) {
                    tr.setLatitude(l.getLatitude());
                    tr.setLongitude(l.getLongitude());
                }

                if (staffMember != null) {
                    tr.setCashRegisterMember(staffMember.getName());
                }

                tr.setUnformattedReceiptOrderLines(payment.getReceiptOrderLines());

                // From here the library reports progress and completion of this payment through
                // transactionListener.
                lib.initiateTransaction(tr, transactionListener);

            } catch (IOException e) {
                // An I/O failure only shows the activity's I/O error dialog; no result code is set
                // and no after-transaction handling follows.
                getActivity().showDialog(Payment.DIALOG_IOERROR);
                Log.e(tag, "initiate transaction threw ", e);
            } catch (InvalidTransactionRequestException e) {
                // A rejected request shows a failed row with the exception's message, falling back
                // to a generic message. It then ends like an ERROR completion with result code 2
                // and no additional data.
                Log.e(tag, "initiate transaction threw ", e);
                rowText = getString(R.string.transaction_complete_error);
                rowType = TYPE_FAIL;
                if (e != null && !Text.isEmptyOrNull(e.getMessage())) {
                    rowMessage = e.getMessage();
                } else {
                    rowMessage = getString(R.string.transaction_error_message);
                }
                configureButtons();

                payment.setResultCode(2);
                onAfterTrasaction(TransactionListener.CompletedStatus.ERROR, null);
            } catch (Exception e) {
                // Any other failure, including an unknown transaction type name, ends the same way
                // but always with the generic error message.
                Log.e(tag, "initiate transaction threw ", e);
                rowText = getString(R.string.transaction_complete_error);
                rowMessage = getString(R.string.transaction_error_message);
                rowType = TYPE_FAIL;
                configureButtons();

                payment.setResultCode(2);
                onAfterTrasaction(TransactionListener.CompletedStatus.ERROR, null);

            }
        }

        // These are read after the request has been handed to the library, and again on every
        // later start.
        printCardHolderReceipt = getActivity().getSharedPreferences("printer", Activity.MODE_PRIVATE).getBoolean("printCardHolderReceipt", false);
        printMerchantReceipt = getActivity().getSharedPreferences("printer", Activity.MODE_PRIVATE).getBoolean("printMerchantReceipt", false);
        captureSignatureReceipt = getActivity().getSharedPreferences("printer", Activity.MODE_PRIVATE).getBoolean("captureSignature", false);

        super.onStart();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps onStart from starting another transaction when it runs again after the signature
        // activity returns.
        startTransaction = false;
        try {
            // For Wi-Fi terminals any request code is handled. OK accepts the signature and takes
            // the image when one is returned; any other result rejects it. Both paths release the
            // waiting signature listener.
            if (lib.getDefaultDeviceInfo().getConnectionType() == DeviceInfo.TYPE_WIFI) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getByteArrayExtra("imagedata") != null) {
                        imagedata = data.getByteArrayExtra("imagedata");
                    }
                    setSignatureAccepted(true);
                    semasignatureCountdown();
                } else {
                    setSignatureAccepted(false);
                    imagedata = null;
                    semasignatureCountdown();
                }
            } else {
                // For other terminals, an OK result stores the image and shows the signature
                // dialog without releasing the latch; release is left to a later
                // semasignatureCountdown call. A cancel rejects the signature and releases the
                // latch at once.
                if (requestCode == REQUEST_SIGNATURE) {
                    if (resultCode == Activity.RESULT_OK) {
                        imagedata = data.getByteArrayExtra("imagedata");
                        showDialogSignatureAccepted();
                    } else {
                        signatureAccepted = false;
                        imagedata = null;
                        semasignatureCountdown();
                    }
                }
            }
        } catch (NoDefaultDeviceException e) {
            // On this path the latch is not released.
            e.printStackTrace();
        }

    }

    /**
     * Receives the transaction's progress and final status from the library; both callbacks skip
     * events while the fragment is detached or not visible.
     */
    private TransactionListener transactionListener = new TransactionListener() {

        //
        // This method is called more often during a transaction. Use to update the UI with status reports.
        //
        public void onProgress(final ProcessStatus status, final String message) {
            // rowMessage is set on the calling thread, and rowText and rowType on the UI thread,
            // before addRow and configureButtons redraw. CONNECTING shows the found text,
            // CANCELLING hides Cancel through TYPE_CANCELLING, and any other status shows the
            // processing text.
            if (getActivity() != null && isVisible()) {
                rowMessage = message;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        switch (status) {
                            case CONNECTING:
                                rowText = getString(R.string.transcaction_status_found);
                                rowType = TYPE_PROCESSING;
                                break;
                            case IDENTIFYING:
                                rowText = getString(R.string.transcaction_status_identifying);
                                rowType = TYPE_PROCESSING;
                                break;
                            case PROCESSING:
                                rowText = getString(R.string.transcaction_status_processing);
                                rowType = TYPE_PROCESSING;
                                break;
                            case CANCELLING:
                                rowText = getString(R.string.transcaction_status_canceling);
                                rowType = TYPE_CANCELLING;
                                break;
                            default:
                                rowText = getString(R.string.transcaction_status_processing);
                                rowType = TYPE_PROCESSING;
                        }
                        addRow();
                        configureButtons();
                    }
                });

            }
        }

        //
        // This method is called when a transaction is complete.
        // The status will be either Approved, Declined, Cancelled, Error or Unknown.
        // The UI should be updated using the status and message.
        //
        @Override
        public void onTransactionComplete(final CompletedStatus status, final String message, final Integer errorCode, final Map<String, String> additionalData) {
            // A completion that arrives while the fragment is not visible is dropped entirely: no
            // result code, no button update and no callback handling.
            if (getActivity() != null && isVisible()) {

                failureCode = errorCode;
                failureMessage = message;
                // Result code handed to the Payment activity: 1 for APPROVED and 2 for every other
                // status in the switch.
                int resultcode = 0;

                Log.i(tag, "Completed status: " + status);
                rowMessage = message;
                switch (status) {
                    case APPROVED:
                        resultcode = 1;

                        rowText = getString(R.string.transaction_complete_approved);
                        rowType = TYPE_SUCCESS;
                        break;
                    case DECLINED:
                        resultcode = 2;
                        rowText = getString(R.string.transaction_complete_declined);
                        rowType = TYPE_FAIL;
                        break;
                    case CANCELLED:
                        resultcode = 2;
                        rowText = getString(R.string.transaction_complete_cancelled);
                        rowType = TYPE_FAIL;
                        break;
                    case ERROR:
                        resultcode = 2;
                        rowText = getString(R.string.transaction_complete_error);
                        rowType = TYPE_FAIL;

                        // Only this error code together with the message Not Authorized, compared
                        // ignoring case, offers a dialog. OK opens RegisterTerminal with type bt
                        // and the default device; No just closes the dialog.
                        if (errorCode == 20999 && "Not Authorized".equalsIgnoreCase(message) && getActivity() != null) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle(message)
                                    .setCancelable(true)
                                    .setMessage("Do you want to board the terminal ?")
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On link start reader registration page
                                            try {
                                                Intent intent = new Intent(getActivity(), RegisterTerminal.class);
                                                intent.putExtra("type", "bt");
                                                intent.putExtra("deviceInfo", lib.getDefaultDeviceInfo());
                                                startActivity(intent);
                                            } catch (NoDefaultDeviceException e) {
                                                Log.e(tag, "", e);
                                            }
                                        }
                                    }).show();
                        }

                        break;
                    case UNKNOWN:
                        resultcode = 2;
                        // UNKNOWN uses a fixed English text rather than a string resource.
                        rowText = "Transaction status unknown";
                        rowType = TYPE_FAIL;
                        break;
                }

                // Stored before onAfterTrasaction, which reads it back through getResultCode when
                // setting the activity result.
                payment.setResultCode(resultcode);

                configureButtons();

                // Passes on the library's additional data so it can be returned to the caller as
                // extras and used to build the callback URL.
                onAfterTrasaction(status, additionalData);

            }
        }

        @Override
        public void onStateChanged(TenderStates tenderState, String message, Map<String, String> additionalData) {
            // State changes are only logged, and only in debug builds.
            if(AdyenBuildConfig.DEBUG) {
                Log.d(tag, String.format("onStatusChanged: %s message: %s additionalData: %s", tenderState.name(), message, additionalData));
            }
        }
    };


    private PrintReceiptListener printReceiptListener = new PrintReceiptListener() {
        @Override
        public PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest req) {
            // The request is kept for addResultValues, and its receipts are collected before any
            // printing, so the lists fill even when nothing is printed.
            receiptRequest = req;
            PrintReceiptResponse response = new PrintReceiptResponse();
            if (req.getMerchantReceipt() != null) {
                merchantReceipts.add(req.getMerchantReceipt());
            }
            if (req.getCardholderReceipt() != null) {
                cardHolderReceipts.add(req.getCardholderReceipt());
            }

            // With both print flags off, the library is told the receipts were printed without any
            // printing taking place.
            if (!printMerchantReceipt && !printCardHolderReceipt) {
                response.setStatus(com.adyen.posregister.PrintReceiptResponse.Status.Printed);
            } else {
                // In capture mode the merchant copy is not printed here, because the signature
                // listener prints it. Success needs the merchant print to work and the cardholder
                // print to have worked or not been asked for. With both flags on, cardholder true
                // and merchant false gives Error; with only the merchant flag, true && (false ||
                // true) gives Printed.
                boolean printed = false;
                if (printCardHolderReceipt) {
                    printed = util.printReceipt(req.getCardholderReceipt(), getActivity());
                }
                if (printMerchantReceipt && !captureSignatureReceipt) {
                    printed = util.printReceipt(req.getMerchantReceipt(), getActivity()) && (printed || !printCardHolderReceipt);
                }

                if (printed) {

                    response.setStatus(com.adyen.posregister.PrintReceiptResponse.Status.Printed);
                } else {
                    response.setStatus(com.adyen.posregister.PrintReceiptResponse.Status.Error);
                }

            }

            return response;

        }
    };

    private SignatureListener signatureListener = new SignatureListener() {

        // Answers a signature request synchronously, returning only after the signature outcome
        // has been resolved or printing has failed.
        @SuppressWarnings("deprecation")
        public SignatureResponse onSignatureRequested(SignatureRequest signatureRequest) {

            SignatureResponse ret = new SignatureResponse();

            // Either the merchant receipt is printed for signing and approved in a dialog,
            // or the signature is collected in a separate activity.
            // The response is returned once the signature has been resolved.

            DevicePreferences devicePreferences = new DevicePreferences(lib.getContext());


            // In capture mode the first collected merchant receipt is printed for signing. If
            // printing fails, a toast is shown and the request is rejected at once, without
            // waiting on the latch.
            if (captureSignatureReceipt && merchantReceipts.size() > 0) {
                // print receipt and show dialog , send response back to vegas
                boolean printOk = util.printReceipt(merchantReceipts.get(0), getActivity());

                if (printOk) {
                    showDialogSignatureAccepted();
                } else {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.printing_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    ret.setAccepted(false);
                    return ret;
                }


            } else {
                // Without a device printer and without terminal signature data the signature is drawn in the app,
                // otherwise the terminal signature screen is shown.
                boolean deviceHasPrinter = (devicePreferences.getPreference("DEVICE_PRINTER_WIDTH_KEY") != null && devicePreferences
                        .getPreference("DEVICE_PRINTER_WIDTH_KEY").length() > 0);
                if (signatureRequest.getSignatureData() == null && !deviceHasPrinter) {
                    Intent signatureIntent = new Intent(getActivity(), Signature.class);
                    signatureIntent.putExtra("amount", signatureRequest.getAmount());
                    signatureIntent.putExtra("updatedAmount", signatureRequest.getUpdatedAmount());
                    signatureIntent.putExtra("currency", signatureRequest.getCurrency());
                    signatureIntent.putExtra("name1", signatureRequest.getMerchantname1());
                    signatureIntent.putExtra("name2", signatureRequest.getMerchantname2());
                    startActivityForResult(signatureIntent, REQUEST_SIGNATURE);
                } else {
                    Intent signatureIntentVerifone = new Intent(getActivity(), VerifoneSignature.class);
                    // Signature data from the terminal, when present, is handed to the signature
                    // activity.
                    if (signatureRequest.getSignatureData() != null) {
                        signatureIntentVerifone.putExtra("terminalSignature", signatureRequest.getSignatureData());
                    }

                    startActivityForResult(signatureIntentVerifone, REQUEST_SIGNATURE);
                }
            }

            // Blocks the calling thread until onActivityResult or semasignatureCountdown releases
            // the latch. An interrupt is logged, and the current signatureAccepted value is used.
            try {
                semasignature.await();
            } catch (InterruptedException e) {
                Log.e(tag, "", e);
            }

            ret.setAccepted(signatureAccepted);

            // Outside capture mode, a missing or empty image forces the answer to not accepted. In
            // capture mode the answer is signatureAccepted alone and no image is sent.
            if (!captureSignatureReceipt) {
                // Without signature image data the signature is not accepted
                if (imagedata == null || imagedata.length == 0) {
                    ret.setAccepted(false);
                } else if (imagedata != null && imagedata.length > 0) {
                    ret.setImageData(imagedata);
                }
            }

            return ret;

        }

        // Broadcasts a local signature-timeout intent for any receiver registered with
        // LocalBroadcastManager.
        public void onSignatureTimedOut() {
            Log.d(tag, "Broadcasting message: onSignatureTimedOut");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("signature-timeout"));
        }
    };

    /**
     * Returns adjusted amount fields only when the request carries loyaltyData, posAuthAmountValue
     * and posAuthAmountCurrency; otherwise the response holds an empty map.
     */
    private AdditionalDataListener giveDiscountAdditionalDataListener = new AdditionalDataListener() {

        public AdditionalDataResponse onAdditionalDataRequested(final AdditionalDataRequest request) {
            AdditionalDataResponse response = new AdditionalDataResponse();

            Map<String, String> addData = new HashMap<String, String>();
            if (request != null
                    && request.getAdditionalData() != null
                    && request.getAdditionalData().containsKey("loyaltyData")
                    && request.getAdditionalData().containsKey("posAuthAmountValue")
                    && request.getAdditionalData().containsKey("posAuthAmountCurrency")
                    ) {

                // This part shows giving a 5% discount for cards from Global Blue

                long posAuthAmountValue = Long.valueOf(request.getAdditionalData().get("posAuthAmountValue"));
                // The value above must parse as a long, or Long.valueOf throws
                // NumberFormatException. The currency is reused unchanged for the adjusted amount.
                final String posAuthAmountCurrency = request.getAdditionalData().get("posAuthAmountCurrency");

                // calculate 5% discount
                final long adjustedAmount = Util.getDiscountedAmount(posAuthAmountValue, 5L);

                // The amount from Util.getDiscountedAmount with 5 is returned under the
                // adjusted.amount keys and also replaces the amount shown on screen.
                addData.put("adjusted.amount.value", Long.toString(adjustedAmount));
                addData.put("adjusted.amount.currency", posAuthAmountCurrency);

                // Global Blue Card
                Log.d(tag, String.format("GlobalBlue data --> cardIssuerCountryId:[%s], cardBin:[%s], cardType:[%s]",
                        request.getAdditionalData().get("cardIssuerCountryId"),
                        request.getAdditionalData().get("cardBin"),
                        request.getAdditionalData().get("cardType")));

                // update UI amount
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (amount != null) {
                            amount.setText(POSDataUtil.currencyToSymbol(posAuthAmountCurrency) + " " + POSDataUtil.toDisplayAmount(adjustedAmount));
                        }
                    }
                });
            }
            response.setAdditionalData(addData);

            return response;
        }
    };

    /**
     * Adds the shopper's tip to the payment on the UI thread, saving the original amount first.
     * For example, 1000 with a tip of 150 leaves originalAmount 1000 and amount 1150, shown with a
     * one-second fade in; a null amount is ignored.
     */
    private GratuityListener gratuityListener = new GratuityListener() {
        @Override
        public void onGratuityEntered(final Amount gratuityAmount) {
            if (isVisible() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (gratuityAmount != null) {

                            payment.setOriginalAmount(payment.getAmount());

                            // add tip
                            payment.setAmount(payment.getAmount() + gratuityAmount.getValue());

                            // show ui
                            amount.setText(String.format("%s %s", POSDataUtil.currencyToSymbol(currencyCode), POSDataUtil.toDisplayAmount(payment.getAmount())));

                            Animation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(1000);
                            amount.startAnimation(anim);
                        }

                    }
                });

            }

        }
    };

    /**
     * Shows PIN progress: 3 digits give the message "* * * ", which addRow shows in bold after the
     * PIN text. These updates do not call configureButtons, so the buttons keep their previous
     * state.
     */
    private PinDigitEnteredListener pinDigitEnteredListener = new PinDigitEnteredListener() {

        //
        // This method is called every time a digit of the PIN is entered.
        // The UI can be updated to give user feedback.
        //
        public void onPinDigitEntered(final int digitsEntered) {
            if (getActivity() != null && isVisible()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        StringBuffer pins = new StringBuffer();
                        for (int i = 0; i < digitsEntered; i++) {
                            pins.append("* ");
                        }
                        rowText = getString(R.string.transcaction_status_pin_entering);
                        rowMessage = pins.toString();
                        rowType = TYPE_PIN_ENTERING;

                        addRow();
                    }
                });
            }
        }
    };

    private DynamicCurrencyConversionListener dynamicCurrencyConversionListener = new DynamicCurrencyConversionListener() {

        //
        // Shows the converted amount and exchange rate, blinking until the shopper accepts or rejects it.
        //
        @Override
        public void onDynamiCurrencyConversionRequested(final DynamiCurrencyConversionRequest request) {
            if (isVisible() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final Amount convertedAmount = request.getConvertedAmount();
                        final String exchangeRate = request.getExchangeRate();


                        // The blink starts only when no animation is running, so repeated requests
                        // just refresh the text. The exchange rate is shown with four decimals.
                        if (amountConverted.getAnimation() == null) {
                            Animation anim = new AlphaAnimation(0.5f, 1.0f);
                            anim.setDuration(800);
                            anim.setRepeatMode(Animation.REVERSE);
                            anim.setRepeatCount(Animation.INFINITE);
                            amountConverted.startAnimation(anim);
                        }

                        amountConverted.setText(getString(R.string.dcc_amount_rates, POSDataUtil.currencyToSymbol(convertedAmount.getCurrency()), POSDataUtil.toDisplayAmount(convertedAmount.getValue()), POSDataUtil.toDisplayAmount(exchangeRate, 4)));
                        amountConverted.setVisibility(View.VISIBLE);
                    }
                });

            }
        }

        // Acceptance stops the blink but leaves the converted amount visible; rejection also hides
        // it.
        @Override
        public void onDccAccepted() {

            if (isVisible() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        amountConverted.setAnimation(null);
                    }
                });
            }

        }

        @Override
        public void onDccRejected() {
            if (isVisible() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        amountConverted.setAnimation(null);
                        amountConverted.setVisibility(View.GONE);
                    }
                });
            }

        }
    };

    /**
     * Colors the status bar by connection status: green when connected, gray when disconnected,
     * yellow while connecting, red when connecting failed, and blue for the Bluetooth states.
     */
    private TerminalConnectionListener terminalConnectionListener = new TerminalConnectionListener() {

        // Updated inside the posted runnable. It records the last status handled, including
        // CONNECTED, CONNECTING and CONNECTING_FAILED events whose null device left the bar
        // unchanged.
        private TerminalConnectionStatus lastStatus = null;

        // Updates the status bar only when the connection status actually changes.
        @Override
        public void onStatusChanged(final TerminalConnectionStatus status, final DeviceInfo deviceInfo, String message) {
            if (isVisible() && terminalConnectionStatus != null && getActivity() != null && (lastStatus == null || status != lastStatus)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            case CONNECTED:
                                if (deviceInfo != null) {
                                    terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_connected, deviceInfo.getFriendlyName()));
                                    terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_green));
                                }
                                break;
                            case DISCONNECTED:
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_not_connected));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_gray));
                                break;
                            case CONNECTING:
                                if (deviceInfo != null) {
                                    terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_connecting, deviceInfo.getFriendlyName()));
                                    terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_yellow));
                                }
                                break;
                            case CONNECTING_FAILED:
                                if (deviceInfo != null) {
                                    terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_connecting_failed, deviceInfo.getFriendlyName()));
                                    terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_red));
                                }
                                break;
                            case ENABLING_BT:
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_enabling_bluetooth));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));

                                // notification that opens the bluetooth settings
                                Intent intentBluetooth = new Intent();
                                intentBluetooth.setAction("android.settings.BLUETOOTH_SETTINGS");
                                // Uses the fixed Payment.BLUETOOTH_NOTIFICATION_ID, so a repeated
                                // ENABLING_BT replaces the earlier notification; it cancels itself
                                // when tapped.
                                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.notify(Payment.BLUETOOTH_NOTIFICATION_ID, new NotificationCompat.Builder(getActivity())
                                        .setAutoCancel(true)
                                        .setContentIntent(PendingIntent.getActivity(getActivity(), 0, intentBluetooth, 0))
                                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                                        .setContentTitle(getString(R.string.bluetooth_required))
                                        .setContentText(getString(R.string.bluetooth_enabled))
                                        .build());
                                break;
                            case DISABLING_BT:
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_disabling_bluetooth));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
                                break;
                            case OFF_BT:
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_off_bluetooth));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
                                break;
                            case ON_BT:
                                terminalConnectionStatus.setText(getString(R.string.terminal_connection_status_on_bluetooth));
                                terminalConnectionStatus.setBackgroundColor(getResources().getColor(R.color.terminal_connect_blue));
                                break;
                            default:
                                break;
                        }
                        lastStatus = status;
                    }
                });
            }
        }

        // These per-event callbacks are empty; the bar is driven only by onStatusChanged.
        @Override
        public void onConnecting(DeviceInfo deviceInfo, int retryCounter) {
        }

        @Override
        public void onConnected(DeviceInfo deviceInfo) {
        }

        @Override
        public void onDisconnected(DeviceInfo deviceInfo) {
        }

        @Override
        public void onConnectingFailed(DeviceInfo deviceInfo, String message) {
        }
    };

    /**
     * Renders only the cardholder receipts as HTML. Each receipt is formatted into 30-character
     * lines inside a tt block, with spaces turned into non-breaking spaces so HTML does not
     * collapse the column alignment.
     */
    public Spanned getReceiptsSpanned() {
        StringBuilder body = new StringBuilder();
        for (Receipt r : cardHolderReceipts) {

            body.append("<p><tt>");
            for (String s : ReceiptFormatterPlain.formatReceipt(r, CHARS_PER_RECEIPT_LINE)) {
                body.append(s.replace(" ", "&nbsp;")).append("<br>");
            }
            body.append("</tt></p>");
        }
        return Html.fromHtml(body.toString());
    }


    /**
     * Posts to the UI thread, so library threads can call it. It first resets to Cancel only. A
     * failure then shows Retry and Next, and a success shows Next; both also show Receipt when any
     * receipt was collected. Processing keeps Cancel, and cancelling makes Cancel invisible while
     * keeping its space. PIN entry or no status keeps the reset. It ends with addRow.
     */
    private void configureButtons() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelbutton.setVisibility(View.VISIBLE);
                    nexttxbutton.setVisibility(View.GONE);
                    retrybutton.setVisibility(View.GONE);
                    receiptbutton.setVisibility(View.GONE);

                    if (rowType == TYPE_FAIL) {
                        retrybutton.setVisibility(View.VISIBLE);
                        nexttxbutton.setVisibility(View.VISIBLE);
                        cancelbutton.setVisibility(View.GONE);
                        if (merchantReceipts.size() > 0 || cardHolderReceipts.size() > 0) {
                            receiptbutton.setVisibility(View.VISIBLE);
                        } else {
                            receiptbutton.setVisibility(View.GONE);
                        }
                    } else if (rowType == TYPE_SUCCESS) {
                        nexttxbutton.setVisibility(View.VISIBLE);
                        cancelbutton.setVisibility(View.GONE);
                        retrybutton.setVisibility(View.GONE);


                        if (merchantReceipts.size() > 0 || cardHolderReceipts.size() > 0) {
                            receiptbutton.setVisibility(View.VISIBLE);
                        } else {
                            receiptbutton.setVisibility(View.GONE);
                        }
                    } else if (rowType == TYPE_PROCESSING) {
                        cancelbutton.setVisibility(View.VISIBLE);
                        nexttxbutton.setVisibility(View.GONE);
                        retrybutton.setVisibility(View.GONE);
                        receiptbutton.setVisibility(View.GONE);
                    } else if (rowType == TYPE_CANCELLING) {
                        cancelbutton.setVisibility(View.INVISIBLE);
                        nexttxbutton.setVisibility(View.GONE);
                        retrybutton.setVisibility(View.GONE);
                        receiptbutton.setVisibility(View.GONE);
                    }
                    addRow();
                }
            });

        }
    }


    /**
     * Draws the status row only when text, message and type are all set. A non-empty message is
     * shown in place of the text, and during PIN entry both are shown with the message in bold.
     * The icon is red for failure, green for success and orange otherwise. It touches views
     * directly, so it must run on the UI thread.
     */
    private void addRow() {
        if (getActivity() != null && rowText != null && rowMessage != null && rowType != -1) {

            if (!Text.isEmptyOrNull(rowMessage)) {
                processingStatusText.setText(rowMessage);
            } else {
                processingStatusText.setText(rowText);
            }
            switch (rowType) {
                case TYPE_FAIL:
                    processigIcon.setImageResource(R.drawable.red);
                    break;
                case TYPE_SUCCESS:
                    processigIcon.setImageResource(R.drawable.green);
                    break;
                case TYPE_PIN_ENTERING:
                    processigIcon.setImageResource(R.drawable.orange);
                    if (!Text.isEmptyOrNull(rowText) && !Text.isEmptyOrNull(rowMessage)) {
                        processingStatusText.setText(Html.fromHtml(String.format("%s&nbsp;<b>%s</b>", rowText, rowMessage)));
                    }
                    break;
                case TYPE_PROCESSING:
                    processigIcon.setImageResource(R.drawable.orange);
                    break;
                case TYPE_CANCELLING:
                    processigIcon.setImageResource(R.drawable.orange);
                    break;
            }
        }


    }

    private void onAfterTrasaction(TransactionListener.CompletedStatus status, Map<String, String> additionalData) {


        // Only payments started for a result hand anything back; all others end with the status
        // screen alone.
        if (payment.isForresult()) {


            nexttxbutton.setText(R.string.continuee);
            retrybutton.setVisibility(View.GONE);
            // The result intent carries result as the status name, plus every additional data
            // entry as a string extra.
            Intent intent = new Intent();
            intent.putExtra("result", status.name());

            if (additionalData != null) {
                Iterator<Map.Entry<String, String>> iter = additionalData.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> pairs = iter.next();
                    intent.putExtra(pairs.getKey(), pairs.getValue());
                }
            }

            // add extra and lookup callback
            Bundle bundle = getActivity().getIntent().getExtras();
            String callback = null;
            boolean callbackAutomatic = false;
            if (bundle != null) {
                bundle.putAll(intent.getExtras());
                callback = bundle.getString("callback");
                callbackAutomatic = bundle.getBoolean("callbackAutomatic", true);
            } else {
                bundle = intent.getExtras();
            }


            // With a callback URL, the payment preferences are cleared, the result is set, this
            // activity finishes and a new Payment activity starts without animation. The URL then
            // opens in WebShopActivity when the webViewShop preference is non-empty, or through an
            // ACTION_VIEW intent otherwise, and that preference is removed.
            if (callback != null) {

                String paymentverification = null;
                // Payment verification data is sent only for approved payments that returned
                // additional data.
                if (status == TransactionListener.CompletedStatus.APPROVED && additionalData != null) {
                    paymentverification = additionalData.get("paymentverificationdata");
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                String result = intent.getExtras().getString("result");
                callback = addResultValues(callback, result, paymentverification, bundle);


                if (!Text.isEmptyOrNull(callback)) {
                    Log.i(tag, "callback url: " + callback);
                    i.setData(Uri.parse(callback));
                }

                try {

                    cleanPaymentPreferences();
                    Intent paymentActivityIntent = new Intent(getActivity(), Payment.class);
                    paymentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getActivity().setResult(payment.getResultCode(), intent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                    startActivity(paymentActivityIntent);
                    getActivity().overridePendingTransition(0, 0);
                    if (!Text.isEmptyOrNull(SharedPrefsUtil.getFromSharedPrefs(getActivity().getApplicationContext(), "webViewShop", null))) {
                        Intent webviewIntent = new Intent(getActivity(), WebShopActivity.class);
                        webviewIntent.putExtra("webShopUrl", callback);
                        startActivity(webviewIntent);


                    } else {
                        startActivity(i);
                    }
                    SharedPrefsUtil.removeFromSharedPrefs(getActivity().getApplicationContext(), "webViewShop");


                } catch (ActivityNotFoundException e) {
                    // Shown when no activity can handle the callback intent.
                    getActivity().showDialog(Payment.DIALOG_ACTIVITY_NOT_FOUND);
                }


            } else {
                // Without a callback the result is always set, but the activity finishes only when
                // callbackAutomatic is true; it defaults to true when launch extras exist.
                getActivity().setResult(payment.getResultCode(), intent);
                if (callbackAutomatic && getActivity() != null) {

                    cleanPaymentPreferences();

                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);

                }
            }
        }
    }

    /**
     * Resets the per-payment preferences so the next payment does not inherit the recurring, keyed
     * entry, shopper or transaction type settings.
     */
    private void cleanPaymentPreferences() {
        Preferences preferences = new Preferences(getActivity().getApplicationContext());
        preferences.setRecurring(false);
        preferences.setManualKeyedEntry(false);
        preferences.setShopperEmail(null);
        preferences.setShopperReference(null);
        preferences.setTransactionType(null);
    }

    /**
     * Builds the callback query. A '?' is added when the URL has none and '&' otherwise, so a
     * callback ending in ?a=1 continues with &result=APPROVED. The result and the checksum are
     * always added; shopper values, payment verification and failure reason are URL-encoded as
     * UTF-8.
     */
    private String addResultValues(String callback, String result, String paymentverification, Bundle bundle) {
        final StringBuilder cb = new StringBuilder(callback);
        String sessionid = bundle.getString("sessionId");
        String shopperEmail = bundle.getString("shopperEmail");
        String shopperReference = bundle.getString("shopperReference");


        if (callback.indexOf('?') == -1) {
            cb.append('?');
        } else {
            cb.append('&');
        }

        cb.append("result").append("=").append(result);
        // A missing sessionId is left out of the query but enters the checksum as an empty string.
        if (sessionid != null) {

            try {
                cb.append("&").append("sessionId").append("=").append(URLEncoder.encode(sessionid, UTF_8));
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "", e);

            }

        } else {
            sessionid = "";
        }

        // The cs checksum is computed by Util over the launch amount value, currency, session id
        // and result.
        cb.append("&cs=").append(Util.computeCheckSum(Util.getValueFromAmount(bundle.getString("amount")), bundle.getString("currency"), sessionid, result));

        // Receipt fields come from the stored print request when there was one. Otherwise they
        // come from the merged extras, written without encoding, so an absent key appears as the
        // text null.
        if (receiptRequest != null) {
            cb.append(receiptRequest.concatFields());
        } else {
            cb.append("&merchantReference=").append(bundle.getString("merchantReference"));
            cb.append("&originalAmountValue=").append(bundle.getString("posOriginalAmountValue"));
            cb.append("&amountValue=").append(bundle.getString("posAuthAmountValue"));
            cb.append("&amountCurrency=").append(bundle.getString("posAuthAmountCurrency"));
            cb.append("&transactionType=").append(bundle.getString("transactionType"));
            cb.append("&cardScheme=").append(bundle.getString("cardType"));
            cb.append("&cardType=").append(getCardType(bundle));
        }

        if (!Text.isEmptyOrNull(shopperEmail)) {
            try {
                cb.append("&shopperEmail=").append(URLEncoder.encode(shopperEmail, UTF_8));
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "", e);
            }
        }

        if (!Text.isEmptyOrNull(shopperReference)) {
            try {
                cb.append("&shopperReference=").append(URLEncoder.encode(shopperReference, UTF_8));
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "", e);
            }
        }

        if (!Text.isEmptyOrNull(paymentverification)) {
            try {
                cb.append("&pv=").append(URLEncoder.encode(paymentverification, UTF_8));
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "", e);
            }
        }

        if (!Text.isEmptyOrNull(bundle.getString("alias"))) {
            // The card alias is appended without URL encoding.
            cb.append("&cardAlias=").append(bundle.getString("alias"));
        }
        // The original currency is the one chosen for this payment in setCurrency.
        cb.append("&originalAmountCurrency=").append(currencyCode);

        // Failure details are added for every result except APPROVED; a null code or message
        // appears as the text null.
        if (!TransactionListener.CompletedStatus.APPROVED.toString().equals(result)) {
            cb.append("&failureCode=").append(failureCode);
            try {
                cb.append("&failureReason=").append(URLEncoder.encode(String.valueOf(failureMessage), UTF_8));
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "", e);
            }
        }

        return cb.toString();
    }

    /**
     * Maps the cardType extra through CardSchemeToType, except that a cardBin equal to
     * CARDBIN_BIJENKORF always yields CARDSCHEME_BIJENKORF.
     */
    public String getCardType(Bundle bundle) {
        String cardType = CardSchemeToType.getCardTypeByScheme(bundle.getString("cardType"));
        if (CARDBIN_BIJENKORF.equals(bundle.getString("cardBin"))) {
            cardType = CARDSCHEME_BIJENKORF;
        }
        return cardType;
    }


    /**
     * Together with semasignatureCountdown, lets code outside this fragment resolve a pending
     * signature. Set the outcome first, then count down, because the listener reads
     * signatureAccepted as soon as the latch opens.
     */
    public void setSignatureAccepted(boolean signatureAccepted) {
        this.signatureAccepted = signatureAccepted;
    }

    public void semasignatureCountdown() {
        semasignature.countDown();
    }

    /**
     * Read-only access to the status row; a type of -1 means no status has been set yet.
     */
    public String getRowText() {
        return rowText;
    }

    public String getRowMessage() {
        return rowMessage;
    }

    public int getRowType() {
        return rowType;
    }

    /**
     * Posts the activity's signature dialog to the UI thread, because the signature listener calls
     * this from the library's thread.
     */
    private void showDialogSignatureAccepted() {
        getActivity().runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                getActivity().showDialog(Payment.DIALOG_SIGNATURE);
            }
        });
    }

    /**
     * Pulses the connection bar between 0.8 and 1.0 alpha every 800 ms, forever. An existing
     * animation is reused and restarted only when it has not started or has ended, so repeated
     * calls keep a running pulse.
     */
    private void configureAnimation() {
        Animation animation = terminalConnectionStatus.getAnimation();

        if (animation == null) {
            animation = new AlphaAnimation(0.8f, 1.0f);
            animation.setDuration(800);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
        }
        if (animation.hasEnded() || !animation.hasStarted()) {
            terminalConnectionStatus.startAnimation(animation);
        }
    }

    /**
     * Currency of this payment, set in setCurrency and used in the request, the amount display and
     * the callback query. It stays null when the stored index is out of range.
     */
    private String currencyCode;

    public static final String START_TRANSACTION = "startTransaction";
    public static final String ROW_TEXT = "rowText";
    public static final String ROW_MESSAGE = "rowMessage";
    public static final String ROW_TYPE = "rowType";


}
