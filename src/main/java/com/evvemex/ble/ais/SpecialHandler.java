package com.evvemex.ble.ais;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.evvemex.ble.BaseProtocol;
import com.evvemex.frame.IPluginSpecial;
import com.evvemex.frame.InjectActivity;
import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Ble plugin's work: each action, behind the "ble" permissions, on one AisWrapper that
 * reports to the activity.
 */
public class SpecialHandler implements IPluginSpecial {
    //请求打开蓝牙
    public static final int REQUEST_ENABLE_BT = 1001;

    private static SpecialHandler _instance;

    private final InjectActivity _activity;
    private final AisWrapper _wrapper;
    //打开蓝牙的请求尚未应答
    private boolean _enableRequested = false;

    private SpecialHandler(Context context, InjectActivity activity) {
        _activity = activity;
        _wrapper = new AisWrapper(context, activity);
    }

    /**
     * The handler of this activity: a newer activity gets a new one, since its wrapper reports to
     * the activity it was made for.
     */
    public static synchronized SpecialHandler getInstance(Context context, InjectActivity activity) {
        if (_instance == null || _instance._activity != activity) {
            _instance = new SpecialHandler(context, activity);
        }
        return _instance;
    }

    public static synchronized SpecialHandler getInstance() {
        if (_instance == null) throw new IllegalStateException("no handler");
        return _instance;
    }

    @Override
    public boolean execute(final CordovaPlugin plugin, String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Runnable work;
        if (action.equals("state")) {
            work = () -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _wrapper.isEnabled()));
        } else if (action.equals("enable")) {
            work = () -> {
                _enableRequested = true;
                plugin.cordova.startActivityForResult(plugin, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                callbackContext.success();
            };
        } else if (action.equals("scan")) {
            final String scanId = args.getString(0);
            final int durationMs = args.optInt(1, 0);
            work = () -> answer(callbackContext, _wrapper.startScan(scanId, durationMs), "bluetooth is off");
        } else if (action.equals("stopScan")) {
            work = () -> {
                _wrapper.stopScan();
                callbackContext.success();
            };
        } else if (action.equals("devices")) {
            work = () -> {
                try {
                    callbackContext.success(_wrapper.getDevices());
                } catch (JSONException ex) {
                    callbackContext.error(ex.getMessage());
                }
            };
        } else if (action.equals("connect")) {
            final String address = args.getString(0);
            final String sessionName = args.optString(1, address);
            work = () -> answer(callbackContext, _wrapper.connect(address, sessionName), "cannot connect " + address);
        } else if (action.equals("disconnect")) {
            work = () -> {
                _wrapper.disconnect();
                callbackContext.success();
            };
        } else if (action.equals("write") || action.equals("read")) {
            final String protocolType = args.getString(0);
            final String json = action.equals("write") ? args.getString(1) : null;
            work = () -> {
                BaseProtocol protocol = _wrapper.getProtocol(protocolType);
                if (protocol == null) {
                    callbackContext.error("no characteristic " + protocolType);
                } else if (json != null && !protocol.fromJson(json)) {
                    callbackContext.error("invalid json for " + protocolType);
                } else if (json != null) {
                    protocol.send(_wrapper, protocol.format(), protocolAnswer(callbackContext, protocol));
                } else {
                    protocol.read(_wrapper, protocolAnswer(callbackContext, protocol));
                }
            };
        } else if (action.equals("oad")) {
            final String binFilePath = args.getString(0);
            work = () -> answer(callbackContext, _wrapper.startOAD(binFilePath, _activity), "OAD is running");
        } else {
            return false;
        }
        new PermissionHelper(_activity, PermissionSetting._global.get("ble"))
                .setPermissionHandler(new PermissionHandler() {
                    @Override
                    public void onPermissionGranted(String func) {
                        work.run();
                    }

                    @Override
                    public void onPermissionDenied(String func, ArrayList<String> denyPermissions) {
                        callbackContext.error("grant denied");
                    }
                })
                .check("default");
        return true;
    }

    private static void answer(CallbackContext callbackContext, boolean ok, String error) {
        if (ok) {
            callbackContext.success();
        } else {
            callbackContext.error(error);
        }
    }

    //事务完成后以协议的 JSON 应答
    private static ICordovaCallback protocolAnswer(final CallbackContext callbackContext, final BaseProtocol protocol) {
        return new ICordovaCallback() {
            @Override
            public void success(JSONObject message) {
                success("");
            }

            @Override
            public void success(String message) {
                try {
                    callbackContext.success(new JSONObject(protocol.toJson()));
                } catch (JSONException ex) {
                    callbackContext.error(ex.getMessage());
                }
            }

            @Override
            public void error(JSONObject message) {
                callbackContext.error(message);
            }

            @Override
            public void error(String message) {
                callbackContext.error(message);
            }
        };
    }

    /**
     * Both the plugin and InjectActivity pass an activity result on, so an enable request is
     * answered once.
     */
    @Override
    public void onActivityResult(CordovaPlugin plugin, int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ENABLE_BT && _enableRequested) {
            _enableRequested = false;
            _activity.onBleState(resultCode == Activity.RESULT_OK);
        }
    }

    @Override
    public void onDestroy() {
        _wrapper.close();
        synchronized (SpecialHandler.class) {
            if (_instance == this) _instance = null;
        }
    }

    @Override
    public Object getWrapper() {
        return _wrapper;
    }
}
