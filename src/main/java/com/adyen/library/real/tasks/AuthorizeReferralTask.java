/*
 * Sends a referral authorization for one payment in the background. When the backend answers
 * without an error, it records the payment as approved and appends referral lines to its merchant
 * receipt. The work runs only when the device is online and the payment URL is reachable;
 * otherwise nothing happens. Any exception is caught and logged, and the task returns no result,
 * so its effect shows only in the stored payment and receipt.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.transactionapi.emv.processing.RunAuthorizeReferral;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ReceiptType;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

public class AuthorizeReferralTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private static final String tag = "adyen-lib-" + AuthorizeReferralTask.class.getSimpleName();
    private Payment payment;
    /**
     * Set in updateReceipt from LibraryReal and used there to read the receipts.
     */
    private AdyenLibraryInterface lib;

    public AuthorizeReferralTask(Context context, Payment payment) {
        this.context = context;
        this.payment = payment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Technical reversal task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        try {
            // only proceed when online and the end point can be reached
            if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspPaymentUrl(), false)) {
                // contact terminal backend interface
                ModificationResponse refundResponse = RunAuthorizeReferral.run(context, payment);
                // An error string takes precedence: such a response is only logged and the payment
                // is left as it was, even if a response object is also present.
                if (refundResponse!=null) {
                    if (!Text.isEmptyOrNull(refundResponse.getError())) {
                        LogDiagnose.d(tag, String.format("Authorize request failed"), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                        if ("HTTP Status 401".equalsIgnoreCase((refundResponse.getError()))) {
                        }
                    } else if (refundResponse.getResponse()!=null) {
                        // mark the payment as approved
                        payment.setStatus(TenderStates.APPROVED.name());
                        InitiatedTransaction initiatedTransaction = InitiatedTransaction.getInitiatedTransaction(payment);
                        InitiatedTransactionDAO.getInstance().storePayment(initiatedTransaction);
                        //Update the receipt
                        updateReceipt(payment.getTenderReference());
                    }
                }
            }
        } catch (Exception e) {
            LogDiagnose.e(tag,"",e, false);
        }
        return null;
    }

    private void updateReceipt (String tenderReference){
        try {
            lib = LibraryReal.getLib();
        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        }
        try{
            // Only the first merchant receipt is changed; when there is none, nothing is written.
            List<Receipt> receipts = lib.getReceipts(tenderReference, ReceiptType.MerchantReceipt);
            if (receipts.size() > 0){
                Receipt receipt = receipts.get(0);
                // The old receipt is removed before the extended copy is stored under the same
                // tender reference.
                ReceiptDAO.getInstance().removeReceipt(tenderReference, ReceiptType.MerchantReceipt);
                receipt.setContent(generateReferralContent(receipt));
                ReceiptDAO.getInstance().storeReceipt(tenderReference, 1, ReceiptType.MerchantReceipt, receipt);
            }
        }catch (InvalidReceiptTypeException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    private List<ReceiptLine> generateReferralContent(Receipt receipt){

        // Appends a blank line, a REFERRAL heading and an approved auth status to the receipt
        // content, and returns that list.
        List<ReceiptLine> content = receipt.getContent();

        // Each position is taken from the list size at the moment of the add, so with 5 existing
        // lines the new ones get positions 6, 8 and 10.
        content.add(generateReceiptLine(" ", " ", content.size()+1));
        content.add(generateReceiptLine("REFERRAL ", " ", content.size()+2));
        content.add(generateReceiptLine("Auth. status: ", TenderStates.APPROVED.name(), content.size()+3));
        return content;
    }

    private ReceiptLine generateReceiptLine(String name, String value, int position) {
        // Every added line uses normal format and is marked as must print.
        ReceiptLine receiptLine = new ReceiptLine();
        receiptLine.setName(name);
        receiptLine.setValue(value);
        receiptLine.setFormat(ReceiptLine.Format.Normal);
        receiptLine.setMustPrint(true);
        receiptLine.setPosition(position);
        return receiptLine;
    }

}
