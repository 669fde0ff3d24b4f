/*
 * Scans for one Bluetooth LE device whose advertised name matches a given name, ignoring case, and
 * reports the first match. startScan turns the adapter on if needed, and a background thread waits
 * until it is on before starting a legacy LE scan. A match stops the scan before it is reported.
 * stop can be called at any time; because the flag is checked under the instance lock, it also
 * cancels a scan still waiting to start.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BleUtils {
    private static BleUtils INSTANCE;
    private static final String TAG = "BleUtils";
    private Context ctx;
    private BluetoothAdapter adapter;
    private BluetoothAdapter.LeScanCallback cb = null;
    private Handler handler = new Handler();
    private String deviceName = "XM";
    private Callback callback;
    /**
     * Guarded by the instance lock and cleared by stop, so it both blocks a second startScan and
     * tells the waiting thread to give up.
     */
    private Boolean isScanning = false;

    public static BleUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BleUtils();
        }

        return INSTANCE;
    }

    /**
     * A call made while a scan is active is rejected with IS_RUNNING and leaves the current scan
     * and callback in place.
     */
    public synchronized void startScan(Context ctx, String deviceName, Callback callback) {
        if (isScanning) {
            callback.onFailed(FailedState.IS_RUNNING);
            return;
        }

        isScanning = true;
        this.ctx = ctx;
        this.deviceName = deviceName;
        this.callback = callback;

        cb = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                Log.d(TAG, "onLeScan:" + bluetoothDevice.getName());
                // Devices that advertise no name are skipped, and matching ignores case, so "xm"
                // also matches "XM".
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().equalsIgnoreCase(deviceName)) {
                    BleUtils.this.stop();
                    callback.onDeviceFound(bluetoothDevice);
                }
            }
        };

        adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth hardware; this is reported as
        // BLUETOOTH_IS_DISABLED.
        if (adapter == null) {
            isScanning = false;
            callback.onFailed(FailedState.BLUETOOTH_IS_DISABLED);
            return;
        }
        if (!adapter.isEnabled()) {
            // enable only starts turning the radio on, which is why the thread below polls
            // isEnabled.
            adapter.enable();
        }
        new Thread(() -> {
            // Polls every 300 ms with no timeout; it ends only when the adapter is on or stop
            // clears isScanning.
            while (!adapter.isEnabled() && isScanning) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The check is repeated under the lock so that a stop arriving during the wait
            // prevents the scan from starting.
            synchronized (BleUtils.this) {
                if (isScanning) {
                    adapter.startLeScan(cb);
                }
            }
        }).start();
    }

    /**
     * Safe to call more than once; only the first call after a start stops the scan.
     */
    public synchronized void stop() {
        if (isScanning) {
            adapter.stopLeScan(cb);
            isScanning = false;
        }
    }

    public interface Callback {
        void onFailed(FailedState state);

        void onDeviceFound(BluetoothDevice device);
    }
}
