package com.adyen.adyenpos.DAO.util;

/**
 * Steps that bring a table of an older schema version to the current one, one statement each, run
 * by DbHelper.onUpgrade in the case of the version that introduced them. Each column added here is
 * also in the table's CreateTableQueries statement.
 */
public enum AlterTableQueries {
    // version 4: last attempt of a batch sync
    DATABASE_ALTER_TABLE_BATCH("ALTER TABLE batch ADD COLUMN last_attempt TEXT"),
    DATABASE_ALTER_TABLE_TRANSACTION("ALTER TABLE batch_transaction ADD COLUMN last_attempt TEXT"),

    // version 5
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEAPIVERSION("ALTER TABLE knowndevices ADD COLUMN deviceapiversion TEXT"),
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICETYPEEXTRA("ALTER TABLE knowndevices ADD COLUMN devicetypeextra TEXT"),
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICESTATUS("ALTER TABLE knowndevices ADD COLUMN devicestatus TEXT"),
    /**
     * One payment per tender reference, so that storePayment's replace updates a payment instead
     * of adding a row. Tables created since then have it as a UNIQUE constraint.
     */
    DATABASE_ALTER_TABLE_PAYMENT_CREATE_INDEX("CREATE UNIQUE INDEX IF NOT EXISTS payment_tender_reference ON payment (tender_reference)"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_KEY_TID("ALTER TABLE payment ADD COLUMN tid TEXT"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_CARD_TYPE("ALTER TABLE payment ADD COLUMN card_type TEXT"),
    DATABASE_ALTER_TABLE_PAYMENT_ADD_PROCESSING_STATE("ALTER TABLE payment ADD COLUMN processing_state TEXT"),

    /**
     * Version 6: devices stored before the status column existed were stored only once registered
     * (KnownDevicesDAO.STATUS_REGISTERED), so they get that status instead of none.
     */
    DATABASE_ALTER_TABLE_KNOWNDEVICES_UPDATE_DEVICESTATUS("UPDATE knowndevices SET devicestatus = 'registered' WHERE devicestatus IS NULL"),

    // version 8
    DATABASE_ALTER_TABLE_KNOWNDEVICES_ADD_DEVICEOSVERSION("ALTER TABLE knowndevices ADD COLUMN deviceosversion TEXT"),

    // version 9
    DATABASE_ALTER_TABLE_REFUND_ADD_REFUND_STATUS("ALTER TABLE refund ADD COLUMN refund_status TEXT"),

    // version 11
    DATABASE_ALTER_TABLE_RECEIPT_ADD_RECEIPT_LINE_KEY("ALTER TABLE receipt ADD COLUMN receipt_line_key TEXT");

    private final String queryString;

    AlterTableQueries(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
