package com.evvemex.frame;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The work of a plugin kept outside it: InjectPlugin hands its calls here, and InjectActivity its
 * activity results and its end.
 */
public interface IPluginSpecial {
    boolean execute(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    void onActivityResult(CordovaPlugin plugin, int requestCode, int resultCode, Intent intent);

    void onDestroy();

    Object getWrapper();
}
