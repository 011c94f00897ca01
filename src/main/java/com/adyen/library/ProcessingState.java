package com.adyen.library;

/**
 * Local processing state of a stored payment; the name is what is stored in the database.
 * InProgress while the tender runs, Processed once it reached a final state, Reversed after a
 * technical reversal.
 */
public enum ProcessingState {
    InProgress, Processed, Reversed
}
