package com.adyen.adyenpos.generic;

/**
 * Connection state of the default terminal, and the Bluetooth adapter states that decide it. It
 * travels as the Serializable extra "terminalConnectionStatus" of the local broadcast that
 * TerminalConnectionListener implementations receive.
 */
public enum TerminalConnectionStatus {
    CONNECTING,
    CONNECTED,
    CONNECTING_FAILED,
    DISCONNECTED,
    ON_BT,
    OFF_BT,
    ENABLING_BT,
    DISABLING_BT
}
