/*
 * Adds a bank account, set and read through plain accessors, to the payment request fields
 * inherited from AbstractPaymentRequest.
 */
package com.adyen.services.payment;

/**
 * Payment request paid from a bank account.
 *
 */
public class DirectDebitRequest extends AbstractPaymentRequest {

    private BankAccount bankAccount;

    public DirectDebitRequest() {
        super();
    }
    public BankAccount getBankAccount() {
        return bankAccount;
    }
    public void setBankAccount(BankAccount bank) {
        this.bankAccount = bank;
    }

}
