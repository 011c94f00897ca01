/*
 * Converts a String-to-String map to an org.json JSONObject by serialising it to JSON text with
 * Gson and parsing that text back.
 */
package com.adyen.adyenpos.util;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple utility for converting String-String maps to a JSONObject
 *
 */
public class JsonUtil {

    private Gson gson;

    private static final String TAG = JsonUtil.class.getSimpleName();

    public JsonUtil() {
        gson = new Gson();
    }

    public JSONObject mapStringStringToJsonObject(Map<String, String> additionalData) throws JSONException {

        return new JSONObject(gson.toJson(additionalData));
    }

}
