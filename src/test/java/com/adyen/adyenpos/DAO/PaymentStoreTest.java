/*
 * Checks that a payment stored twice through InitiatedTransactionDAO, as a payment run does, and
 * two receipts stored through ReceiptDAO come back through the library's getPayments and
 * getReceipts. The DAOs write and the library reads, so the test passes only when both agree on
 * the stored form. The test builds TransactionData, stores it once as started and once as final,
 * stores a merchant and a cardholder copy under the same tender reference, then reads everything
 * back.
 */
package com.adyen.adyenpos.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adyen.adyenpos.TestApp;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.ReceiptType;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** A payment and its receipts, stored as the payment run stores them, come back through the library. */
@RunWith(RobolectricTestRunner.class)
public class PaymentStoreTest {

    @Test
    public void storedPaymentAndReceiptsComeBackThroughTheLibrary() throws Exception {
        // fresh() clears the DAO and library singletons left by earlier tests, so the payment list
        // starts empty and the single-payment assertion below holds.
        AdyenLibraryInterface lib = TestApp.fresh();
        Context context = RuntimeEnvironment.getApplication();
        TransactionData td = new TransactionData();
        td.setTenderReference("T-1");
        td.setMerchantReference("Coffee");
        td.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES);
        td.setAmount(new Amount(1000, "EUR"));
        td.setGratuityAmount(new Amount(150, "EUR"));
        td.setAID("A0000000041010");
        // RunProcessTransaction stores the payment on a state change and again once it is final.
        InitiatedTransactionDAO.getInstance().storePayment(InitiatedTransaction.getInitiatedTransaction(td, context));
        td.setFinalState(TenderStates.APPROVED);
        td.setProcessingState(ProcessingState.Processed);
        td.setTransactionReferenceNumber("PSP-1");
        // The second store uses the same tender reference "T-1", so it has to update the first row
        // rather than add one.
        InitiatedTransactionDAO.getInstance().storePayment(InitiatedTransaction.getInitiatedTransaction(td, context));
        // and writeReceipt stores both copies under the tender reference
        ReceiptDAO.getInstance().storeReceipt("T-1", 1, ReceiptType.MerchantReceipt,
                receipt(line(1, "Shop", "Cafe"), line(0, "Title", "MERCHANT COPY")));
        ReceiptDAO.getInstance().storeReceipt("T-1", 1, ReceiptType.CardHolderReceipt,
                receipt(line(0, "Title", "CARDHOLDER COPY")));

        List<Payment> payments = lib.getPayments();
        // Exactly one payment proves that both stores of "T-1" landed in a single record, and the
        // final values asserted next come from the second store.
        assertEquals(1, payments.size());
        Payment p = payments.get(0);
        assertEquals("Coffee", p.getDescription());
        assertEquals("PSP-1", p.getPspReference());
        assertEquals(TenderStates.APPROVED.name(), p.getStatus());
        assertEquals(ProcessingState.Processed.name(), p.getProcessingState());
        // The stored total includes the gratuity: 1000 + 150 = 1150.
        assertEquals(1150, p.getAmount().getValue());
        assertEquals("EUR", p.getAmount().getCurrency());
        assertEquals("MasterCard_MasterCard", p.getPaymentMethod());
        // No date was set on the TransactionData, so storing must supply one.
        assertNotNull(p.getDatetime());
        // No RefundDAO entries were written for this tender, so the list is empty but not null.
        assertTrue(p.getRefunds().isEmpty());

        List<Receipt> merchant = lib.getReceipts("T-1", ReceiptType.MerchantReceipt);
        assertEquals(1, merchant.size());
        // The header lines were stored as position 1 then position 0, and they come back as
        // position 0 ("MERCHANT COPY") then position 1 ("Cafe"), so reading them back orders them
        // by position.
        assertEquals("MERCHANT COPY", merchant.get(0).getHeader().get(0).getValue());
        assertEquals("Cafe", merchant.get(0).getHeader().get(1).getValue());
        // The mustPrint flag set by line() has to survive the round trip.
        assertTrue(merchant.get(0).getHeader().get(0).getMustPrint());
        assertEquals("CARDHOLDER COPY",
                lib.getReceipts("T-1", ReceiptType.CardHolderReceipt).get(0).getHeader().get(0).getValue());
    }

    /**
     * Builds a receipt that has only its header filled; content and footer are left unset.
     */
    private static Receipt receipt(ReceiptLine... header) {
        Receipt receipt = new Receipt();
        receipt.setHeader(Arrays.asList(header));
        return receipt;
    }

    /**
     * Every line is marked mustPrint and given Normal format, so any difference after the round
     * trip shows in the assertions.
     */
    private static ReceiptLine line(int position, String name, String value) {
        ReceiptLine line = new ReceiptLine();
        line.setPosition(position);
        line.setName(name);
        line.setValue(value);
        line.setMustPrint(true);
        line.setFormat(ReceiptLine.Format.Normal);
        return line;
    }
}
