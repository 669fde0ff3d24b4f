package com.evvemex.ble.ais;

import android.content.Context;
import android.content.Intent;

import com.evvemex.frame.IPluginSpecial;
import com.evvemex.frame.InjectActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

// SKELETON: to be written (issue 8)
public class SpecialHandler implements IPluginSpecial {
    private static SpecialHandler _instance;

    public static synchronized SpecialHandler getInstance(Context context, InjectActivity activity) {
        if (_instance == null) _instance = new SpecialHandler();
        return _instance;
    }

    public static synchronized SpecialHandler getInstance() {
        if (_instance == null) throw new IllegalStateException("no handler");
        return _instance;
    }

    @Override
    public boolean execute(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext) { return false; }

    @Override
    public void onActivityResult(CordovaPlugin plugin, int requestCode, int resultCode, Intent intent) { }

    @Override
    public void onDestroy() { }

    @Override
    public Object getWrapper() { return null; }
}
