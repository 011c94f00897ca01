/*
 * Exposes transaction data to page scripts through methods marked JavascriptInterface. Each method
 * fetches from the library, turns the result into a JSON string and returns it. Any exception is
 * logged and yields null, so scripts must treat null as failure.
 */
package com.adyen.adyenpos.activities;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.adyen.library.Transaction;
import com.adyen.library.real.LibraryReal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastTransactionsJavascriptInterface {

    /**
     * Returns all the transactions in JSON format.
     */
    @JavascriptInterface
    public String getLastTransactions() {
        // Each transaction's toJson text is parsed into a JSONObject so that the array holds
        // nested objects, not quoted strings. For example, two transactions give "[{...},{...}]"
        // and none gives "[]".
        String result = null;
        try {
            List<Transaction> transactionList = LibraryReal.getLib().getLastTransactions();
            JSONArray transactionsJSONArray = new JSONArray();
            for (Transaction transaction : transactionList) {
                JSONObject transactionJSONObject = new JSONObject(transaction.toJson());
                transactionsJSONArray.put(transactionJSONObject);
            }
            result = transactionsJSONArray.toString();

        } catch (Exception e) {
            Log.e("LastTransactionsJavascriptInterface", "getLastTransactions failed", e);
        }

        return result;

    }

    /**
     * Returns a set amount of the transactions in JSON format.
     *
     */
    @JavascriptInterface
    public String getLastTransactions(int maxNumberOfTransactions) {
        String result = null;
        try {
            // The count is passed straight to the library, which decides how many transactions
            // come back.
            List<Transaction> transactionList = LibraryReal.getLib().getLastTransactions(maxNumberOfTransactions);
            JSONArray transactionsJSONArray = new JSONArray();
            for (Transaction transaction : transactionList) {
                JSONObject transactionJSONObject = new JSONObject(transaction.toJson());
                transactionsJSONArray.put(transactionJSONObject);
            }
            result = transactionsJSONArray.toString();

        } catch (Exception e) {
            Log.e("LastTransactionsJavascriptInterface", "getLastTransactions(" + maxNumberOfTransactions + ") failed", e);
        }

        return result;
    }

    /**
     * Returns the transaction details from a transaction reference in JSON format.
     *
     * @param transactionReference
     */
    @JavascriptInterface
    public String getTransactionDetails(String transactionReference) {
        String result = null;
        try {
            com.adyen.library.TransactionDetails transaction = LibraryReal.getLib().getTransactionDetails(transactionReference);
            // The details object's own JSON is returned as it is, without being wrapped in an
            // array.
            result = transaction.toJson();
        } catch (Exception e) {
            Log.e("LastTransactionsJavascriptInterface", "getTransactionDetails(" + transactionReference + ") failed", e);
        }

        return result;
    }

}
