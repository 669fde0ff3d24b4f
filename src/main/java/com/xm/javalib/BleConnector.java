/*
 * Runs a Bluetooth LE exchange that hands Wi-Fi credentials to a device and reports each stage
 * through Callback. Connect opens a GATT link, and the steps then chain through the GATT
 * callbacks: the link comes up, the MTU is requested, services are discovered, and configNotify
 * subscribes to the notify characteristic. The descriptor write's result then arrives through
 * onConnected. After connectSuccess, send encrypts the credentials with DataBuilder and writes
 * them in numbered packets on a background thread. The device answers through notifications, as
 * JSON or as a plain-text word; each answer is mapped to onConfig or onSuccess, and most are
 * acknowledged with "blelink_end". The gatt, the write characteristic, the flags and the callback
 * are shared by all these steps.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class BleConnector {
    /**
     * Result codes passed to Callback. The values 11, 12 and 13 correspond to the device's JSON
     * "fail" codes "1", "2" and "3".
     */
    public static final Integer connectFailed = 1;
    public static final Integer connectSuccess = 2;
    public static final Integer connectFailed1 = 11;
    public static final Integer connectFailed2 = 12;
    public static final Integer connectFailed3 = 13;
    /**
     * Created on the first getInstance call and then reused, so every caller shares one connection
     * state.
     */
    public static BleConnector Instance = null;
    /**
     * Only stopConnect clears this flag, so after any session, even a successful one, stopConnect
     * must run before Connect will accept a new device.
     */
    private Boolean isConnecting = false;
    /**
     * Set by any incoming notification; it decides whether a disconnect is reported as a connect
     * failure.
     */
    private Boolean isAnswered = false;
    private BluetoothGatt gatt = null;
    private Callback callback;
    private String TAG = "BleConnector";
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * the delayed onSuccess runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The service, write and notify characteristics use 16-bit IDs in the Bluetooth base UUID;
     * 0x2902 is the standard Client Characteristic Configuration descriptor.
     */
    private String serverUUID = "0000fe00-0000-1000-8000-00805f9b34fb";
    private String notifyUUID = "0000fe02-0000-1000-8000-00805f9b34fb";
    private String writeUUID = "0000fe01-0000-1000-8000-00805f9b34fb";
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Both stay null until configNotify finds the service, so send must wait for
     * onConnected(connectSuccess).
     */
    private BluetoothGattCharacteristic read = null;
    private BluetoothGattCharacteristic write = null;

    public static BleConnector getInstance() {
        if (Instance == null) {
            Instance = new BleConnector();
        }

        return Instance;
    }

    /**
     * Returns false, and reports connectFailed at once, if a connection is already in progress.
     * Otherwise it starts the connection and returns true, which only means the attempt began; all
     * outcomes arrive later through the callback on Bluetooth threads.
     */
    public Boolean Connect(Context ctx, BluetoothDevice device, Callback callback) {
        if (isConnecting) {
            callback.onConnected(connectFailed);
            return false;
        }


        isConnecting = true;
        isAnswered = false;
        this.callback = callback;

        gatt = device.connectGatt(ctx, false, new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                // Discovery proceeds whether or not the MTU negotiation succeeded, so a refused
                // MTU does not stall the chain.
                gatt.discoverServices();
                if (status != 0) {
                    Log.e(TAG, "onMtuChanged: failed");
                } else {
                    Log.d(TAG, "onMtuChanged: success");
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                BluetoothDevice device = gatt.getDevice();
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        Log.d(TAG, "onConnectionStateChange connected: " + device.getName());
                        // The larger MTU leaves room for send's packets of up to 28 bytes, which
                        // exceed the 20-byte payload of the default 23-byte ATT MTU; onMtuChanged
                        // continues with discovery.
                        gatt.requestMtu(240);
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        Log.d(TAG, "onConnectionStateChange: disconnected" + device.getName());
                        // Once the device has answered, it may leave the link for Wi-Fi.
                        if (isConnecting) {
                            // stopConnect clears isConnecting, so a later disconnect event on the
                            // same link falls through without a second report.
                            stopConnect();
                            if (!isAnswered) {
                                callback.onConnected(connectFailed);
                            }
                        }
                        break;
                    default:
                        Log.d(TAG, "onConnectionStateChange: " + newState);
                }
            }


            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                Log.d(TAG, "onDescriptorWrite: " + descriptor.getUuid() + "  " + DataBuilder.byteArrayToHex(descriptor.getValue()));

                // This descriptor write is the last setup step, so its GATT status decides whether
                // the link is reported as ready.
                callback.onConnected(status == BluetoothGatt.GATT_SUCCESS ? connectSuccess : connectFailed);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.d(TAG, "onCharacteristicWrite: " + DataBuilder.byteArrayToHex(characteristic.getValue()));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                BluetoothDevice device = gatt.getDevice();
                Log.d(TAG, "onServicesDiscovered: " + device.getName());
                // The discovery status is ignored; configNotify reports a failure itself if the
                // service is absent.
                configNotify();
            }



            // A "flag" of "1" carries mid, ip and mac; a flag of "0" carries a "fail" code that is
            // mapped to 11 to 13, with connectFailed for any other code. Other flags are ignored.
            // A missing key, malformed JSON or a failed acknowledgement write throws, and that
            // ends in onConfig(connectFailed).
            private void handleJson(String json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    String flag = obj.getString("flag");
                    switch (flag) {
                        case "1":
                            String mid = obj.getString("mid");
                            String ip = obj.getString("ip");
                            String mac = obj.getString("mac");
                            write("blelink_end".getBytes());

                            // The result is delivered 500 ms after the acknowledgement is queued.
                            // Note the argument order is mid, mac, ip.
                            handler.postDelayed(() -> callback.onSuccess(mid, mac, ip), 500L);
                            break;
                        case "0":
                            String failed = obj.getString("fail");
                            Log.e(TAG, "handleJson: " + failed);
                            write("blelink_end".getBytes());
                            switch (failed) {
                                case "1":
                                    callback.onConfig(connectFailed1);
                                    break;
                                case "2":
                                    callback.onConfig(connectFailed2);
                                    break;
                                case "3":
                                    callback.onConfig(connectFailed3);
                                    break;
                                default:
                                    callback.onConfig(connectFailed);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onConfig(connectFailed);
                }
            }
            // Only exact matches act. "blelink_cfg_success" reports success without writing an
            // acknowledgement, while success and fail are both acknowledged first. Unknown text is
            // only logged.
            private void handleString(String text) {
                try {
                    switch (text) {
                        case "blelink_success":
                            write("blelink_end".getBytes());
                            UDPManager.getInstance().startSend();
                            callback.onConfig(connectSuccess);
                            break;
                        case "blelink_fail":
                            write("blelink_end".getBytes());
                            callback.onConfig(connectFailed);
                            break;
                        case "blelink_cfg_success":
                            callback.onConfig(connectSuccess);
                            break;
                        default:
                            Log.e(TAG, "handleString: " + text);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onConfig(connectFailed);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);


                // Set before parsing, so even an unrecognised reply stops a following disconnect
                // from being reported as a connect failure.
                isAnswered = true;
                byte[] data = characteristic.getValue();
                Log.d(TAG, "onCharacteristicChanged: " + new String(data));
                // Replies are told apart by their first byte: 123 is '{' and starts a JSON object,
                // 98 is 'b'. Any other first byte is silently ignored.
                switch (data[0]) {
                    case 123: // json data
                        handleJson(new String(data));
                        break;
                    case 98: // 'b', plain text message
                        handleString(new String(data));
                        break;
                }
            }
        });
        return true;
    }

    /**
     * Runs after discovery. It enables local delivery of notifications and then writes
     * ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor so the device starts sending them.
     * Failures found here are reported synchronously; success is reported only when
     * onDescriptorWrite fires.
     */
    private void configNotify() {
        BluetoothGattService service = gatt.getService(UUID.fromString(serverUUID));
        if (service == null) {
            Log.d(TAG, "configNotify: service not found");
            callback.onConnected(connectFailed);
            return;
        }
        read = service.getCharacteristic(UUID.fromString(notifyUUID));
        write = service.getCharacteristic(UUID.fromString(writeUUID));

        gatt.setCharacteristicNotification(read, true);
        BluetoothGattDescriptor descriptor = read.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Log.d(TAG, "configNotify: setValue failed");
            callback.onConnected(connectFailed);
            return;
        }
        if (!gatt.writeDescriptor(descriptor)) {
            Log.d(TAG, "configNotify: writeDescriptor failed");
            callback.onConnected(connectFailed);
        }
    }

    /**
     * Runs on a new thread because it sleeps between writes. If encryption or any write throws,
     * the loop stops and onConnected(connectFailed) is called from that thread. For example, a
     * 32-byte ciphertext goes out as packet 1 of 2 with 25 bytes, then packet 2 of 2 with 7 bytes.
     */
    public void send(String ssid, String password, String aesKey) {
        DataBuilder db = new DataBuilder()
                .setSSID(ssid)
                .setPassword(password)
                .setAesKey(aesKey);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] sourceData = db.build();

                    int packageSize = 25;
                    // Integer division plus one for any remainder gives the rounded-up packet
                    // count, e.g. 32 bytes makes 1 + 1 = 2.
                    int total = (sourceData.length / packageSize);

                    if (sourceData.length % packageSize > 0) {
                        total += 1;
                    }

                    int index = 0;
                    int offset = 0;
                    while (offset < sourceData.length) {
                        // The 200 ms pause before each packet and the 50 ms pause after it space
                        // the writes out. Android's BluetoothGatt allows one pending operation at
                        // a time, and a refused write would abort the loop through write().
                        Thread.sleep(200L);

                        index += 1;
                        int end = offset + packageSize;
                        byte[] sendData = Arrays.copyOfRange(sourceData, offset, end > sourceData.length ? sourceData.length : end);

                        ByteBuffer buffer = ByteBuffer.allocate(3 + sendData.length);
                        byte[] header = new byte[3];
                        // The header holds the 1-based packet index, the packet count and the
                        // payload length, each cast to one byte, so counts above 255 wrap.
                        header[0] = (byte) index;
                        header[1] = (byte) total;
                        header[2] = (byte) sendData.length;

                        buffer.put(header[0]);
                        buffer.put(header[1]);
                        buffer.put(header[2]);
                        buffer.put(sendData);

                        write(buffer.array());
                        Thread.sleep(50L);

                        offset = end;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onConnected(connectFailed);
                }

            }
        }).start();
    }

    /**
     * Turns the two boolean results into exceptions so that callers handle every failure in their
     * catch block. The write is only queued; its completion is logged in onCharacteristicWrite.
     */
    private void write(byte[] data) throws Exception {


        if (!write.setValue(data)) {
            throw new Exception("write value err");
        }
        if (!gatt.writeCharacteristic(write)) {
            throw new Exception("write char err");
        }


    }

    /**
     * Does nothing if Connect was never called. The gatt field is not cleared, so a later call
     * disconnects and closes the same object again.
     */
    public void stopConnect() {
        if (gatt != null) {
            isConnecting = false;
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * onConnected reports the link setup with connectSuccess or connectFailed. onConfig reports
     * the Wi-Fi result with connectSuccess, connectFailed or 11 to 13. onSuccess passes the
     * strings from a flag "1" JSON reply.
     */
    public interface Callback {
        void onConnected(Integer state);

        void onConfig(Integer result);

        void onSuccess(String mid, String mac, String ip);
    }
}
