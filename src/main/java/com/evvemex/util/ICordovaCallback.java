/*
 * Callback that a native call uses to report its outcome; each side takes either a JSON object or
 * a text.
 */
package com.evvemex.util;

import org.json.JSONObject;

/**
 * Hands a native result back to the page: success or error, with a JSON object or a text.
 */
public interface ICordovaCallback {
    void success(JSONObject message);
    void success(String message);
    void error(JSONObject message);
    void error(String message);
}
