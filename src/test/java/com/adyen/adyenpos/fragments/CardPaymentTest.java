/*
 * Runs card payments on `Payment` with the terminal that `TestApp.addTerminal` adds. Results are
 * read from `PaymentProcessing`'s row type and text and from the tenders the terminal recorded.
 * `TestApp.charge` takes the amount's digit keys and returns the processing fragment. For
 * keyed-entry payments, `keyedEntryPayment` starts the payment and `signatureAsked` catches the
 * `Signature` request, whose result is handed back with `receiveResult`, since Robolectric does
 * not deliver activity results on its own. `last()` reads the newest tender, so each check sees
 * the payment just started.
 */
package com.adyen.adyenpos.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.adyen.adyenpos.PaymentListActivity;
import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.activities.Payment;
import com.adyen.adyenpos.activities.Signature;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ReceiptType;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.Terminal;

/** Card payments typed on PaymentInput and taken on the terminal stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /** 12.50 is approved, its receipt e-mailed, and it is stored and listed; the decline amount 13.13 is declined. */
    @Test
    public void approvedAndDeclinedPayments() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.addTerminal(lib);
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
        shadowOf(payment).clearNextStartedActivities(); // Terminals, offered once
        // Keys 1, 2, 5, 0 give 1250, the tender value checked below, that is 12.50.
        PaymentProcessing processing = TestApp.charge(payment, R.id.key_1, R.id.key_2, R.id.key_5, R.id.key_0);
        TestApp.await(() -> processing.getRowType() == 2); // success
        Terminal.TenderView tender = last();
        assertEquals("APPROVED", tender.state());
        assertEquals(1250, tender.value());

        // receipt -> e-mail: the chooser gets the cardholder receipt the terminal sent
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(payment.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
        payment.findViewById(R.id.receiptbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_send_email).performClick();
        Intent chooser = shadowOf(payment).getNextStartedActivity();
        // The chooser wraps the real send intent in `EXTRA_INTENT`, and the receipt text is that
        // intent's `EXTRA_TEXT`.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("TOTAL") && text.contains("12.50") && text.contains(tender.pspReference()));

        // The stored payment is polled for, since it is matched by status, PSP reference and
        // amount and may not be stored yet.
        TestApp.await(() -> lib.getPayments().stream().anyMatch(p -> "APPROVED".equals(p.getStatus())
                && tender.pspReference().equals(p.getPspReference()) && p.getAmount().getValue() == 1250));
        assertFalse(lib.getReceipts(tender.tenderReference(), ReceiptType.MerchantReceipt).isEmpty());
        // the terminal's footer lines stay on the stored receipt
        assertTrue(lib.getReceipts(tender.tenderReference(), ReceiptType.MerchantReceipt).get(0).getFooter().stream()
                .anyMatch(line -> "MERCHANT COPY".equals(line.getName())));
        ListView list = (ListView) Robolectric.buildActivity(PaymentListActivity.class).setup().get().findViewById(R.id.paymentlist);
        // Only the approved payment is stored at this point, so the list has one row.
        assertEquals(1, list.getAdapter().getCount());

        // next payment: the decline amount
        payment.findViewById(R.id.nexttxbutton).performClick();
        // The new `Payment` is built from the intent the next-transaction button started.
        Payment next = Robolectric.buildActivity(Payment.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        // Keys 1, 3, 1, 3 give 1313, the amount checked on the stored payment below.
        PaymentProcessing declined = TestApp.charge(next, R.id.key_1, R.id.key_3, R.id.key_1, R.id.key_3);
        TestApp.await(() -> declined.getRowType() == 1); // fail
        assertEquals(next.getString(R.string.transaction_complete_declined), declined.getRowText());
        assertEquals("DECLINED", last().state());
        TestApp.await(() -> lib.getPayments().stream().anyMatch(p -> "DECLINED".equals(p.getStatus())
                && p.getAmount().getValue() == 1313));
    }

    /** Cancel on PaymentProcessing, confirmed, cancels the tender at the terminal. */
    @Test
    public void cancelledPayment() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.addTerminal(lib);
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
        // Keys 2, 0, 0 give 200, the value the wait below looks for.
        PaymentProcessing processing = TestApp.charge(payment, R.id.key_2, R.id.key_0, R.id.key_0);
        // Cancel is pressed only once the terminal holds this tender, so there is a tender in
        // progress to cancel.
        TestApp.await(() -> !TestApp.terminal().tenders().isEmpty() && last().value() == 200); // the card is being read
        payment.findViewById(R.id.cancelbutton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> processing.getRowType() == 1);
        assertEquals(payment.getString(R.string.transaction_complete_cancelled), processing.getRowText());
        assertEquals("CANCELLED", last().state());
    }

    /** A keyed-entry tender asks for a signature: the Signature screen opens, the signature is accepted, the payment approved. */
    @Test
    public void signatureIsAskedAndAccepted() throws Exception {
        Payment payment = keyedEntryPayment("8.00");
        PaymentProcessing processing = (PaymentProcessing) payment.getSupportFragmentManager().findFragmentById(R.id.paymentcontainer);
        Intent asked = signatureAsked(payment);
        assertEquals(Signature.class.getName(), asked.getComponent().getClassName());
        Signature signature = Robolectric.buildActivity(Signature.class, asked).setup().visible().get();
        signature.findViewById(R.id.oksignature).performClick();
        // The signature screen's result code and data are handed back to `Payment` by hand.
        shadowOf(payment).receiveResult(asked, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        TestApp.await(() -> processing.getRowType() == 2);
        // The signature update comes first and the receipt update second, both approved.
        assertEquals(List.of("SignatureVerified/Approved", "ReceiptPrinted/Approved"), last().updates());
    }

    /** A signature the shopper backs out of is declined to the terminal, which ends the payment. */
    @Test
    public void cancelledSignatureIsDeclined() throws Exception {
        Payment payment = keyedEntryPayment("9.00");
        PaymentProcessing processing = (PaymentProcessing) payment.getSupportFragmentManager().findFragmentById(R.id.paymentcontainer);
        // `RESULT_CANCELED` with no data stands for the shopper backing out.
        shadowOf(payment).receiveResult(signatureAsked(payment), Activity.RESULT_CANCELED, null);
        TestApp.await(() -> processing.getRowType() == 1);
        // A single update: after the declined signature, no receipt update follows.
        assertEquals(List.of("SignatureVerified/Declined"), last().updates());
    }

    /** A keyed-entry payment of this amount, started at once on a fresh app with the Wi-Fi terminal. */
    private static Payment keyedEntryPayment(String amount) throws Exception {
        TestApp.addTerminal(TestApp.fresh());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Payment.class)
                .putExtra("amount", amount).putExtra("tenderOptions", "KeyedEntry");
        Payment payment = Robolectric.buildActivity(Payment.class, intent).setup().get();
        // Screens started during setup are cleared so `signatureAsked` returns the signature
        // request.
        shadowOf(payment).clearNextStartedActivities();
        return payment;
    }

    /** The next screen the payment starts, which a keyed-entry tender makes the signature screen. */
    private static Intent signatureAsked(Payment payment) throws InterruptedException {
        Intent[] asked = new Intent[1];
        // `getNextStartedActivity` removes the intent it returns, so the intent the condition saw
        // is kept in the array. A lambda cannot assign to a plain local.
        TestApp.await(() -> (asked[0] = shadowOf(payment).getNextStartedActivity()) != null);
        return asked[0];
    }

    private static Terminal.TenderView last() {
        List<Terminal.TenderView> tenders = TestApp.terminal().tenders();
        // Throws `IndexOutOfBoundsException` when the terminal has recorded no tender.
        return tenders.get(tenders.size() - 1);
    }
}
