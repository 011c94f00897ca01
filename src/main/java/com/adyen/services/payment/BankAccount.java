package com.adyen.services.payment;

/**
 * A bank account, e.g. the one a direct debit draws on.
 */
public class BankAccount {
}
