package com.adyen.adyenpos.util;

import com.adyen.adyenpos.generic.StateMessageResult;

import org.json.JSONObject;

/**
 * Handler for one terminal event of the JSON exchange. It receives the whole getevent reply
 * (eventCode, tenderRef, payload) and returns the state the transaction is in afterwards.
 */
public interface JsonCommunicationCommands {

    StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception;
}
