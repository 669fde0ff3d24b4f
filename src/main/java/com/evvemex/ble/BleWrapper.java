/*
 * Drives Android BLE in three stages: a scan fills an address-keyed device map and reports first
 * and repeated sightings, connect walks a state machine from GATT connection through service
 * discovery and notification setup to SUCCEEDED, and reads, writes and notification changes run
 * one at a time from a FIFO queue with per-attempt timeouts and retries. GATT callbacks, the timer
 * thread and callers all take the instance lock, and every GATT callback first checks that its
 * gatt is still _gatt, so reports from a closed link are dropped. closeGatt fails every queued
 * transaction and a waiting writeNow. close shuts the timer down, after which the executor rejects
 * any new scan stop or transaction timeout.
 */
package com.evvemex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evvemex.ble.ais.AisCharacteristic;
import com.evvemex.ble.ais.AisService;
import com.evvemex.ble.ais.ProtocolType;
import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 蓝牙LE封装: scans, keeps the found devices, connects one device at a time, registers its
 * services and runs one GATT operation at a time through a queue of BleTransaction. Everything is
 * reported to the WrapperCallback; the name in each report is the device address.
 */
public class BleWrapper {
    public final static String _TAG = "BleWrapper";
    //特征值通知配置描述符
    public final static UUID _CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //事务超时(毫秒)
    public final static int _TRANSACTION_TIMEOUT = 1000;
    //失败重试次数
    public final static int _MAX_FAIL_RETRY = 2;
    //超时重试次数
    public final static int _MAX_TIMEOUT_RETRY = 1;
    //扫描到的设备在此间隔内视为在线
    public final static int _HEART_MILLIS = 10000;
    //AisCharacteristic 按键名识别的四个标准特征值
    private final static String[][] _STANDARDS = {
            {"DeviceName", "00002a00-0000-1000-8000-00805f9b34fb"},
            {"BatteryLevel", "00002a19-0000-1000-8000-00805f9b34fb"},
            {"ManufacturerName", "00002a29-0000-1000-8000-00805f9b34fb"},
            {"FirmwareVersion", "00002a26-0000-1000-8000-00805f9b34fb"}};

    protected final Context _context;
    protected final WrapperCallback _callback;
    /**
     * One daemon thread runs both scan auto-stops and transaction timeouts; both tasks take the
     * wrapper's lock, so they are serialised with the GATT callbacks, and the thread does not keep
     * the process alive.
     */
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, _TAG);
        thread.setDaemon(true);
        return thread;
    });

    //扫描
    private final LinkedHashMap<String, BleDevice> _devices = new LinkedHashMap<>();
    /**
     * Addresses reported during the current scan. startScan clears it, while _devices is never
     * cleared, so a device kept from an earlier scan is announced again with onDeviceFound.
     */
    private final HashSet<String> _scanFound = new HashSet<>();
    /**
     * Passed unchanged to onDeviceFound so the owner can tell which scan found the device.
     */
    private String _scanId;
    /**
     * Marks the active scan: onFound compares against it and ignores results from a callback that
     * has been replaced or stopped.
     */
    private ScanCallback _scanCallback;
    private ScheduledFuture<?> _scanStop;

    //连接
    private BluetoothGatt _gatt;
    /**
     * Not cleared by closeGatt, so connectFailed and later device lookups can still name the last
     * device.
     */
    private String _address;
    private String _sessionName;
    /**
     * getConnected compares getValue numbers, so every state whose value is at least that of
     * DISCOVER_SERVICES counts as connected.
     */
    private ConnectionState _state = ConnectionState.IDLE;
    /**
     * Holds only services with at least one recognised characteristic; registerServices rebuilds
     * it and closeGatt empties it.
     */
    private final ArrayList<AisService> _services = new ArrayList<>();

    //事务队列
    private final LinkedList<BleTransaction> _transactions = new LinkedList<>();
    /**
     * The single transaction in flight. Null lets nextTransaction start the next one, and every
     * GATT result is matched against it by characteristic reference.
     */
    private BleTransaction _current;

    //writeNow 等待的应答
    private BluetoothGattCharacteristic _nowCharacteristic;
    /**
     * Non-null only while writeNow waits. onCharacteristicWrite for _nowCharacteristic, or
     * closeGatt, counts it down once and clears it, so that answer never reaches the queue.
     */
    private CountDownLatch _nowLatch;
    /**
     * Preset to GATT_FAILURE, so a latch released by closeGatt rather than by a real answer reads
     * as failed.
     */
    private int _nowStatus;

    private final BroadcastReceiver _stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Transitional states such as TURNING_ON and the ERROR default fall through without a
            // report.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                _callback.onBleState(state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    public BleWrapper(Context context, WrapperCallback callback) {
        _context = context;
        _callback = callback;
        // Registered at once, so every instance needs close to unregister the receiver and stop
        // the timer.
        context.registerReceiver(_stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Looked up on every call; null when the Bluetooth system service is not available.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /*
     * 扫描
     */

    /**
     * Scans for durationMs (no end when 0 or less). Each device seen first in this scan goes to
     * onDeviceFound with the scanId, later sightings to onDeviceInfoChanged.
     *
     * @return false when Bluetooth is off
     */
    public synchronized boolean startScan(String scanId, int durationMs) {
        // getBluetoothLeScanner returns null while the adapter is off, which also ends in the
        // false return.
        BluetoothLeScanner scanner = isEnabled() ? getAdapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        // Ends any earlier scan first, so only one callback is ever active and its pending
        // auto-stop is cancelled.
        stopScan();
        _scanId = scanId;
        _scanFound.clear();
        _scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onFound(this, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onFound(this, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(_TAG, "扫描失败:" + errorCode);
            }
        };
        // A zero or negative duration schedules nothing, so the scan runs until stopScan or close.
        if (durationMs > 0) {
            _scanStop = _timer.schedule(this::stopScan, durationMs, TimeUnit.MILLISECONDS);
        }
        scanner.startScan(_scanCallback);
        return true;
    }

    public synchronized void stopScan() {
        if (_scanStop != null) {
            // cancel(false) lets a stop that is already running finish; stopScan can run twice
            // because it nulls both fields.
            _scanStop.cancel(false);
            _scanStop = null;
        }
        if (_scanCallback != null) {
            // With the adapter already off there is no scanner to stop, but the callback is still
            // dropped so late results are ignored.
            BluetoothLeScanner scanner = isEnabled() ? getAdapter().getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(_scanCallback);
            }
            _scanCallback = null;
        }
    }

    private synchronized void onFound(ScanCallback from, ScanResult result) {
        // Results from an earlier scan's callback can still arrive after stopScan; the identity
        // check discards them.
        if (from != _scanCallback) {
            return;
        }
        String address = result.getDevice().getAddress();
        ScanRecord record = result.getScanRecord();
        // Prefers the advertised name from the scan record and falls back to the cached device
        // name, which may also be null.
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        BleDevice device = _devices.get(address);
        if (device == null) {
            // The first sighting ever creates the device through the createDevice hook; later ones
            // update the same object in place.
            device = createDevice(result, name, new RunInfo(_HEART_MILLIS));
            _devices.put(address, device);
        } else {
            device.setName(name);
            device.setRssi(result.getRssi());
            device.setScanResult(record == null ? null : record.getBytes());
            device.getRunInfo().updateTimestamp();
        }
        // HashSet.add is true only the first time in this scan. Example: three results for one
        // address give one onDeviceFound and then two onDeviceInfoChanged.
        if (_scanFound.add(address)) {
            _callback.onDeviceFound(_scanId, device);
        } else {
            _callback.onDeviceInfoChanged(address, device);
        }
    }

    /**
     * The device kept for a first sighting; subclasses give their own kinds.
     */
    protected BleDevice createDevice(ScanResult result, String name, RunInfo runInfo) {
        ScanRecord record = result.getScanRecord();
        // A missing scan record gives a device with null scan bytes.
        return new BleDevice(name, result.getDevice().getAddress(), result.getRssi(), runInfo, record == null ? null : record.getBytes());
    }

    public synchronized JSONArray getDevices() throws JSONException {
        JSONArray devices = new JSONArray();
        for (BleDevice device : _devices.values()) {
            // Each device's JSON is built with the current adapter, which may be null when the
            // Bluetooth service is unavailable.
            devices.put(device.toJson(getAdapter()));
        }
        return devices;
    }

    /*
     * 连接
     */

    /**
     * Starts connecting; a device already connected is let go first. The outcome comes as
     * onConnected (services registered, notifications enabled) or onConnectFailed.
     *
     * @return false when Bluetooth is off or the address is not one
     */
    public synchronized boolean connect(String address, String sessionName) {
        // checkBluetoothAddress requires upper-case colon-separated form, so a lower-case address
        // is refused here.
        if (!isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Re-enters this lock through disconnect, which reports onDisconnected for the old device
        // before the new address is stored.
        disconnect();
        _address = address;
        _sessionName = sessionName;
        _state = ConnectionState.CONNECT_GATT;
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt; results arrive on
        // _gattCallback.
        _gatt = device.connectGatt(_context, false, _gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (_gatt == null) {
            // This path sends no onConnectFailed; the false return is the only report.
            _state = ConnectionState.FAILED;
            return false;
        }
        return true;
    }

    /**
     * Lets the device go and reports onDisconnected when there was one.
     */
    public void disconnect() {
        String address;
        synchronized (this) {
            // Nothing to release, so no onDisconnected is sent.
            if (_gatt == null) {
                return;
            }
            address = _address;
            closeGatt();
            _state = ConnectionState.IDLE;
        }
        // Sent after the block; when reached from connect or a GATT callback, the caller still
        // holds the lock.
        _callback.onDisconnected(address, this);
    }

    //链路自发现服务起已连通
    public synchronized boolean getConnected() {
        return _gatt != null && _state.getValue() >= ConnectionState.DISCOVER_SERVICES.getValue();
    }

    /**
     * Stops scanning, disconnects and stops listening to the adapter.
     */
    public void close() {
        // Scan and link go before the receiver and timer, since stopScan and closeGatt may still
        // use them.
        stopScan();
        disconnect();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as on a second close.
            _context.unregisterReceiver(_stateReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(_TAG, "未注册");
        }
        _timer.shutdownNow();
    }

    /**
     * The protocol of the connected device's characteristic with this key (a ProtocolType name or
     * a standard key such as DeviceName), or null.
     */
    public synchronized BaseProtocol getProtocol(String key) {
        // Returns the first characteristic whose key matches across all services; a key shared by
        // two services always resolves to the first registered.
        for (AisService service : _services) {
            for (AisCharacteristic characteristic : service.getCharacteristics().values()) {
                if (characteristic.getKey().equals(key)) {
                    return characteristic.getProtocol();
                }
            }
        }
        return null;
    }

    private synchronized BaseProtocol findProtocol(BluetoothGattCharacteristic gattCharacteristic) {
        // A characteristic with no service searches every service; otherwise only the service with
        // an equal UUID is searched.
        UUID serviceUuid = gattCharacteristic.getService() == null ? null : gattCharacteristic.getService().getUuid();
        for (AisService service : _services) {
            if (serviceUuid != null && !serviceUuid.equals(service.getUUID())) {
                continue;
            }
            for (AisCharacteristic characteristic : service.getCharacteristics().values()) {
                if (characteristic.getUUID().equals(gattCharacteristic.getUuid())) {
                    return characteristic.getProtocol();
                }
            }
        }
        return null;
    }

    //ProtocolType 名称或标准特征值键名,其余为 null
    private static String keyOf(UUID uuid) {
        // ProtocolType is checked before the standard list, so a UUID used by both gets the
        // ProtocolType name.
        ProtocolType type = protocolTypeOf(uuid);
        if (type != null) {
            return type.toString();
        }
        for (String[] standard : _STANDARDS) {
            if (UUID.fromString(standard[1]).equals(uuid)) {
                return standard[0];
            }
        }
        return null;
    }

    //以此 UUID 为特征值的 ProtocolType (System 除外),没有则为 null
    protected static ProtocolType protocolTypeOf(UUID uuid) {
        // System is skipped, so a characteristic with its UUID gets a key only through _STANDARDS.
        for (ProtocolType type : ProtocolType.values()) {
            if (type != ProtocolType.System && type.getUUID().equals(uuid)) {
                return type;
            }
        }
        return null;
    }

    //关闭连接:未完成的事务与 writeNow 以失败结束
    private void closeGatt() {
        BluetoothGatt gatt = _gatt;
        // Nulling _gatt first makes every later callback for this gatt fail its gatt != _gatt
        // check and return.
        _gatt = null;
        _services.clear();
        BleDevice device = _devices.get(_address);
        if (device != null) {
            device.getRunInfo().setConnected(false);
        }
        // Releases a waiting writeNow; with _nowStatus set to failure and _gatt null, it throws
        // 连接丢失!.
        if (_nowLatch != null) {
            _nowStatus = BluetoothGatt.GATT_FAILURE;
            _nowLatch.countDown();
            _nowLatch = null;
        }
        // The current transaction goes first, so error callbacks arrive in the order the work was
        // started.
        List<BleTransaction> pending = new ArrayList<>(_transactions);
        if (_current != null) {
            pending.add(0, _current);
        }
        // The queue is emptied before the callbacks run, so a callback that queues new work gets
        // 未连接, because _gatt is already null.
        _current = null;
        _transactions.clear();
        for (BleTransaction transaction : pending) {
            // Marked finished so any pending timeout or late result for it is ignored by onTimeout
            // and onResult.
            transaction._transactionFinished = true;
            if (transaction._callback != null) {
                transaction._callback.error("连接丢失!");
            }
        }
        if (gatt != null) {
            // disconnect then close ends the link and frees the client; the gatt cannot be reused
            // afterwards.
            gatt.disconnect();
            gatt.close();
        }
    }

    private void connectFailed() {
        String address = _address;
        closeGatt();
        // Set after closeGatt, so the FAILED state persists until the next connect.
        _state = ConnectionState.FAILED;
        _callback.onConnectFailed(address, this);
    }

    //注册发现的服务:只收 ProtocolType 或标准特征值
    private void registerServices(BluetoothGatt gatt) {
        _services.clear();
        for (BluetoothGattService service : gatt.getServices()) {
            // The service UUID string is given as both constructor arguments.
            AisService bleService = new AisService(service.getUuid().toString(), service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String key = keyOf(characteristic.getUuid());
                if (key != null) {
                    boolean notify = (characteristic.getProperties()
                            & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
                    // The instance is not kept here; the isEmpty check below only passes if
                    // constructing it attached it to bleService.
                    new AisCharacteristic(bleService, notify, key, characteristic.getUuid().toString());
                }
            }
            // Services with nothing recognised are left out, so getProtocol and findProtocol never
            // see them.
            if (!bleService.getCharacteristics().isEmpty()) {
                _services.add(bleService);
            }
        }
    }

    //所有通知设置事务完成后连接成功
    private void checkSucceeded() {
        // Runs whenever the queue drains. During READ_CHARACTERISTIC that means every transaction
        // from service.init has finished, failed ones included, since finish always calls
        // nextTransaction.
        if (_state == ConnectionState.READ_CHARACTERISTIC && _current == null && _transactions.isEmpty()) {
            _state = ConnectionState.SUCCEEDED;
            BleDevice device = _devices.get(_address);
            if (device != null) {
                device.getRunInfo().setConnected(true);
            }
            _callback.onConnected(_address, this);
        }
    }

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BleWrapper.this) {
                if (gatt != _gatt) {
                    return;
                }
                // Only a successful STATE_CONNECTED moves on; every other event either disconnects
                // a finished connection or fails one still being set up.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    _state = ConnectionState.DISCOVER_SERVICES;
                    // A false return means discovery never started, so no onServicesDiscovered
                    // will follow.
                    if (!gatt.discoverServices()) {
                        connectFailed();
                    }
                } else if (_state == ConnectionState.SUCCEEDED) {
                    // Once SUCCEEDED, a drop is reported as onDisconnected rather than
                    // onConnectFailed.
                    disconnect();
                } else {
                    connectFailed();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BleWrapper.this) {
                // Ignores stale gatts and any repeat discovery after setup has moved on.
                if (gatt != _gatt || _state != ConnectionState.DISCOVER_SERVICES) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed();
                    return;
                }
                registerServices(gatt);
                try {
                    for (AisService service : new ArrayList<>(_services)) {
                        // Each service gets this wrapper and the gatt; a BleException from any of
                        // them aborts the whole connection.
                        service.init(BleWrapper.this, gatt);
                    }
                } catch (BleException ex) {
                    connectFailed();
                    return;
                }
                // Set only after init, so a queue that drains while init is still queuing work
                // cannot report onConnected early; checkSucceeded then covers the case where
                // nothing was queued.
                _state = ConnectionState.READ_CHARACTERISTIC;
                checkSucceeded();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BleWrapper.this) {
                if (gatt != _gatt) {
                    return;
                }
                // Matched by reference; returning here keeps the queue from also treating this
                // write as its own result.
                if (_nowLatch != null && characteristic == _nowCharacteristic) {
                    _nowStatus = status;
                    _nowLatch.countDown();
                    _nowLatch = null;
                    return;
                }
                onGattResult(characteristic, status, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form reads the value from the characteristic and forwards it to
            // the overload that takes the bytes.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            synchronized (BleWrapper.this) {
                if (gatt == _gatt) {
                    // Reads go to the queue, which passes the bytes to finish and from there to
                    // the protocol.
                    onGattResult(characteristic, status, value);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleWrapper.this) {
                if (gatt == _gatt) {
                    // A descriptor write is matched by its characteristic, which is how
                    // notification-setup transactions complete.
                    onGattResult(descriptor.getCharacteristic(), status, null);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            synchronized (BleWrapper.this) {
                // Null values and other gatts produce no report.
                if (gatt != _gatt || value == null) {
                    return;
                }
                BaseProtocol protocol = findProtocol(characteristic);
                if (protocol == null) {
                    // A characteristic without a protocol is reported as raw bytes with its UUID
                    // string.
                    _callback.onReceiveDataNotification(_address, BleWrapper.this, _sessionName, characteristic.getUuid().toString(), value);
                    return;
                }
                // The protocol parses first, so both callbacks see the updated protocol; bySplit
                // is always true for notifications.
                protocol.parse(value);
                _callback.onReceiveNotification(_address, BleWrapper.this, _sessionName, protocol);
                _callback.onReceiveUartProtocolData(_address, BleWrapper.this, _sessionName, protocol, true);
            }
        }
    };

    /*
     * 事务队列: one GATT operation at a time
     */

    public void writeCharacteristicSync(BluetoothGattCharacteristic characteristic, byte[] data, ICordovaCallback cb) {
        // On success the callback receives the written data as a hex string, since a write returns
        // no value.
        addTransaction(new BleTransaction(this, characteristic, BleTransaction.BluetoothLETransactionType.WRITE_SYNC, data, cb));
    }

    public void readCharacteristicSync(BluetoothGattCharacteristic characteristic, ICordovaCallback cb) {
        // On success the callback receives the read bytes as a hex string.
        addTransaction(new BleTransaction(this, characteristic, BleTransaction.BluetoothLETransactionType.READ_SYNC, null, cb));
    }

    /**
     * Indications are used for a characteristic that can indicate but not notify.
     */
    public void setCharacteristicNotificationSync(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Example: properties with only INDICATE set pick the indication types, while NOTIFY,
        // alone or with INDICATE, picks notifications.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        BleTransaction.BluetoothLETransactionType type = indicate
                ? (enable ? BleTransaction.BluetoothLETransactionType.ENABLE_INDICATION_SYNC : BleTransaction.BluetoothLETransactionType.DISABLE_INDICATION_SYNC)
                : (enable ? BleTransaction.BluetoothLETransactionType.ENABLE_NOTIFICATION_SYNC : BleTransaction.BluetoothLETransactionType.DISABLE_NOTIFICATION_SYNC);
        // No callback is attached; the outcome only shows through onDeviceError and, during setup,
        // through checkSucceeded.
        addTransaction(new BleTransaction(this, characteristic, type, null, null));
    }

    private synchronized void addTransaction(BleTransaction transaction) {
        // Without a link the request is answered at once and never queued.
        if (_gatt == null) {
            if (transaction._callback != null) {
                transaction._callback.error("未连接");
            }
            return;
        }
        _transactions.add(transaction);
        nextTransaction();
    }

    private void nextTransaction() {
        // An operation is in flight; finish will call back here to start the next one.
        if (_current != null) {
            return;
        }
        if (_transactions.isEmpty()) {
            checkSucceeded();
            return;
        }
        // poll takes the oldest entry, so requests run in the order they were added.
        _current = _transactions.poll();
        execute(_current);
    }

    //执行(或重试)当前事务,并为这一次执行计时
    private void execute(final BleTransaction transaction) {
        // A new Date object for each attempt; onTimeout compares it by reference, so a timer left
        // from an earlier attempt finds a different object and does nothing.
        final Date started = new Date();
        transaction._transactionStartDate = started;
        _timer.schedule(() -> onTimeout(transaction, started), _TRANSACTION_TIMEOUT, TimeUnit.MILLISECONDS);
        // A refusal counts as a failure, so it is retried immediately, nested inside this call, up
        // to _MAX_FAIL_RETRY times.
        if (!start(transaction)) {
            onResult(transaction, BluetoothGatt.GATT_FAILURE, null, "操作被拒绝");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean start(BleTransaction transaction) {
        BluetoothGattCharacteristic characteristic = transaction._characteristic;
        switch (transaction._transactionType) {
            case WRITE_SYNC:
                // The deprecated value-on-characteristic API is used for the data to write.
                characteristic.setValue(transaction._data);
                return _gatt.writeCharacteristic(characteristic);
            case READ_SYNC:
                return _gatt.readCharacteristic(characteristic);
            default:
                boolean enable = transaction._transactionType == BleTransaction.BluetoothLETransactionType.ENABLE_NOTIFICATION_SYNC
                        || transaction._transactionType == BleTransaction.BluetoothLETransactionType.ENABLE_INDICATION_SYNC;
                // Enables or disables local delivery of changes; the CCC descriptor write below
                // tells the device.
                if (!_gatt.setCharacteristicNotification(characteristic, enable)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(_CCC_UUID);
                if (descriptor == null) {
                    // Without a CCC descriptor, the local change alone counts as success, finished
                    // synchronously before start returns.
                    onResult(transaction, BluetoothGatt.GATT_SUCCESS, null, null);
                    return true;
                }
                // Disabling writes DISABLE_NOTIFICATION_VALUE for both kinds; enabling picks the
                // indication or notification value from the transaction type.
                descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : transaction._transactionType == BleTransaction.BluetoothLETransactionType.ENABLE_INDICATION_SYNC
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return _gatt.writeDescriptor(descriptor);
        }
    }

    private void onGattResult(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // Results for any characteristic other than the current one are dropped.
        if (_current != null && _current._characteristic == characteristic) {
            onResult(_current, status, value, "操作失败:" + status);
        }
    }

    private synchronized void onTimeout(BleTransaction transaction, Date started) {
        // Any mismatch means this timer belongs to an attempt that has already been answered,
        // finished or replaced.
        if (transaction != _current || transaction._transactionFinished || transaction._transactionStartDate != started) {
            return;
        }
        // Example: on the first timeout the count goes from 0 to 1 and the transaction runs again;
        // a second timeout then finishes it.
        if (transaction._timeoutRetryCount < _MAX_TIMEOUT_RETRY) {
            transaction._timeoutRetryCount++;
            execute(transaction);
        } else {
            finish(transaction, BluetoothGatt.GATT_FAILURE, null, "操作超时");
        }
    }

    private synchronized void onResult(BleTransaction transaction, int status, byte[] value, String message) {
        // A late answer to a transaction that timed out or was closed is ignored.
        if (transaction != _current || transaction._transactionFinished) {
            return;
        }
        // Example: with two fail retries, a third failing status finishes the transaction with
        // that status.
        if (status != BluetoothGatt.GATT_SUCCESS && transaction._failRetryCount < _MAX_FAIL_RETRY) {
            transaction._failRetryCount++;
            execute(transaction);
        } else {
            finish(transaction, status, value, message);
        }
    }

    //应答事务:读到的值交给特征值的协议,写出的协议报告给回调
    private void finish(BleTransaction transaction, int status, byte[] value, String message) {
        transaction._transactionFinished = true;
        // Cleared before the callbacks run, so work they queue can start through nextTransaction.
        _current = null;
        boolean ok = status == BluetoothGatt.GATT_SUCCESS;
        BaseProtocol protocol = findProtocol(transaction._characteristic);
        if (protocol != null && ok && transaction._transactionType == BleTransaction.BluetoothLETransactionType.READ_SYNC) {
            // A successful read with no value parses an empty array rather than null.
            protocol.parse(value == null ? new byte[0] : value);
        }
        if (protocol != null && transaction._transactionType == BleTransaction.BluetoothLETransactionType.WRITE_SYNC) {
            // Writes are reported whether they succeeded or not, with the outcome passed in the
            // last argument.
            _callback.onSendUartProtocolData(_address, this, _sessionName, protocol, ok);
        }
        if (!ok) {
            // Sent for every failure, including retries that ran out and timeouts, before the
            // transaction's own callback.
            _callback.onDeviceError(_address, this, status, message);
        }
        if (transaction._callback != null) {
            if (ok) {
                // Read results return the read value, writes return the data that was written,
                // both as hex.
                transaction._callback.success(StringHelper.toHexString(value != null ? value : transaction._data));
            } else {
                transaction._callback.error(message);
            }
        }
        // Starts the next queued transaction, or calls checkSucceeded when the queue is empty.
        nextTransaction();
    }

    /**
     * Writes at once, outside the queue, and waits for the device's answer.
     *
     * @throws BleException when not connected, refused, failed or not answered within timeout ms
     */
    @SuppressWarnings("deprecation")
    public void writeNow(BluetoothGattCharacteristic characteristic, byte[] data, int timeout) throws Exception {
        // Created before taking the lock so the wait below can use it after the lock is released.
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (this) {
            // Connected here means DISCOVER_SERVICES or later, so writeNow may run before setup
            // has finished.
            if (!getConnected()) {
                throw new BleException("连接丢失!");
            }
            _nowCharacteristic = characteristic;
            _nowLatch = latch;
            _nowStatus = BluetoothGatt.GATT_FAILURE;
            characteristic.setValue(data);
            // Issued directly on _gatt, without passing through _current or the queue.
            if (!_gatt.writeCharacteristic(characteristic)) {
                _nowLatch = null;
                throw new BleException("写入被拒绝", BluetoothGatt.GATT_FAILURE);
            }
        }
        // The wait runs outside the lock so the GATT callback can take it and count down.
        boolean answered = latch.await(timeout, TimeUnit.MILLISECONDS);
        synchronized (this) {
            if (!answered) {
                // Clears the latch only if it is still this call's, so a newer writeNow's latch is
                // left in place.
                if (_nowLatch == latch) {
                    _nowLatch = null;
                }
                throw new BleException("写入超时");
            }
            // A latch released by closeGatt lands here, because _gatt is null by then.
            if (!getConnected()) {
                throw new BleException("连接丢失!");
            }
            if (_nowStatus != BluetoothGatt.GATT_SUCCESS) {
                // The GATT status goes into the exception for the caller to inspect.
                throw new BleException("写入失败:" + _nowStatus, _nowStatus);
            }
        }
    }
}
