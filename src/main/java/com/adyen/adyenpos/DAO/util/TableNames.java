package com.adyen.adyenpos.DAO.util;

/**
 * Names of the tables of the local database. Callers put them into SQL text unquoted (for example
 * "DELETE FROM " + name), so none of them may be an SQLite keyword such as "transaction".
 */
public enum TableNames {
    KEY_DATABASE_TABLE_BATCH("batch"),
    KEY_DATABASE_TABLE_TRANSACTION("batch_transaction"),
    KEY_DATABASE_TABLE_DEVICE_UPDATE("device_update"),
    KEY_DATABASE_TABLE_DEVICE_CONFIG("device_config"),
    KEY_DATABASE_TABLE_DEVICE_VERSIONS("device_versions"),
    KEY_DATABASE_TABLE_PAYMENT("payment"),
    KEY_DATABASE_TABLE_KNOWNDEVICES("knowndevices"),
    KEY_DATABASE_TABLE_RECEIPT("receipt"),
    KEY_DATABASE_TABLE_REFUND("refund"),
    KEY_DATABASE_TABLE_LOG("log"),
    KEY_DATABASE_TABLE_STAFF_MANAGEMENT("staff_management");

    private final String tableName;

    TableNames(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
