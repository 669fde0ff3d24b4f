/*
 * Runs one Wi-Fi provisioning attempt. start() arms a 60-second timeout and has UDPManager listen
 * for device announcements. It also scans over BLE for bleName, connects to a found device through
 * BleConnector and sends it ssid and pass. A UDP announcement, a BLE success, a failure or the
 * timeout each call stop(), which clears isRunning and shuts down the scanner, the connector, the
 * UDP listener and the pending timeout before the result goes to the caller's Callback.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class XmConfiger {
    private static XmConfiger INSTANCE = null;
    private Callback callback;
    private Boolean isRunning = false;
    /**
     * The no-argument Handler takes the Looper of the thread that first calls getInstance(), and
     * it throws if that thread has none. The timeout and the BLE success run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Calls stop() first so all work is torn down before reporting. It reports a
     * BLUETOOTH_CONNECT_TIMEOUT whichever stage stalled.
     */
    private Runnable timeout = () -> {
        stop();
        if (callback != null) {
            callback.onFailed(FailedState.BLUETOOTH_CONNECT_TIMEOUT);
        }
    };

    public static XmConfiger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XmConfiger();
        }
        return INSTANCE;
    }

    /**
     * A call made while an attempt is running is silently ignored. The callback field exists only
     * for the timeout, and the listeners below capture callBack directly.
     */
    public synchronized void start(Context ctx, String ssid, String pass, String bleName, Callback callBack) {
        if (isRunning) {
            return;
        }
        isRunning = true;
        callback = callBack;
        // Measured from start() for the whole attempt, covering UDP, scan, connect and config
        // together.
        handler.postDelayed(timeout, 60000);
        // A UDP announcement ends the attempt with success. onFailed here arrives when a previous
        // UDP session is still running.
        UDPManager.getInstance().start(ctx, new UDPManager.Callback() {
            @Override
            public void onSuccess(String mid, String mac, String ip) {
                stop();
                callBack.onSuccess(mid, mac, ip);
            }

            @Override
            public void onFailed(FailedState failedState) {
                stop();
                callBack.onFailed(failedState);
            }
        });
        BleUtils.getInstance().startScan(ctx, bleName, new BleUtils.Callback() {
            @Override
            public void onFailed(FailedState failedState) {
                stop();
                callBack.onFailed(failedState);
            }

            @Override
            public void onDeviceFound(BluetoothDevice bluetoothDevice) {
                // The caller hears about the device before the connection attempt begins.
                callBack.onDeviceFound(bluetoothDevice);
                BleConnector.getInstance().Connect(ctx, bluetoothDevice, new BleConnector.Callback() {
                    @Override
                    public void onConnected(Integer state) {
                        // Only connectSuccess moves on to sending credentials with the fixed key
                        // string. Any other state ends the attempt as CONFIG_FAILED.
                        if (state == BleConnector.connectSuccess) {
                            BleConnector.getInstance().send(ssid, pass, "BLE_KEY_16_BYTES");
                        } else {
                            stop();
                            callBack.onFailed(FailedState.CONFIG_FAILED);
                        }
                    }

                    @Override
                    public void onConfig(Integer state) {
                        // A non-success state ends the attempt and maps each known connectFailed
                        // code to its FailedState. A state matching none of them produces no
                        // onFailed.
                        if (state != BleConnector.connectSuccess) {
                            stop();
                            if (state == BleConnector.connectFailed) {
                                callBack.onFailed(FailedState.CONFIG_FAILED);
                            }
                            if (state == BleConnector.connectFailed1) {
                                callBack.onFailed(FailedState.CONFIG_FAILED1);
                            }
                            if (state == BleConnector.connectFailed2) {
                                callBack.onFailed(FailedState.CONFIG_FAILED2);
                            }
                            if (state == BleConnector.connectFailed3) {
                                callBack.onFailed(FailedState.CONFIG_FAILED3);
                            }
                        }
                        callBack.onConfiged();
                    }

                    @Override
                    public void onSuccess(String mid, String mac, String ip) {
                        stop();
                        // Posted so that success reaches the caller on the handler's thread.
                        handler.post(() -> callBack.onSuccess(mid, mac, ip));
                    }
                });
            }
        });
    }

    /**
     * Repeat calls are harmless because the isRunning check skips the teardown.
     */
    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;
            BleUtils.getInstance().stop();
            BleConnector.getInstance().stopConnect();
            UDPManager.getInstance().stop();
            handler.removeCallbacks(timeout);
        }
    }
}
