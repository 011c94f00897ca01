package com.adyen.adyenpos.DAO.util;

/**
 * Kind of access a caller asks DbAdapter.database for. Only READ gets the readable database; the
 * two names must differ, because DbAdapter compares the name it is given with READ's.
 */
public enum DatabaseOperationsEnum {
    READ("read"),
    WRITE("write");

    private final String operationName;

    DatabaseOperationsEnum(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }
}
