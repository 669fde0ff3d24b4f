/*
 * Adds success overloads for int and JSONArray, plus an int error.
 */
package com.evvemex.util;

import org.json.JSONArray;

public interface ICordovaCallback2 extends ICordovaCallback {
    void success(int message);
    void success(JSONArray message);
    void error(int message);
}
