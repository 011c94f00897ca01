package com.adyen.services.payment;

import com.adyen.util.Text;

/**
 * Holds the stored-contract request as one comma-separated string rather than a list.
 */
public class Recurring {
    /**
     * Defines the type of contract you want to store, as a comma separated list of contract names
     */
    private String contract;
    /**
     * Name used to distinguish stored details.
     */
    private String recurringDetailName;


    /**
     * @see #contract
     */
    public String getContract() {
        return contract;
    }

    /**
     * @see #contract
     */
    public void setContract(String contract) {
        this.contract = contract;
    }


    /**
     * Splits contract on commas and checks for an exact match of the enum name. For example
     * "ONECLICK,RECURRING" contains RECURRING, but "oneclick" does not match ONECLICK.
     */
    public boolean containsContract(ContractNames contractName) {
        return Text.stringToList(contract, ",").contains(contractName.toString());
    }

    /**
     * @see #recurringDetailName
     */
    public String getRecurringDetailName() {
        return recurringDetailName;
    }

    /**
     * @see #recurringDetailName
     */
    public void setRecurringDetailName(String storeName) {
        this.recurringDetailName = storeName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[contract=" + contract + ",recurringDetailName=" + recurringDetailName + "]";
    }

    /**
     * containsContract matches these names literally, so renaming a constant changes which stored
     * strings match.
     */
    public enum ContractNames {
        DEFAULT, ONECLICK, RECURRING, PAYOUT
    }
}
