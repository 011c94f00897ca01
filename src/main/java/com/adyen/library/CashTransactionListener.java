package com.adyen.library;

import com.adyen.adyenpos.generic.StateMessageResult;

/**
 * Callback for a cash payment sent to the backend: onSuccess with the approved result, or onError
 * with the backend's error text.
 */
public interface CashTransactionListener {

    void onSuccess(StateMessageResult stateMessageResult);

    void onError(String errorMessage);
}
