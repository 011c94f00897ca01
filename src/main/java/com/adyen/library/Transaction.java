/*
 * An immutable summary of one payment outcome: the amount, three references, the final state, a
 * timestamp string and a capture-pending flag. Instances are made only through the nested
 * TransactionBuilder. Its chained setters collect values, and build hands them to the private
 * constructor. toJson then serializes the fields with Gson.
 */
package com.adyen.library;

import com.adyen.services.common.Amount;
import com.google.gson.Gson;

public class Transaction {

    /**
     * The final outcome of a payment. There is no in-progress value, so a Transaction always
     * describes a finished one.
     */
    public enum State {
        APPROVED, DECLINED, ERROR, CANCELLED
    }

    private Amount amount;
    private String tenderReference;
    private String pspReference;
    private String merchantReference;
    private State state;
    /**
     * Kept as text exactly as supplied to the builder; nothing here parses or checks its format.
     */
    private String timestamp;
    private boolean capturePending;

    /**
     * Private, so build is the only way in. Fields are read at that moment, so changing the
     * builder afterwards does not alter this instance's references.
     */
    private Transaction(TransactionBuilder transactionBuilder) {
        this.amount = transactionBuilder.getAmount();
        this.tenderReference = transactionBuilder.getTenderReference();
        this.pspReference = transactionBuilder.getPspReference();
        this.merchantReference = transactionBuilder.getMerchantReference();
        this.state = transactionBuilder.getState();
        this.timestamp = transactionBuilder.getTimestamp();
        this.capturePending = transactionBuilder.isCapturePending();
    }

    public Amount getAmount() {
        return amount;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public String getPspReference() {
        return pspReference;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public State getState() {
        return state;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isCapturePending() {
        return capturePending;
    }

    /**
     * A fresh Gson per call serializes all fields by reflection. With default Gson settings, null
     * fields are left out of the output.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Every field is optional: unset objects stay null and capturePending stays false. The builder
     * can be reused, and each build produces a new Transaction from its current values.
     */
    public static class TransactionBuilder {

        private Amount amount;
        private String tenderReference;
        private String pspReference;
        private String merchantReference;
        private State state;
        private String timestamp;
        private boolean capturePending;

        public Transaction build() {
            return new Transaction(this);
        }

        public TransactionBuilder amount(Amount amount) {
            this.amount = amount;
            return this;
        }

        public TransactionBuilder tenderReference(String tenderReference) {
            this.tenderReference = tenderReference;
            return this;
        }

        public TransactionBuilder pspReference(String pspReference) {
            this.pspReference = pspReference;
            return this;
        }

        public TransactionBuilder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        public TransactionBuilder state(State state) {
            this.state = state;
            return this;
        }

        public TransactionBuilder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public TransactionBuilder capturePending(boolean capturePending) {
            this.capturePending = capturePending;
            return this;
        }

        /**
         * These getters let the Transaction constructor read the collected values.
         */
        public Amount getAmount() {
            return amount;
        }

        public String getTenderReference() {
            return tenderReference;
        }

        public String getPspReference() {
            return pspReference;
        }

        public String getMerchantReference() {
            return merchantReference;
        }

        public State getState() {
            return state;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public boolean isCapturePending() {
            return capturePending;
        }
    }

}
