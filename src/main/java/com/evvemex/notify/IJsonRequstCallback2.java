package com.evvemex.notify;

import org.json.JSONObject;

/**
 * JSON success and failure methods alone, without start or completion hooks.
 */
public interface IJsonRequstCallback2 {
    void onSuccess(JSONObject result);
    void onFail(int resultCode,String message);
}
