/*
 * Records a cash payment with the PSP through a JSON beginCustomPayment call and reports the
 * outcome both to a listener and as a returned StateMessageResult. processTransaction builds the
 * request from the amount, the merchant account in Preferences and the merchant reference, then
 * sends it. A present pspReference means approval; otherwise an error text is built from errorCode
 * and message and the payment counts as declined. Either way the final state is written into
 * TransactionData before the payment is saved.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.CashTransactionListener;
import com.adyen.posregister.TenderStates;

import org.json.JSONException;
import org.json.JSONObject;

public class RunProcessCashTransaction {

    private static final String tag = "adyen-lib-" + RunProcessCashTransaction.class.getSimpleName();
    private static final String CASH_VARIANT_CODE = "c_cash";

    public static StateMessageResult processTransaction(TransactionData transactionData, Context context,
                                                        CashTransactionListener cashTransactionListener) {
        // Returned unchanged when an exception is thrown, so callers then see INITIAL with
        // "Starting tx" while the listener receives onError.
        StateMessageResult stateMessageResult = new StateMessageResult(TenderStates.INITIAL, "Starting tx");
        try {
            JSONObject cashPaymentRequest = createCashPaymentRequest(transactionData, context);
            JSONObject cashPaymentResponse = RunJsonRequest.exchangeWithPspCustomPayment("beginCustomPayment",
                    cashPaymentRequest, context);
            // A null response throws here, and the generic handler below forwards that to onError.
            Log.i(tag, "Cash Payment Response: " + cashPaymentResponse.toString());
            // isNull is true both for a missing key and for a JSON null value, so either one leads
            // to the decline branch.
            if (cashPaymentResponse.isNull("pspReference") == false) {
                transactionData.setTransactionReferenceNumber(cashPaymentResponse.getString("pspReference"));
                transactionData.setFinalState(TenderStates.APPROVED);
                saveCashPayment(transactionData, context);
                stateMessageResult = new StateMessageResult(TenderStates.APPROVED, "Transaction was approved");
                cashTransactionListener.onSuccess(stateMessageResult);
            } else {
                // Example: errorCode "101" with message "Bad amount" gives "101 Bad amount". A
                // message alone keeps a leading space, and neither field gives an empty string.
                StringBuilder errorMessageBuilder = new StringBuilder();
                if (cashPaymentResponse.isNull("errorCode") == false) {
                    errorMessageBuilder.append(cashPaymentResponse.getString("errorCode"));
                }
                if (cashPaymentResponse.isNull("message") == false) {
                    errorMessageBuilder.append(" " + cashPaymentResponse.getString("message"));
                }

                transactionData.setFinalState(TenderStates.DECLINED);
                saveCashPayment(transactionData, context);
                stateMessageResult = new StateMessageResult(TenderStates.DECLINED,
                        errorMessageBuilder.toString());
                cashTransactionListener.onError(errorMessageBuilder.toString());
            }

            // Both approved and declined payments are stored, but only when no exception was
            // thrown first. The store happens before the listener is told the outcome.
        } catch (JSONException e) {
            // Both handlers log and forward only the exception message, which can be null.
            Log.e(tag, e.getMessage(), e);
            cashTransactionListener.onError(e.getMessage());
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            cashTransactionListener.onError(e.getMessage());
        }
        return stateMessageResult;
    }

    private static JSONObject createCashPaymentRequest(TransactionData transactionData, Context context)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject cashAmountJson = new JSONObject();
        cashAmountJson.put("currency", transactionData.getAmount().getCurrency());
        // The minor-unit value is sent as a JSON string, not a number.
        cashAmountJson.put("value", String.valueOf(transactionData.getAmount().getValue()));
        jsonObject.put("amount", cashAmountJson);
        jsonObject.put("merchantAccount", new Preferences(context).getMerchantAccount());
        jsonObject.put("reference", transactionData.getMerchantReference());
        // The fixed variant code is what marks this custom payment as cash.
        jsonObject.put("variantCode", CASH_VARIANT_CODE);
        return jsonObject;
    }


    /**
     * Builds an InitiatedTransaction from the transaction data and hands it to the DAO singleton.
     * It is called only after the final state, and for approvals the reference, have been set on
     * transactionData.
     */
    private static void saveCashPayment(TransactionData transactionData, Context context) {
        InitiatedTransaction payment = InitiatedTransaction.getInitiatedTransaction(
                transactionData, context);
        InitiatedTransactionDAO.getInstance().storePayment(payment);
    }
}
