/*
 * Maps each constant to the exact SQL column name that getColumnName returns. CreateTableQueries,
 * AlterTableQueries and CleanTableQueries spell these names out as literal text and do not read
 * them from this enum. Renaming a value here therefore needs the same change in those statements,
 * or a DAO will name a column the table lacks.
 */
package com.adyen.adyenpos.DAO.util;

/**
 * Column names shared by the DAOs, the CREATE and ALTER queries. A name used by several tables
 * (pid, terminal_id, tender_reference, created, ...) means the same thing in each of them.
 */
public enum ColumnNames {
    // common
    KEY_PID("pid"),
    /**
     * Every table except refund defaults this to the current UTC time as yyyy-MM-ddTHH:mm:ssZ
     * text.
     */
    KEY_CREATED("created"),
    KEY_TERMINAL_ID("terminal_id"),
    /**
     * Unique key of device_versions, but a plain repeatable column in log.
     */
    KEY_UNIQUE_TERMINAL_ID("unique_terminal_id"),
    /**
     * Joins receipt and refund rows to their payment; CleanTableQueries deletes receipts whose
     * value is NULL or matches no payment.
     */
    KEY_TENDER_REFERENCE("tender_reference"),
    KEY_PSP_REFERENCE("psp_reference"),

    // batch and batch transactions
    KEY_BATCH_ID("batch_id"),
    /**
     * Together with terminal_id and batch_id, forms the UNIQUE key of batch_transaction.
     */
    KEY_TRANSACTION_ID("transaction_id"),
    KEY_TRANSACTION_DATA("transaction_data"),
    KEY_SYNC_TO_PROCESSOR_DATA("sync_to_processor_data"),
    /**
     * Added to batch and batch_transaction in schema version 4, so rows stored before that upgrade
     * hold NULL here.
     */
    KEY_LAST_ATTEMPT("last_attempt"),

    // terminal updates, configuration and versions
    KEY_SYNC_TO_TERMINAL_DATA("sync_to_terminal_data"),
    /**
     * In device_config, part of the UNIQUE key with version and install_order.
     */
    KEY_BRAND_MODEL("brand_model"),
    KEY_VERSION("version"),
    KEY_INSTALL_ORDER("install_order"),
    KEY_LENGTH("length"),
    KEY_TOTAL_UPDATE_SEGMENT("total_update_segment"),
    KEY_UPDATE_SEGMENT("update_segment"),
    KEY_UPDATE_TOTAL_LENGTH("update_total_length"),
    KEY_PSP("psp"),
    KEY_INTEGRATOR("integrator"),
    KEY_MAJOR_VERSION("major_version"),
    KEY_MINOR_VERSION("minor_version"),
    KEY_PATCH_LEVEL("patch_level"),

    // payment
    KEY_TID("tid"),
    KEY_TRANSACTION_TYPE("transaction_type"),
    KEY_MERCHANT_REFERENCE("merchant_reference"),
    KEY_SHOPPER_REFERENCE("shopper_reference"),
    KEY_REQUEST_REFERENCE("request_reference"),
    KEY_CURRENCY("currency"),
    KEY_AMOUNT("amount"),
    KEY_AUTHORISED_CURRENCY("authorised_currency"),
    KEY_AUTHORISED_AMOUNT("authorised_amount"),
    KEY_GRATUITY_CURRENCY("gratuity_currency"),
    KEY_GRATUITY_AMOUNT("gratuity_amount"),
    KEY_ADJUSTED_CURRENCY("adjusted_currency"),
    KEY_ADJUSTED_AMOUNT("adjusted_amount"),
    KEY_CARD_NUMBER("card_number"),
    KEY_CARD_HOLDER_NAME("card_holder_name"),
    KEY_CARD_EXPIRY_MONTH("card_expiry_month"),
    KEY_CARD_EXPIRY_YEAR("card_expiry_year"),
    KEY_CARD_SCHEME("card_scheme"),
    /**
     * Added in version 5 together with tid and processing_state, so older payments hold NULL in
     * all three.
     */
    KEY_CARD_TYPE("card_type"),
    KEY_PSP_STATUS("psp_status"),
    KEY_PSP_AUTH_CODE("psp_auth_code"),
    KEY_LONGITUDE("longitude"),
    KEY_LATITUDE("latitude"),
    /**
     * Stored as BLOB, like the two swipe tracks and signature.
     */
    KEY_SWIPE_KSN("swipe_ksn"),
    KEY_SWIPE_TRACK_1("swipe_track_1"),
    KEY_SWIPE_TRACK_2("swipe_track_2"),
    KEY_STATE("state"),
    KEY_PROCESSING_STATE("processing_state"),
    KEY_TAX_PERCENTAGE("tax_percentage"),
    KEY_ERRORS("errors"),
    KEY_SIGNATURE("signature"),
    KEY_DATE_STARTED("date_started"),
    KEY_DATE_SUBMITTED("date_submitted"),

    // known devices
    KEY_DEVICEID("deviceid"),
    KEY_DEVICENAME("devicename"),
    KEY_DEVICETYPE("devicetype"),
    KEY_DEVICEAPIVERSION("deviceapiversion"),
    KEY_DEVICETYPEEXTRA("devicetypeextra"),
    /**
     * Added in version 5; the version 6 upgrade sets rows still NULL here to 'registered'.
     */
    KEY_DEVICESTATUS("devicestatus"),
    /**
     * Added in version 8; older rows hold NULL.
     */
    KEY_DEVICEOSVERSION("deviceosversion"),

    // receipt lines
    KEY_RECEIPT_NUMBER("receipt_number"),
    KEY_RECEIPT_TYPE("receipt_type"),
    KEY_RECEIPT_LINE_GROUP("receipt_line_group"),
    KEY_RECEIPT_LINE_NAME("receipt_line_name"),
    KEY_RECEIPT_LINE_VALUE("receipt_line_value"),
    KEY_RECEIPT_LINE_MUST_PRINT("receipt_line_must_print"),
    KEY_RECEIPT_LINE_ABBREV("receipt_line_abbrev"),
    KEY_RECEIPT_LINE_FORMAT("receipt_line_format"),
    KEY_RECEIPT_LINE_POSITION("receipt_line_position"),
    /**
     * Added in version 11; older receipt rows hold NULL.
     */
    KEY_RECEIPT_LINE_KEY("receipt_line_key"),

    // refund
    KEY_REFUND_REFERENCE("refund_reference"),
    KEY_MODIFICATION_CURRENCY("modification_currency"),
    KEY_MODIFICATION_AMOUNT("modification_amount"),
    /**
     * Defaults to local time as yyyy-MM-dd HH:mm:ss, unlike the UTC created columns.
     */
    KEY_REFUND_DATE("refund_date"),
    /**
     * Added in version 9; older refunds hold NULL.
     */
    KEY_REFUND_STATUS("refund_status"),

    // log
    KEY_LOG_TYPE("log_type"),
    KEY_LOG_TAG("log_tag"),
    KEY_LOG_EVENT_TYPE("log_event_type"),
    /**
     * Declared INTEGER, while the created column of the same log row is TEXT.
     */
    KEY_LOG_TIMESTAMP("log_timestamp"),
    KEY_LOG_COMPONENT("log_component"),
    KEY_LOG_COMPONENT_DETAIL("log_component_detail"),
    KEY_LOG_KEY1("log_key1"),
    KEY_LOG_KEY2("log_key2"),
    KEY_LOG_KEY3("log_key3"),
    KEY_LOG_DATA("log_data"),

    // staff management
    KEY_STAFF_MANAGEMENT_PIN("staff_pin"),
    /**
     * Together with staff_pin, forms the UNIQUE pair of staff_management.
     */
    KEY_STAFF_MANAGEMENT_NAME("staff_name"),
    KEY_STAFF_MANAGEMENT_PICTURE("staff_picture"),
    KEY_STAFF_MANAGEMENT_MKE("staff_mke"),
    KEY_STAFF_MANAGEMENT_REFUND("staff_refund"),
    KEY_STAFF_MANAGEMENT_ADMIN("staff_admin");

    private final String columnName;

    ColumnNames(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
