package com.adyen.adyenpos.DAO.util;

/**
 * CREATE TABLE statements of the current schema (DbHelper.DATABASE_VERSION). DbHelper.onCreate
 * runs all of them; onUpgrade runs some of them for tables an older version did not have yet, so
 * each one already holds the columns that AlterTableQueries adds to older tables.
 * <p/>
 * created columns default to the current UTC time as yyyy-MM-ddTHH:mm:ssZ, the pattern the DAOs
 * parse first. The UNIQUE keys are what the DAOs' replaceOrThrow calls replace on: one batch per
 * terminal and batch id, one update per terminal, one payment per tender reference, and so on.
 */
public enum CreateTableQueries {
    DATABASE_CREATE_TABLE_BATCH("CREATE TABLE batch ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "terminal_id TEXT, "
            + "batch_id TEXT, "
            + "sync_to_processor_data TEXT, "
            + "last_attempt TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), "
            + "UNIQUE (terminal_id, batch_id))"),

    DATABASE_CREATE_TABLE_TRANSACTION("CREATE TABLE batch_transaction ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "terminal_id TEXT, "
            + "batch_id TEXT, "
            + "transaction_id TEXT, "
            + "transaction_data TEXT, "
            + "last_attempt TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), "
            + "UNIQUE (terminal_id, batch_id, transaction_id))"),

    DATABASE_CREATE_TABLE_DEVICE_UPDATE("CREATE TABLE device_update ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "terminal_id TEXT UNIQUE, "
            + "sync_to_terminal_data TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')))"),

    DATABASE_CREATE_TABLE_DEVICE_CONFIG("CREATE TABLE device_config ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "brand_model TEXT, "
            + "version TEXT, "
            + "sync_to_terminal_data TEXT, "
            + "install_order INTEGER, "
            + "length INTEGER, "
            + "total_update_segment INTEGER, "
            + "update_segment INTEGER, "
            + "update_total_length INTEGER, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), "
            + "UNIQUE (brand_model, version, install_order))"),

    DATABASE_CREATE_TABLE_DEVICE_VERSIONS("CREATE TABLE device_versions ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "unique_terminal_id TEXT UNIQUE, "
            + "brand_model TEXT, "
            + "psp TEXT, "
            + "integrator TEXT, "
            + "major_version INTEGER, "
            + "minor_version INTEGER, "
            + "patch_level INTEGER, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')))"),

    /**
     * The UNIQUE tender reference is the same key that AlterTableQueries
     * DATABASE_ALTER_TABLE_PAYMENT_CREATE_INDEX puts on older payment tables.
     */
    DATABASE_CREATE_TABLE_PAYMENT("CREATE TABLE payment ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "terminal_id TEXT, "
            + "tid TEXT, "
            + "transaction_type TEXT, "
            + "merchant_reference TEXT, "
            + "shopper_reference TEXT, "
            + "tender_reference TEXT, "
            + "request_reference TEXT, "
            + "psp_reference TEXT, "
            + "currency TEXT, "
            + "amount INTEGER, "
            + "authorised_currency TEXT, "
            + "authorised_amount INTEGER, "
            + "gratuity_currency TEXT, "
            + "gratuity_amount INTEGER, "
            + "adjusted_currency TEXT, "
            + "adjusted_amount INTEGER, "
            + "card_number TEXT, "
            + "card_holder_name TEXT, "
            + "card_expiry_month TEXT, "
            + "card_expiry_year TEXT, "
            + "card_scheme TEXT, "
            + "card_type TEXT, "
            + "psp_status TEXT, "
            + "psp_auth_code TEXT, "
            + "longitude INTEGER, "
            + "latitude INTEGER, "
            + "swipe_ksn BLOB, "
            + "swipe_track_1 BLOB, "
            + "swipe_track_2 BLOB, "
            + "state TEXT, "
            + "processing_state TEXT, "
            + "tax_percentage INTEGER, "
            + "errors TEXT, "
            + "signature BLOB, "
            + "date_started TEXT, "
            + "date_submitted TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')), "
            + "UNIQUE (tender_reference))"),

    DATABASE_CREATE_TABLE_KNOWNDEVICES("CREATE TABLE knowndevices ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "deviceid TEXT UNIQUE, "
            + "devicename TEXT, "
            + "devicetype TEXT, "
            + "deviceapiversion TEXT, "
            + "devicetypeextra TEXT, "
            + "devicestatus TEXT, "
            + "deviceosversion TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')))"),

    /**
     * One row per receipt line. must_print holds 1 or 0.
     */
    DATABASE_CREATE_TABLE_RECEIPT("CREATE TABLE receipt ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "tender_reference TEXT, "
            + "receipt_number INTEGER, "
            + "receipt_type TEXT, "
            + "receipt_line_group TEXT, "
            + "receipt_line_name TEXT, "
            + "receipt_line_value TEXT, "
            + "receipt_line_must_print INTEGER, "
            + "receipt_line_abbrev TEXT, "
            + "receipt_line_format TEXT, "
            + "receipt_line_position INTEGER, "
            + "receipt_line_key TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')))"),

    /**
     * A refund is replaced by its pid. RefundDAO reads refund_date as local yyyy-MM-dd HH:mm:ss
     * first, so it defaults to the local time in that form.
     */
    DATABASE_CREATE_TABLE_REFUND("CREATE TABLE refund ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "tender_reference TEXT, "
            + "psp_reference TEXT, "
            + "refund_reference TEXT, "
            + "modification_currency TEXT, "
            + "modification_amount INTEGER, "
            + "refund_date TEXT DEFAULT (datetime('now', 'localtime')), "
            + "refund_status TEXT)"),

    DATABASE_CREATE_TABLE_LOG("CREATE TABLE log ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "unique_terminal_id TEXT, "
            + "tender_reference TEXT, "
            + "log_type TEXT, "
            + "log_tag TEXT, "
            + "log_event_type TEXT, "
            + "log_timestamp INTEGER, "
            + "log_component TEXT, "
            + "log_component_detail TEXT, "
            + "log_key1 TEXT, "
            + "log_key2 TEXT, "
            + "log_key3 TEXT, "
            + "log_data TEXT, "
            + "created TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ', 'now')))"),

    /**
     * A PIN and name pair may be stored once; a second insert raises the constraint error that
     * addStaffMember passes on. The PIN and flag columns are INTEGER, so the DAO's text arguments
     * compare as numbers.
     */
    DATABASE_CREATE_TABLE_STAFF_MANAGEMENT("CREATE TABLE staff_management ("
            + "pid INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "staff_pin INTEGER, "
            + "staff_name TEXT, "
            + "staff_picture BLOB, "
            + "staff_mke INTEGER, "
            + "staff_refund INTEGER, "
            + "staff_admin INTEGER, "
            + "UNIQUE (staff_pin, staff_name))");

    private final String queryString;

    CreateTableQueries(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
