package com.adyen.adyenpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adyen.adyenpos.fragments.PaymentDetail;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.ReceiptType;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.Backend;
import stubs.Printer;
import stubs.Terminal;

/** The payment list, its receipts printed and e-mailed, and a terminal's referral authorised from the payment detail. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryTest {

    @Test
    public void listedPaymentReceiptIsPrintedAndEmailed() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        // storePayment sets the merchant reference to "order-tender-h1" and a receipt line of "EUR
        // 1999"; the print and e-mail checks below look for exactly these.
        TestApp.storePayment("tender-h1", "8815000000000011", 1999, TenderStates.APPROVED, ProcessingState.Processed);
        RuntimeEnvironment.getApplication().getSharedPreferences("printer", 0).edit()
                .putString("printerdevice", "127.0.0.1|Receipt printer|1").commit();
        // Registers a handler for a text/html ACTION_SEND, so Robolectric's package manager
        // resolves the e-mail intent to an activity.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);

        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class).setup().get();
        ListView payments = (ListView) list.findViewById(R.id.paymentlist);
        assertEquals(1, payments.getCount());
        Dialog dialog = receiptDialog(list, payments);
        // The printer is started after the dialog exists and is stopped in finally, so port 9100
        // is freed even when the wait times out.
        Printer printer = Printer.start(9100);
        try {
            dialog.findViewById(R.id.button_print_receipt).performClick();
            // ISO-8859-1 maps every byte to one char, so raw printer bytes decode without loss
            // before the text search.
            TestApp.await(() -> new String(printer.received(), StandardCharsets.ISO_8859_1).contains("EUR 1999"));
        } finally {
            printer.stop();
        }

        // A new dialog is opened for the e-mail, again with the merchant receipt chosen.
        receiptDialog(list, payments).findViewById(R.id.button_send_email).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The started activity is the chooser, and the real send intent is carried in its
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("1999"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.receipt_prefix) + "order-tender-h1",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void referralCodeFromPaymentDetailApprovesThePayment() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.addTerminal(lib);
        // 14.14 is the terminal stand-in's referral amount: the tender ends DECLINED with the result code REFERRAL
        int before = TestApp.terminal().tenders().size();
        TestApp.charge(Robolectric.buildActivity(com.adyen.adyenpos.activities.Payment.class).setup().get(),
                R.id.key_1, R.id.key_4, R.id.key_1, R.id.key_4);
        TestApp.await(() -> TestApp.terminal().tenders().size() > before
                && "REFERRAL".equals(TestApp.terminal().tenders().get(before).resultCode()));
        Terminal.TenderView tender = TestApp.terminal().tenders().get(before);
        String ref = tender.tenderReference();
        // The library must have recorded the REFERRAL status and the first merchant receipt before
        // the baseline line count is taken.
        TestApp.await(() -> TenderStates.REFERRAL.name().equals(status(lib, ref)) && !receiptLines(lib, ref).isEmpty());
        // The line count at referral is the baseline; approval must add exactly three lines, and
        // the one at printed + 1 is checked by name.
        int printed = receiptLines(lib, ref).size();

        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.paymentlist)).performItemClick(null, 0, 0);
        // The list starts the detail screen for a result, and that intent is replayed to build
        // PaymentDetail.
        PaymentDetail detail = Robolectric.buildActivity(PaymentDetail.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.receipt)).getText().toString().contains("14.14"));
        // The referral entry area is shown because the stored payment is in REFERRAL state.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.authorize_referral_layout).getVisibility());
        ((EditText) detail.findViewById(R.id.authorize_referral_value)).setText("A1B2C3");
        detail.findViewById(R.id.submit_authorization_code_button).performClick();

        TestApp.await(() -> TenderStates.APPROVED.name().equals(status(lib, ref))
                && receiptLines(lib, ref).size() == printed + 3);
        // The expected name includes a trailing space, as the receipt line stores it.
        assertEquals("REFERRAL ", receiptLines(lib, ref).get(printed + 1).getName());
        // The modification is matched on the tender's PSP reference as its original reference;
        // get() fails the test if none was sent.
        Backend.Modification referral = TestApp.backend().modifications().stream()
                .filter(m -> m.originalReference().equals(tender.pspReference())).findFirst().get();
        assertEquals("authoriseReferral", referral.operation());
        assertEquals("A1B2C3", referral.detail());
    }

    /**
     * A long press on the first row opens the receipt dialog; the merchant receipt is picked. Robolectric's
     * showDialog calls only onCreateDialog(int), so the dialog is made as Android does, by onCreateDialog(int, Bundle).
     */
    private static Dialog receiptDialog(PaymentListActivity list, ListView payments) throws Exception {
        // The long-click listener is called directly with a null view for row 0.
        payments.getOnItemLongClickListener().onItemLongClick(payments, null, 0, 0);
        // onCreateDialog(int, Bundle) is protected on Activity, so it is reached by reflection;
        // invoke still dispatches to any override in PaymentListActivity.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        Dialog dialog = (Dialog) create.invoke(list, 0, null);
        // Dialog.findViewById only finds content views once the dialog is created, and show()
        // creates it.
        dialog.show();
        ((RadioButton) dialog.findViewById(R.id.radioMerchantReceipt)).setChecked(true);
        return dialog;
    }

    /**
     * Returns the content lines of the first merchant receipt, or an empty list before any receipt
     * is stored.
     */
    private static List<ReceiptLine> receiptLines(AdyenLibraryInterface lib, String ref) {
        try {
            List<com.adyen.posregister.Receipt> receipts = lib.getReceipts(ref, ReceiptType.MerchantReceipt);
            return receipts.isEmpty() ? List.of() : receipts.get(0).getContent();
        } catch (InvalidReceiptTypeException e) {
            // The checked exception is rethrown unchecked, because the BooleanSupplier lambdas
            // that call this method cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static String status(AdyenLibraryInterface lib, String ref) {
        // Yields null when no payment has this tender reference yet, and the callers compare with
        // name().equals(status) so that null simply reads as false.
        return lib.getPayments().stream().filter(p -> ref.equals(p.getTenderReference())).map(Payment::getStatus).findFirst().orElse(null);
    }
}
