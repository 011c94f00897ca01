package com.adyen.adyenpos.DAO.util;

/**
 * Drops run by DbHelper.onUpgrade before a table is created again with its current statement.
 */
public enum DropTableQueries {
    DATABASE_DROP_TABLE_RECEIPT("DROP TABLE IF EXISTS receipt"),
    DATABASE_DROP_TABLE_DEVICE_CONFIG("DROP TABLE IF EXISTS device_config");

    private final String queryString;

    DropTableQueries(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
