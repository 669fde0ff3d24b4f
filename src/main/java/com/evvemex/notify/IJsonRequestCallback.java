/*
 * Request callback receiving a JSONObject on success, a code on failure.
 */
package com.evvemex.notify;

import org.json.JSONObject;

public interface IJsonRequestCallback extends IRequestCallback {
    void onSuccess(JSONObject result);
    void onFail(int resultCode,String message);
}
