package com.ralrario.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by types that can render themselves as a JSONObject.
 */
public interface JSONBuilder {

    /**
     * builds the payload as JSON
     * @throws JSONException if building of JSON fails
     */
    JSONObject build() throws JSONException;
}
