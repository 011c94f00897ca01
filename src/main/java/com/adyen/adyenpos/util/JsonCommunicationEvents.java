package com.adyen.adyenpos.util;

/**
 * Codes of the JSON exchange with the terminal (Bluetooth only).
 * <p/>
 * START_TRANSACTION is the function the tender is started with (posreg/starttx), in the form of the
 * other literal functions (getevent, canceltx, updateamount). CANCEL_TRANSACTION is both that
 * cancel function and the local broadcast action that asks a running transaction to cancel. OK and
 * FAILED are the values of "status" in the starttx reply. DEBUG_EVENT is a value of "eventType";
 * every other code is a value of "eventCode" in a getevent reply, EMPTY meaning nothing happened.
 */
public enum JsonCommunicationEvents {
    // functions and reply status
    START_TRANSACTION("starttx"),
    CANCEL_TRANSACTION("canceltx"),
    OK("OK"),
    FAILED("FAILED"),

    // getevent codes
    EMPTY("EMPTY"),
    DEBUG_EVENT("DEBUG"),
    UI_EVENT("UI_EVENT"),
    CARD_PRESENT_EVENT("CARD_PRESENT_EVENT"),
    RESTART("RESTART"),
    FALLBACK_TO_SWIPE("FALLBACK_TO_SWIPE"),
    CARD_SWIPED("CARD_SWIPED"),
    BEEP_OK("BEEP_OK"),
    BEEP_ALERT("BEEP_ALERT"),
    CONTACTLES_CARD_UNSUPPORTED("CONTACTLES_CARD_UNSUPPORTED"),
    APP_SELECTED("APP_SELECTED"),
    WAIT_FOR_PIN("WAIT_FOR_PIN"),
    ADDITIONAL_DATA("ADDITIONAL_DATA"),
    ADJUST_AMOUNT("ADJUST_AMOUNT"),
    ASK_GRATUITY("ASK_GRATUITY"),
    AMOUNTS("AMOUNTS"),
    DCC_ACCEPTED("DCC_ACCEPTED"),
    DCC_REJECTED("DCC_REJECTED"),
    PIN_DIGIT_ENTERED("PIN_DIGIT_ENTERED"),
    PIN_DIGIT_DELETED("PIN_DIGIT_DELETED"),
    PIN_VERIFIED("PIN_VERIFIED"),
    MERCHANT_RECEIPT_EVENT("MERCHANT_RECEIPT_EVENT"),
    RECEIPTS_EVENT("RECEIPTS_EVENT"),
    CHECK_SIGNATURE_EVENT("CHECK_SIGNATURE_EVENT"),
    CANCELLED("CANCELLED"),
    CONFIRM_END_STATE("CONFIRM_END_STATE"),
    TRANSACTION_SUMMARY("TRANSACTION_SUMMARY"),
    END_OF_TRANSACTION("END_OF_TRANSACTION");

    private final String eventCode;

    JsonCommunicationEvents(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventCode() {
        return eventCode;
    }
}
