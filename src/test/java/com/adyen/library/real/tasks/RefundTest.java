/*
 * Performs refunds through the screens. The payment list opens PaymentDetail for its first row,
 * and that screen's refund dialog takes an amount and submits it. Results are read from the toast,
 * the backend's recorded modifications, the payment balance and RefundDAO. While the shadow
 * ConnectivityManager reports no active network, the refund is queued as pending and the balance
 * still shrinks. After the network returns, initiatePspSync sends the refund. It also sends a
 * cancelOrRefund for the payment left in progress, which ends as Reversed with status ERROR.
 */
package com.adyen.library.real.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.PaymentListActivity;
import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.fragments.PaymentDetail;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.posregister.TenderStates;
import com.adyen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Backend;

/** A refund from the payment detail, queued while offline and sent by the next sync, and a technical reversal. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    @Test
    public void refundFromPaymentDetailShrinksTheBalance() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        // An approved, processed payment of 1000 minor units to refund from.
        TestApp.storePayment("tender-r1", "8815000000000001", 1000, TenderStates.APPROVED, ProcessingState.Processed);

        // 4.00 becomes 400 minor units, so the balance goes from 1000 to 600.
        refund("4.00");
        TestApp.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.adyen.library.R.string.transaction_refund_submitted),
                ShadowToast.getTextOfLatestToast());
        // The newest recorded modification is the one this refund just sent.
        Backend.Modification sent = last(TestApp.backend().modifications());
        assertEquals("scheduleRefund", sent.operation());
        assertEquals("8815000000000001", sent.originalReference());
        assertEquals(400, sent.value());
        assertEquals(600, payment(lib, "tender-r1").getAmountBalance());
        // The refund is recorded as SUBMITTED because it was sent straight away.
        assertEquals(RefundData.Status.SUBMITTED, RefundDAO.getInstance().retrieveRefundsByTenderReference("tender-r1").get(0).getStatus());
    }

    @Test
    public void offlineRefundIsQueuedAndSentByTheNextSyncWithTheTechnicalReversal() throws Exception {
        AdyenLibraryInterface lib = TestApp.fresh();
        TestApp.register(lib, TestApp.PASSWORD);
        // This payment is left InProgress and becomes the target of the technical reversal during
        // the later sync.
        TestApp.storePayment("tender-x1", "8815000000000003", 700, TenderStates.APPROVED, ProcessingState.InProgress);
        TestApp.storePayment("tender-q1", "8815000000000002", 1000, TenderStates.APPROVED, ProcessingState.Processed);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline refund.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The balance check below shows the refund landed on tender-q1: 1000 minus 250 gives 750.
        refund("2.50");
        TestApp.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.adyen.library.R.string.transaction_refund_queued),
                ShadowToast.getTextOfLatestToast());
        assertEquals(750, payment(lib, "tender-q1").getAmountBalance());
        assertEquals(1, RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING).size());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Passing null starts the sync without a listener; completion is detected through
        // RefundDAO and the payment state instead.
        lib.initiatePspSync(null);
        TestApp.await(() -> RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING).isEmpty()
                && ProcessingState.Reversed.name().equals(payment(lib, "tender-x1").getProcessingState()));
        assertTrue(TestApp.backend().modifications().stream().anyMatch(m -> m.operation().equals("scheduleRefund")
                && m.originalReference().equals("8815000000000002") && m.value() == 250));
        // findFirst().get() throws if no modification for the in-progress payment was sent.
        Backend.Modification reversal = TestApp.backend().modifications().stream()
                .filter(m -> m.originalReference().equals("8815000000000003")).findFirst().get();
        assertEquals("cancelOrRefund", reversal.operation());
        // The reversal's pspReference is stored on the reversed payment.
        assertEquals(reversal.pspReference(), payment(lib, "tender-x1").getPspReference());
        assertEquals(TenderStates.ERROR.name(), payment(lib, "tender-x1").getStatus());
    }

    /** Payment list -> the first payment -> refund dialog with this amount -> Refund. */
    private static void refund(String amount) {
        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class).setup().get();
        ListView payments = (ListView) list.findViewById(R.id.paymentlist);
        // Position 0 and id 0 select the first row.
        payments.performItemClick(null, 0, 0);
        // The list starts the detail for a result, and that same intent is used to build
        // PaymentDetail.
        Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
        PaymentDetail screen = Robolectric.buildActivity(PaymentDetail.class, detail).setup().get();
        screen.findViewById(R.id.refundbutton).performClick();
        // The latest dialog is the one the refund button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.refundinputamount)).setText(amount);
        // The toast is reset before the click, so the caller's wait sees only the toast from this
        // refund.
        ShadowToast.reset();
        dialog.findViewById(R.id.button_refund).performClick();
    }

    private static Payment payment(AdyenLibraryInterface lib, String tenderReference) {
        // get() throws when no payment has that tender reference.
        return lib.getPayments().stream().filter(p -> tenderReference.equals(p.getTenderReference())).findFirst().get();
    }

    private static <T> T last(List<T> items) {
        // Throws on an empty list.
        return items.get(items.size() - 1);
    }
}
