/*
 * Callback interface for the OAD process. It reports bin file errors, file info as a JSONObject,
 * failures with a message, success, progress with current and total index, and status text.
 */
package com.evvemex.ble.ais;

import org.json.JSONObject;

public interface OADClientCallback {
    void oadBinFileError(final AisWrapper ais);
    void oadBinFileInfo(final JSONObject info);
    void oadError(final AisWrapper ais, final String message);
    void oadSuccess(final AisWrapper ais);
    void oadProgressUpdate(final AisWrapper ais, final float perc, final int currIndex, final int totalIndex);
    void oadStatusUpdate(final AisWrapper ais, final String status);
}
