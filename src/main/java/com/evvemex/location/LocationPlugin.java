/*
 * Cordova plugin that exposes three JavaScript actions: startTracking, stopTracking and
 * getCurrentLocation. Each action looks up the host Activity, treats it as an INotifyCallback and
 * forwards the call. The CallbackContext is wrapped, so the Activity answers through
 * ICordovaCallback. The wrapper posts every answer onto the UI thread, so the Activity may reply
 * from any thread.
 */
package com.evvemex.location;

import com.evvemex.util.ICordovaCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startTracking")) {
            // Argument positions: 0 and 1 are strings, 2 and 3 are ints, 4 is a boolean and 5 is
            // an int. A missing entry or one of the wrong type throws JSONException out of
            // execute.
            this.startTracking(callbackContext, args.getString(0), args.getString(1), args.getInt(2), args.getInt(3), args.getBoolean(4), args.getInt(5));
            return true;
        }
        if (action.equals("stopTracking")) {
            this.stopTracking(callbackContext, args.getString(0));
            return true;
        }
        if (action.equals("getCurrentLocation")) {
            this.getCurrentLocation(callbackContext);
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    private void startTracking(CallbackContext callbackContext, String userId, String orgid, int interval, int distanceFilter, boolean enableHighAccuracy, int backupInterval) {
        // The null check covers only a missing Activity; the cast requires the Activity to
        // implement INotifyCallback.
        INotifyCallback serviceInstance = (INotifyCallback) this.cordova.getActivity();
        if (serviceInstance != null) {
            // orgid, the second JavaScript argument, is passed as the subordinate parameter.
            serviceInstance.startTracking(new CordovaWrapper(callbackContext), orgid, interval, distanceFilter, enableHighAccuracy, backupInterval);
        } else {
            callbackContext.error("非法调用!");
        }
    }

    private void stopTracking(CallbackContext callbackContext, String userId) {
        INotifyCallback serviceInstance = (INotifyCallback) this.cordova.getActivity();
        if (serviceInstance != null) {
            // A fresh wrapper is made per call, so each answer goes to the JavaScript callback of
            // that call.
            serviceInstance.stopTracking(new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    private void getCurrentLocation(CallbackContext callbackContext) {
        INotifyCallback serviceInstance = (INotifyCallback) this.cordova.getActivity();

        if (serviceInstance != null) {
            serviceInstance.getCurrentLocation(new CordovaWrapper(callbackContext));
        } else {
            callbackContext.error("非法调用!");
        }
    }

    /**
     * Adapts a CallbackContext to ICordovaCallback. Every method captures its payload as final and
     * answers on the UI thread via runOnUiThread.
     */
    private class CordovaWrapper implements ICordovaCallback {
        private CallbackContext _context;
        public CordovaWrapper(CallbackContext context) {
            _context = context;
        }

        @Override
        public void success(final JSONObject jsonObject) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.success(jsonObject);
                }
            });
        }

        @Override
        public void success(final String message) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.success(message);
                }
            });
        }

        @Override
        public void error(final JSONObject jsonObject) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.error(jsonObject);
                }
            });
        }

        @Override
        public void error(final String message) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _context.error(message);
                }
            });
        }
    }
}
