package com.adyen.adyenpos.DAO.util;

/**
 * Housekeeping run by DbAdapter.dbMaintanance each time the adapter is built.
 * DATABASE_MAINTAIN_TABLE_PAYMENT goes through String.format with the number of payments to keep,
 * so it holds exactly one %d and no other % sign. Receipts and refunds are kept as long as a kept
 * payment has their tender reference (or, for a refund, the payment's PSP reference).
 */
public enum CleanTableQueries {
    /**
     * Keeps the newest payments (highest pid) up to the given number.
     */
    DATABASE_MAINTAIN_TABLE_PAYMENT("DELETE FROM payment WHERE pid NOT IN "
            + "(SELECT pid FROM payment ORDER BY pid DESC LIMIT %d)"),

    DATABASE_MAINTAIN_TABLE_RECEIPT("DELETE FROM receipt WHERE tender_reference IS NULL "
            + "OR tender_reference NOT IN "
            + "(SELECT tender_reference FROM payment WHERE tender_reference IS NOT NULL)"),

    DATABASE_MAINTAIN_TABLE_REFUND("DELETE FROM refund WHERE "
            + "(tender_reference IS NULL OR tender_reference NOT IN "
            + "(SELECT tender_reference FROM payment WHERE tender_reference IS NOT NULL)) "
            + "AND (psp_reference IS NULL OR psp_reference NOT IN "
            + "(SELECT psp_reference FROM payment WHERE psp_reference IS NOT NULL))");

    private final String queryString;

    CleanTableQueries(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
