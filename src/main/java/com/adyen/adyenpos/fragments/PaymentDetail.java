/*
 * Shows one payment taken from the application's global state and offers referral authorisation,
 * receipt display, email, printing and refunds. onCreate reads the payment into a static field and
 * sets up the views and the refund progress dialog. onStart shows the merchant receipts and hides
 * the refund button from staff without refund rights. clickReceipt opens a dialog whose radio
 * buttons load the receipts field that sendEmail and printReceipt then read. clickRefund checks
 * type, status and balance before createRefundDialog, whose Refund button builds RefundData and
 * schedules it with the library. getReceiptsSpanned turns receipts into HTML, with inline Base64
 * images, for both the screen and email.
 */
package com.adyen.adyenpos.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.generic.MyApplication;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.adyenpos.util.PrintUtil;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ReceiptType;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.AuthorizeReferralTask;
import com.adyen.library.util.ReceiptFormatterPlain;
import com.adyen.library.util.Util;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.util.Date;
import java.util.List;

/**
 * The <code>PaymentDetail</code> is an Activity object that displays detailed information
 * about a Payment, include an option to make a refund.
 */
public class PaymentDetail extends SherlockFragmentActivity {

    private final static String tag = "adyen-ui-" + PaymentDetail.class.getSimpleName();
    /**
     * Line width handed to ReceiptFormatterPlain when each receipt is laid out as text.
     */
    private static final int CHARS_PER_RECEIPT_LINE = 30;

    /**
     * Static, so it is shared by every instance and overwritten by each onCreate; all handlers
     * below read it rather than a per-activity copy.
     */
    private static Payment payment;
    private ProgressDialog refundDialogProgress;
    /**
     * Holds this activity so the referral click listener can finish it.
     */
    private PaymentDetail paymentDetailActivity;
    private EditText authorizationCodeValue;
    private Button submitAthorizationCode;
    /**
     * Filled by the receipt dialog's radio buttons and read by sendEmail and printReceipt; the
     * list in onStart is a separate local variable.
     */
    private List<Receipt> receipts = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paymentdetail);
        Theme.makeCustomActionBar(getSupportActionBar());
        paymentDetailActivity = this;
        MyApplication globalState = (MyApplication) getApplicationContext();
        // The payment must be stored in MyApplication before this activity starts; everything
        // below dereferences it.
        payment = globalState.getPaymentItem();

        ((TextView) findViewById(R.id.tenderreference)).setText(payment.getTenderReference());
        ((TextView) findViewById(R.id.pspreference)).setText(payment.getPspReference());

        authorizationCodeValue = (EditText)findViewById(R.id.authorize_referral_value);
        LinearLayout authorizeReferralLayout = (LinearLayout) findViewById(R.id.authorize_referral_layout);
        // The referral section is shown only when the status equals the enum name exactly, a
        // case-sensitive check, unlike the ignore-case checks in clickRefund.
        if( TenderStates.REFERRAL.name().equals(payment.getStatus())){
            authorizeReferralLayout.setVisibility(View.VISIBLE);
        }
        else {
            authorizeReferralLayout.setVisibility(View.GONE);
        }
        submitAthorizationCode = (Button)findViewById(R.id.submit_authorization_code_button);
        submitAthorizationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(tag, "Starting referral authorization");
                // The typed code is stored on the payment before the task runs, and the activity
                // finishes at once without waiting for the task's outcome.
                payment.setAuthorisationCode(authorizationCodeValue.getText().toString());
                Util.executeTask(new AuthorizeReferralTask(getApplicationContext(), payment));
                paymentDetailActivity.finish();
            }
        });

        // Built once here, shown by the refund dialog's Refund button and dismissed by the
        // completion listener or an error path; not cancelable, so the user cannot close it while
        // the refund is pending.
        refundDialogProgress = new ProgressDialog(this);
        refundDialogProgress.setCancelable(false);
        refundDialogProgress.setTitle(R.string.refunding);
        refundDialogProgress.setMessage(getString(R.string.refunding));
        refundDialogProgress.setIndeterminate(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {

        AdyenLibraryInterface lib = null;
        try {
            // If the library is not registered the error is only logged and lib stays null for the
            // receipt lookup below.
            lib = LibraryReal.getLib();
        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        }
        TextView receiptView = (TextView) findViewById(R.id.receipt);
        try {
            String txRef = payment.getTenderReference();
            if (!Text.isEmptyOrNull(txRef)) {
                // Only merchant receipts are shown here; this local list shadows the receipts
                // field, which stays unchanged.
                List<Receipt> receipts = lib.getReceipts(txRef, ReceiptType.MerchantReceipt);

                // The receipt scroll view is hidden both when there is no tender reference and
                // when no receipts come back.
                if (receipts != null && !receipts.isEmpty()) {
                    receiptView.setText(getReceiptsSpanned(receipts));
                    findViewById(R.id.receipt_scrollview).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.receipt_scrollview).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.receipt_scrollview).setVisibility(View.GONE);
            }
        } catch (InvalidReceiptTypeException e) {
            Log.e(tag, "", e);
        }
        Button refundButton = (Button) findViewById(R.id.refundbutton);

        StaffMember member = StaffManagementUtil.getStaffMemberFromPreferences(getApplicationContext());
        // With no staff member stored in preferences the refund button stays visible.
        if (member != null){
            // staff members without refund rights don't get the refund button
            if (member.getRefund() == 0){
                refundButton.setVisibility(View.GONE);
            }
        }
        super.onStart();
    }

    /**
     * handle a click on the receipt button and show the receipt.
     * @param v View of the click button
     */
    public void clickReceipt(View v){
        createDialog();
    }


    /**
     * Handle a refund button click.
     *
     * @param v View of the click button
     */
    public void clickRefund(View v) {

        if (payment != null) {

            // Checks run in order: a refund cannot be refunded, then only approved payments
            // qualify, then some balance must remain; for example an approved sale with balance 0
            // gets the refunded_full toast.
            if (CreateTenderRequest.TransactionTypes.REFUND.name().equalsIgnoreCase(payment.getTransactionType())) {
                Toast.makeText(this, getString(R.string.refund_of_refund), Toast.LENGTH_SHORT).show();
            } else if (!TenderStates.APPROVED.name().equalsIgnoreCase(payment.getStatus())) {
                Toast.makeText(this, getString(R.string.refunded_not_approved), Toast.LENGTH_SHORT).show();
            } else {
                if (payment.getAmountBalance() > 0L) {
                    createRefundDialog();
                    // The keyboard is hidden after the dialog is shown, so the prefilled amount
                    // field does not open it straight away.
                    hideKeyboard();
                } else {
                    Toast.makeText(this, getString(R.string.refunded_full), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void createDialog() {
        try {
            final AdyenLibraryInterface lib = LibraryReal.getLib();
            // custom dialog
            final Dialog ad = new Dialog(this);
            ad.setTitle(R.string.print_or_email_receipt_title);
            ad.setContentView(R.layout.receiptdialog);

            final RadioGroup radioGroup = (RadioGroup) ad.findViewById(R.id.receiptRadioGroup);
            final RadioButton cardHolderReceiptRB = (RadioButton) ad.findViewById(R.id.radioCardHolderReceipt);
            final RadioButton merchantReceiptRB = (RadioButton) ad.findViewById(R.id.radioMerchantReceipt);

            // The initial radio state comes from the layout; if neither button is checked,
            // receipts keeps whatever value it had before.
            if (cardHolderReceiptRB.isChecked()) {
                try {
                    receipts = lib.getReceipts(payment.getTenderReference(), ReceiptType.CardHolderReceipt);
                } catch (InvalidReceiptTypeException e) {
                    Log.w(tag, "", e);
                }
            } else if (merchantReceiptRB.isChecked()) {
                try {
                    receipts = lib.getReceipts(payment.getTenderReference(), ReceiptType.MerchantReceipt);
                } catch (InvalidReceiptTypeException e) {
                    Log.w(tag, "", e);
                }
            }

            // Each change of selection reloads receipts for the chosen type, replacing the field
            // that email and print will use.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    switch (checkedId) {
                        case R.id.radioCardHolderReceipt:
                            try {
                                receipts = lib.getReceipts(payment.getTenderReference(), ReceiptType.CardHolderReceipt);
                            } catch (InvalidReceiptTypeException e) {
                                Log.w(tag, "", e);
                            }
                            break;
                        case R.id.radioMerchantReceipt:
                            try {
                                receipts = lib.getReceipts(payment.getTenderReference(), ReceiptType.MerchantReceipt);
                            } catch (InvalidReceiptTypeException e) {
                                Log.w(tag, "", e);
                            }
                            break;
                        default:
                    }
                }
            });
            final Button emailButton = (Button) ad.findViewById(R.id.button_send_email);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Email reads receipts before the dialog closes; print closes the dialog first
                    // and then starts its background task.
                    sendEmail(v);
                    ad.dismiss();
                }
            });

            final Button printButton = (Button) ad.findViewById(R.id.button_print_receipt);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    printReceipt(v);
                }
            });
            ad.show();
        } catch (NotYetRegisteredException e) {
            // Without a registered library the dialog is never shown; the error is only printed.
            e.printStackTrace();
        }
    }

    private void createRefundDialog() {
        final Dialog ad;
        try {
            ad = new Dialog(this);
            // Title combines the refund label and the payment's currency, e.g. "<refund title> -
            // EUR".
            ad.setTitle(String.format("%s - %s", getString(R.string.refund_title), payment.getAmount().getCurrency()));
            ad.setContentView(R.layout.refunddialog);

            final EditText amount = (EditText) ad.findViewById(R.id.refundinputamount);
            final EditText reference = (EditText) ad.findViewById(R.id.refundinputreference);

            final Button cancelButton = (Button) ad.findViewById(R.id.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });

            final Button refundButton = (Button) ad.findViewById(R.id.button_refund);
            refundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // The dialog is closed and the progress shown before the library lookup, so
                    // every error path below must dismiss the progress again.
                    ad.dismiss();

                    refundDialogProgress.show();
                    AdyenLibraryInterface lib;
                    try {
                        lib = LibraryReal.getLib();
                        try {
                            // The typed display text is parsed into the same long amount unit as
                            // getAmountBalance, which the text watcher compares it with.
                            long displayAmount = POSDataUtil.parseDisplayAmount(amount.getText().toString());
                            // RefundData is derived from the payment, then its date, amount,
                            // reference and message are set for this refund.
                            final RefundData refundData = Util.getRefundData(payment);
                            refundData.setDate(new Date());
                            refundData.setModificationAmount(new Amount(displayAmount, payment.getAmount().getCurrency()));
                            // An empty reference field falls back to a generated payment
                            // reference.
                            if (!Text.isEmptyOrNull(reference.getText().toString())){
                                refundData.setReference(reference.getText().toString());
                            } else {
                                refundData.setReference(Util.generatePaymentReference(PaymentDetail.this));
                            }
                            refundData.setRefundMessage(getString(R.string.transaction_refund_manual_reversal));

                            RefundCompleteListener refundCompleteListener =  new RefundCompleteListener() {
                                @Override
                                public void onRefundComplete(CompletedStatus statusCode, String statusMessage) {
                                    refundDialogProgress.dismiss();
                                    Toast.makeText(PaymentDetail.this, statusMessage, 1).show();

                                    // Only OK or QUEUED results record the refund on the payment,
                                    // and only when it has a refund list; other statuses just show
                                    // the message.
                                    if ((statusCode == CompletedStatus.OK || statusCode == CompletedStatus.QUEUED)
                                            && payment.getRefunds() != null) {
                                        payment.getRefunds().add(refundData);
                                    }
                                }
                            };

                            // Scheduling is asynchronous; the listener above dismisses the
                            // progress dialog when the library reports back.
                            lib.scheduleRefund(refundData, refundCompleteListener);
                        } catch (InvalidRequestException e) {
                            Log.e(tag, "register app threw ", e);
                            refundDialogProgress.dismiss();
                            Toast.makeText(PaymentDetail.this, R.string.invalid_request, 1).show();
                        }
                    } catch (NotYetRegisteredException e) {
                        Log.e(tag, "register app threw ", e);
                        refundDialogProgress.dismiss();
                        Toast.makeText(PaymentDetail.this, R.string.login_failed_message, 1).show();
                    }
                }
            });

            amount.setCursorVisible(false);
            // The field is prefilled with the full remaining balance and the caret placed at its
            // end.
            amount.setText(POSDataUtil.toDisplayAmount(payment.getAmountBalance()));
            amount.setSelection(amount.getText().length());

            // Focus and click both move the caret back to the end, so edits happen at the end of
            // the amount.
            amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        amount.setSelection(amount.getText().length());
                    }
                }
            });

            amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amount.setSelection(amount.getText().length());
                }
            });

            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Formatting then parsing the text normalises it to an amount; e.g. with a
                    // balance of 1000 and a parsed value of 1500, a toast appears and the field
                    // resets to toDisplayAmount(1000).
                    long value = POSDataUtil.parseDisplayAmount(POSDataUtil.toDisplayAmount(amount.getText().toString()));
                    if (value > payment.getAmountBalance()) {
                        Toast.makeText(PaymentDetail.this, getString(R.string.refund_max), 0).show();
                        value = payment.getAmountBalance();
                    }
                    // The watcher is detached while the text is rewritten so that setText does not
                    // call afterTextChanged again in a loop.
                    amount.removeTextChangedListener(this);
                    amount.setText(POSDataUtil.toDisplayAmount(value));
                    amount.setSelection(amount.getText().length());
                    amount.addTextChangedListener(this);
                }
            });

            ad.show();
        } catch (Exception e) {
            Log.e(tag, "", e);
        }

    }

    /**
     * Allow the cashier to deliver the receipt by email via the devices preferred mail client
     */
    public void sendEmail(View v) {

        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // The body is the Spanned rendering of the currently selected receipts, sent as HTML.
        email.setType("text/html");
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.receipt_prefix) + payment.getDescription());
        // No recipient is filled in, so the user enters the address in the mail client.
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        email.putExtra(android.content.Intent.EXTRA_TEXT, new SpannedString(getReceiptsSpanned(receipts)));
        // The chooser is started only when at least one installed activity handles the send
        // intent; otherwise a toast explains there is no mail client.
        if ( !this.getPackageManager().queryIntentActivities(
                email, 0).isEmpty()){

            // Send it off to the Activity-Chooser
            this.startActivity(Intent.createChooser(email, getString(R.string.email_receipt_via)));
        }
        else {
            Toast.makeText(this, getString(R.string.email_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the receipt to the printer
     */
    public void printReceipt(View v) {

        // Printing runs off the UI thread; its toasts are posted back through runOnUiThread.
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(PaymentDetail.this, R.string.printing_wait, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Log.e(tag, "", e);
                            }
                        }
                    });
                    PrintUtil printUtil = new PrintUtil();
                    // Prints the receipts field as last loaded by the receipt dialog; a false
                    // result shows the failure toast.
                    boolean printedOK = printUtil.printReceipts(receipts, PaymentDetail.this);

                    if (!printedOK) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(PaymentDetail.this, R.string.printing_failed, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Log.e(tag, "", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any other exception is only logged and the user sees no failure toast.
                    Log.e(tag, "", e);
                }
                return null;
            }
        });
    }

    /**
     * Takes a list of receipts and creates one SPanned object to be displayed in the UI
     * @param receipts List with receipts generated
     * @return a single Spannable/Spanned object to be displayed
     */
    public static Spanned getReceiptsSpanned(List<Receipt> receipts){
        StringBuilder body = new StringBuilder();

        // Each receipt becomes its own monospaced paragraph so its padded columns line up.
        for (Receipt r : receipts) {
            body.append("<p><tt>");
            // Each receipt is laid out as plain text lines at CHARS_PER_RECEIPT_LINE characters
            // wide.
            List<String> list = ReceiptFormatterPlain.formatReceipt(r, CHARS_PER_RECEIPT_LINE);
            boolean imgFound = false;
            for (String s : list) {
                // A line containing "img" after its first character, and every line after it, is
                // appended as raw HTML with no &nbsp; or <br>. A match at index 0 does not count.
                if (s.indexOf("img") > 0 || imgFound) {
                    imgFound = true;
                    body.append(s.replace("<space/>", " "));
                } else {
                    // Spaces become &nbsp; so HTML does not collapse the padding. <space/> is
                    // replaced after that step, so it ends up as a normal, collapsible space.
                    body.append(s.replace(" ", "&nbsp;").replace("<space/>", " ")).append("<br>");
                }
            }
            body.append("</tt></p>");
        }
        // Html.fromHtml calls the image getter for each img tag, passing its source attribute,
        // which is decoded as Base64 into a bitmap.
        return Html.fromHtml(body.toString(),
                new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        byte[] decodedString = Base64.decode(source, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        Drawable d = new BitmapDrawable(decodedByte);
                        // Every image is drawn at fixed bounds of 118 by 40, whatever the decoded
                        // bitmap's size.
                        d.setBounds(0, 0, 118, 40);
                        return d;
                    }
                }, null);
    }

    /**
     * Handle a background click to hide the keyboard.
     */
    public void onBackgroundClick(View v) {
        hideKeyboard();
    }

    /**
     * Hide the keyboard.
     */
    private void hideKeyboard() {
        try {
            // hide keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's window token, so the keyboard closes whichever view has focus;
            // any failure is only logged.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(tag, "", e);
        }
    }
}
