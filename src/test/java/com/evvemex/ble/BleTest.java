/*
 * Drives the Ble Cordova plugin end to end through AppHost.exec, using Robolectric's adapter,
 * scanner, device and GATT shadows as the device, and checks the answers and injected page calls
 * recorded as lines. Each test grants the Bluetooth and location permissions, enables the adapter
 * and builds a fresh GATT service. characteristic adds entries to that service before connect,
 * whose interceptor captures the BluetoothGatt into the gatt field when the plugin opens the link.
 * Several tests replace the shadow's GATT callback to act as the device, answering the wrapper by
 * calling the callback they saved before.
 */
package com.evvemex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.evvemex.ble.ais.ProtocolType;
import com.evvemex.ble.ais.Second_81_Protocol;
import com.evvemex.ble.ais.Second_84_Protocol;
import com.evvemex.ble.ais.SpecialHandler;
import com.evvemex.util.ICordovaCallback;
import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Ble plugin through the Cordova bridge, with Robolectric's Bluetooth shadows as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BleTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Readable and writable but without notify, so characteristic adds no CCC descriptor for it.
     */
    static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    /**
     * Synchronized because plugin callbacks add lines from other threads while the test reads
     * them; line iterates while holding the lock.
     */
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    AppHost host;
    BluetoothAdapter adapter;
    BluetoothGattService service;
    BluetoothGatt gatt;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A new service per test, so characteristics added by one test never reach another.
        service = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // AppHost records every plugin answer, such as "Ble.state OK true", and every injected
        // dispatcher call into lines.
        host = new AppHost(lines);
    }

    /** A characteristic of the device's service; with notify it has its CCC descriptor. */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, ProtocolType type, int properties) {
        // The properties come from the caller; the permissions are always read plus write.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getUUID(), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            // Only notify characteristics get the CCC descriptor, which the wrapper writes to turn
            // notifications on; the connect test reads its value back.
            c.addDescriptor(new BluetoothGattDescriptor(BleWrapper._CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Ble.connect to a device offering the service; it answers as the test then says. */
    BluetoothDevice connect(boolean allowNotify) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Runs when the plugin calls connectGatt. It keeps the BluetoothGatt for later shadow
        // calls and makes the service discoverable. When allowNotify is false, the shadow refuses
        // to set up notifications, which the connect test expects to see reported as a device
        // error.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (allowNotify) shadowOf(g).allowCharacteristicNotification(c);
            }
        });
        // The second argument, s1, is the id that later appears as the last argument of
        // dispatcher.onNotify.
        host.exec("Ble", "connect", "[\"" + ADDRESS + "\",\"s1\"]");
        return device;
    }

    static ScanResult scanResult(String address, byte[] advertisement) {
        // ScanRecord has no public constructor, so its hidden static parseFromBytes is called by
        // reflection to turn raw advertisement bytes into a record.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, -60, 0);
    }

    String line(String part) {
        // Iterates under the list's lock, as synchronizedList requires, so an add from a plugin
        // thread cannot break the loop. Returns null when no line contains the part.
        synchronized (lines) {
            for (String line : lines) if (line.contains(part)) return line;
        }
        return null;
    }

    String waitForLine(String part) throws Exception {
        // Makes up to 100 calls of host.waitFor(50). If the part never appears, the test fails
        // with every recorded line as the message.
        for (int i = 0; i < 100 && line(part) == null; i++) host.waitFor(50);
        assertNotNull(lines.toString(), line(part));
        return line(part);
    }

    @Test
    public void stateAndEnable() throws Exception {
        host.exec("Ble", "state", "[]");
        // state answers synchronously, so the first recorded line is its result: true while the
        // shadow adapter is enabled.
        assertEquals("Ble.state OK true", lines.get(0));

        host.exec("Ble", "enable", "[]");
        ShadowActivity shadow = shadowOf(host.activity);
        // enable asks the system with ACTION_REQUEST_ENABLE for a result. The test answers
        // RESULT_OK itself and pumps so the result reaches the plugin, which must report
        // onBleState(true) exactly once.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(lines.toString(), 1, lines.stream().filter(l -> l.contains("dispatcher.onBleState(true)")).count());

        // the adapter turned off: the page hears it and state says so
        shadowOf(adapter).setEnabled(false);
        // The broadcast reaches the plugin's receiver. The page must hear onBleState(false), and
        // state must read the adapter again and answer false.
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.exec("Ble", "state", "[]");
        assertNotNull(lines.toString(), line("dispatcher.onBleState(false)"));
        assertTrue(lines.toString(), lines.contains("Ble.state OK false"));
    }

    @Test
    public void scanFindsDevicesAndListsThem() throws Exception {
        // flags, the 16-bit service uuid FF81 (Second_81), the name "AIS-1"
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(ADDRESS,
                new byte[]{2, 1, 6, 3, 3, (byte) 0x81, (byte) 0xFF, 6, 9, 'A', 'I', 'S', '-', '1'}));
        // A second device that advertises only flags and the name Tag, with no service UUID.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult("00:11:22:33:44:55",
                new byte[]{2, 1, 6, 4, 9, 'T', 'a', 'g'}));
        // The arguments are an id and a duration. The answer OK comes at once, and each found
        // device is reported to the page with the id as the first argument, followed by name and
        // address.
        host.exec("Ble", "scan", "[\"scan1\",300]");
        assertTrue(lines.toString(), lines.contains("Ble.scan OK \"OK\""));
        assertNotNull(lines.toString(), line("dispatcher.onBleDeviceFound(\"scan1\",\"AIS-1\",\"" + ADDRESS + "\")"));
        assertNotNull(lines.toString(), line("dispatcher.onBleDeviceFound(\"scan1\",\"Tag\",\"00:11:22:33:44:55\")"));

        host.exec("Ble", "devices", "[]");
        String devices = line("Ble.devices OK");
        // devices lists each found device with its address and name. Only the one that advertised
        // a known service carries a type, so the answer has exactly one "type" key.
        assertTrue(devices, devices.contains("\"address\":\"" + ADDRESS + "\"") && devices.contains("\"type\":\"Second\""));
        assertTrue(devices, devices.contains("\"name\":\"Tag\"") && devices.indexOf("\"type\"") == devices.lastIndexOf("\"type\""));

        // the scan ends by itself after its duration; stopScan ends it at once
        for (int i = 0; i < 50 && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) Thread.sleep(100);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // A new scan reports the result the shadow scanner still holds, now under scan2; stopScan
        // must then remove the scanner callback without waiting for the duration.
        host.exec("Ble", "scan", "[\"scan2\",0]");
        assertNotNull(lines.toString(), line("dispatcher.onBleDeviceFound(\"scan2\",\"AIS-1\""));
        host.exec("Ble", "stopScan", "[]");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectEnablesNotificationsAndDisconnects() throws Exception {
        BluetoothGattCharacteristic a3 = characteristic(service, ProtocolType.Second_A3, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothDevice device = connect(true);
        assertTrue(lines.toString(), lines.contains("Ble.connect OK \"OK\""));
        // connect answers OK once the connection is requested; onBleConnected waits until the
        // shadow reports the link as up.
        assertEquals(lines.toString(), null, line("onBleConnected"));
        // notifyConnection drives the wrapper's callback through connection and service discovery.
        // The wrapper must then write ENABLE_NOTIFICATION_VALUE into the CCC descriptor of the
        // notify characteristic A3 and mark itself connected.
        shadowOf(gatt).notifyConnection(ADDRESS);
        host.pump();
        assertNotNull(lines.toString(), line("dispatcher.onBleConnected(\"" + ADDRESS + "\")"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, a3.getDescriptor(BleWrapper._CCC_UUID).getValue());
        assertTrue(host.activity.getBleWrapper().getConnected());

        // An explicit disconnect reports onBleDisconnected with the address and clears
        // getConnected.
        host.exec("Ble", "disconnect", "[]");
        assertNotNull(lines.toString(), line("dispatcher.onBleDisconnected(\"" + ADDRESS + "\")"));
        assertFalse(host.activity.getBleWrapper().getConnected());

        // refused: the device answers with an error; a notification it refuses is a device error
        lines.clear();
        connect(false);
        // A disconnect carrying a nonzero status before the link ever came up is reported as
        // onBleConnectFailed, not as onBleDisconnected.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);
        host.pump();
        assertNotNull(lines.toString(), line("dispatcher.onBleConnectFailed(\"" + ADDRESS + "\")"));
        // With allowNotify false, the shadow refuses the notification setup. The wrapper reports
        // onBleDeviceError with GATT_FAILURE and still announces the connection.
        connect(false);
        shadowOf(gatt).notifyConnection(ADDRESS);
        host.pump();
        assertNotNull(lines.toString(), line("dispatcher.onBleDeviceError(\"" + ADDRESS + "\"," + BluetoothGatt.GATT_FAILURE));
        assertNotNull(lines.toString(), line("dispatcher.onBleConnected"));

        // link loss
        lines.clear();
        // A disconnection started by the device after a good connect is reported the same way as
        // an explicit disconnect.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        host.pump();
        assertNotNull(lines.toString(), line("dispatcher.onBleDisconnected(\"" + ADDRESS + "\")"));
    }

    @Test
    public void writeSendsTheProtocolsBytes() throws Exception {
        characteristic(service, ProtocolType.Second_84, RW);
        characteristic(service, ProtocolType.Second_81, RW);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The arguments are year, month, day, hour, minute and second. ProtocolCodecTest shows the
        // 8 formatted bytes: two for the year, five single bytes, then the weekday bit.
        Second_84_Protocol date = new Second_84_Protocol(null, (short) 2024, (byte) 4, (byte) 17, (byte) 9, (byte) 30, (byte) 5);
        // The page sends the protocol's JSON. The plugin must rebuild the protocol, write exactly
        // the bytes it formats, and answer with its JSON, including the year.
        host.exec("Ble", "write", "[\"Second_84\"," + date.toJson() + "]");
        assertEquals(8, date.format().length);
        assertArrayEquals(date.format(), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(lines.toString(), line("Ble.write OK") != null && line("Ble.write OK").contains("\"year\":2024"));

        // the password goes out encrypted with the client id and reads back
        host.exec("Ble", "write", "[\"Second_81\",{\"password\":\"1234\",\"isSet\":true}]");
        // The 14 bytes are encrypted with the client id. Parsing them with a fresh
        // Second_81_Protocol must give back the password and the set flag, so the encryption
        // round-trips.
        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(14, sent.length);
        Second_81_Protocol back = new Second_81_Protocol(null);
        back.parse(sent);
        assertEquals("1234", back.getPassword());
        assertTrue(back.getIsSet());

        // Second_90 was never added to the service, so write fails with an error that names it.
        host.exec("Ble", "write", "[\"Second_90\",{}]");
        assertTrue(lines.toString(), lines.contains("Ble.write ERROR \"no characteristic Second_90\""));
    }

    @Test
    public void readAnswersTheProtocolsJson() throws Exception {
        BluetoothGattCharacteristic c = characteristic(service, ProtocolType.Second_91, RW);
        // The shadow returns the characteristic's stored value on a read, and Second_91 parses it
        // into zoneName.
        c.setValue("Garden".getBytes());
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        host.exec("Ble", "read", "[\"Second_91\"]");
        assertTrue(lines.toString(), line("Ble.read OK") != null && line("Ble.read OK").contains("\"zoneName\":\"Garden\""));
    }

    @Test
    public void deviceNotificationsReachThePage() throws Exception {
        BluetoothGattCharacteristic a3 = characteristic(service, ProtocolType.Second_A3, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // zone 5, timestamp 1000, infiltrate 0x12345, run 0x00ABC
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, a3, new byte[]{5, 0, 0, 3, (byte) 0xE8, 0x10, 0x23, 0x45, 0x0A, (byte) 0xBC});
        host.pump();
        String notify = line("dispatcher.onNotify(");
        assertNotNull(lines.toString(), notify);
        // Takes the JSON argument between "onNotify(" (9 characters) and the ",'ble'," that
        // follows it.
        JSONObject json = new JSONObject(notify.substring(notify.indexOf("onNotify(") + 9, notify.indexOf(",'ble',")));
        assertEquals(5, json.getInt("zone"));
        assertEquals(0x12345, json.getInt("infiltrate"));
        // The call ends with the id s1 that connect passed.
        assertTrue(notify, notify.contains(",'ble',\"s1\")"));
    }

    /** A device that takes every write and answers none: the test answers for it. */
    static List<byte[]> silence(BluetoothGatt gatt) {
        // Replaces the shadow's callback so writes are recorded but never answered to the wrapper.
        // The wrapper then waits until the test answers through the callback it saved earlier.
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned because the characteristic's value is overwritten by the next write.
                written.add(c.getValue().clone());
            }
        });
        return written;
    }

    static ICordovaCallback recorder(List<String> into, String name) {
        // Records only the callback's name and whether it succeeded, so a test can compare the
        // order and outcome of transactions.
        return new ICordovaCallback() {
            public void success(JSONObject message) { into.add(name + " ok"); }
            public void success(String message) { into.add(name + " ok"); }
            public void error(JSONObject message) { into.add(name + " error"); }
            public void error(String message) { into.add(name + " error"); }
        };
    }

    @Test
    public void queueRunsOneTransactionAtATimeWithRetries() throws Exception {
        BluetoothGattCharacteristic c = characteristic(service, ProtocolType.Second_82, RW);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Saved before silence replaces it; calling it plays the device answering the wrapper.
        BluetoothGattCallback wrapperSide = shadowOf(gatt).getGattCallback();
        List<byte[]> written = silence(gatt);
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        BleWrapper wrapper = host.activity.getBleWrapper();
        // writeCharacteristicSync queues transactions. While byte 1 is unanswered, byte 2 waits,
        // so only one write has gone out.
        wrapper.writeCharacteristicSync(c, new byte[]{1}, recorder(answers, "first"));
        wrapper.writeCharacteristicSync(c, new byte[]{2}, recorder(answers, "second"));
        assertEquals(1, written.size());

        // failures are retried, then answered as errors; only then the next one goes
        for (int i = 0; i <= BleWrapper._MAX_FAIL_RETRY; i++) {
            assertEquals(1, written.get(i)[0]);
            wrapperSide.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
        }
        assertEquals(List.of("first error"), answers);
        assertEquals(2, written.get(written.size() - 1)[0]);
        // The second transaction succeeds on its first answer.
        wrapperSide.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of("first error", "second ok"), answers);

        // an unanswered one is tried again after the timeout, then given up
        wrapper.writeCharacteristicSync(c, new byte[]{3}, recorder(answers, "third"));
        // Counted after byte 3 has been sent. With no answer at all, the wrapper resends after
        // each timeout _MAX_TIMEOUT_RETRY more times and then fails. The loop allows up to 100
        // sleeps of 100 ms.
        int before = written.size();
        for (int i = 0; i < 100 && answers.size() < 3; i++) Thread.sleep(100);
        assertEquals(before + BleWrapper._MAX_TIMEOUT_RETRY, written.size());
        assertEquals("third error", answers.get(2));
        wrapper.disconnect();
    }

    @Test
    public void writeNowThrowsWhenTheDeviceDoesNotAnswer() throws Exception {
        BluetoothGattCharacteristic c = characteristic(service, ProtocolType.Second_82, RW);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        BleWrapper wrapper = host.activity.getBleWrapper();
        // Before silence, the shadow answers writes itself, so this call returns normally.
        wrapper.writeNow(c, new byte[]{9}, 200);
        List<byte[]> written = silence(gatt);
        long start = System.currentTimeMillis();
        // writeNow blocks for the answer. With none, it throws BleException no sooner than the 200
        // ms timeout, and the bytes must already have been written.
        assertThrows(BleException.class, () -> wrapper.writeNow(c, new byte[]{7}, 200));
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(7, written.get(0)[0]);
        // A refused write also throws, and so does every writeNow after disconnect.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertThrows(BleException.class, () -> wrapper.writeNow(c, new byte[]{8}, 200));
        wrapper.disconnect();
        assertThrows(BleException.class, () -> wrapper.writeNow(c, new byte[]{8}, 200));
    }

    /**
     * Connects with a Second_83 characteristic for the oad tests and writes a 100-byte image, in
     * which byte i is i*7 truncated to a byte, into the app's files directory.
     */
    File connectForOad() throws Exception {
        characteristic(service, ProtocolType.Second_83, RW);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        byte[] image = new byte[100];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = new File(host.activity.getFilesDir(), "fw.bin");
        Files.write(file.toPath(), image);
        return file;
    }

    @Test
    public void oadSendsTheImageBlockByBlock() throws Exception {
        File file = connectForOad();
        BluetoothGattCallback wrapperSide = shadowOf(gatt).getGattCallback();
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        // Records each written block, then forwards the answer to the wrapper, so the transfer
        // proceeds as it would with a device while every block is kept.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                wrapperSide.onCharacteristicWrite(g, c, status);
            }
        });
        host.exec("Ble", "oad", "[" + JSONObject.quote(file.getPath()) + "]");
        waitForLine("dispatcher.onOADSuccess()");
        // Keeps each line's OAD event, from "onOAD" through its closing parenthesis, in the order
        // they arrived.
        List<String> oad = lines.stream().filter(l -> l.contains("onOAD")).map(l -> l.substring(l.indexOf("onOAD"), l.indexOf(")}") + 1))
                .collect(Collectors.toList());
        // The first event announces the file, including its size of 100 bytes.
        assertTrue(oad.toString(), oad.get(0).startsWith("onOADBinFileInfo({") && oad.get(0).contains("\"size\":100"));
        // Progress counts blocks, not bytes: block 1 of 7 gives 100/7 = 14.285714 percent, and the
        // seventh progress event, six entries later, reports 100.0.
        assertEquals("onOADProgressUpdate(14.285714,1,7)", oad.get(2));
        assertEquals("onOADProgressUpdate(100.0,7,7)", oad.get(8));
        assertEquals("onOADSuccess()", oad.get(oad.size() - 1));

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int i = 0; i < written.size(); i++) {
            byte[] block = written.get(i);
            // Each block starts with its index as a big-endian 16-bit number, and block i carries
            // index i. The remaining bytes, joined in order, must equal the file exactly.
            assertEquals(i, ((block[0] & 0xff) << 8) | (block[1] & 0xff));
            received.write(block, 2, block.length - 2);
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), received.toByteArray());
    }

    @Test
    public void oadOfAMissingFile() throws Exception {
        connectForOad();
        // A missing file is reported to the page as onOADBinFileError. The test waits for it
        // because OAD events arrive asynchronously.
        host.exec("Ble", "oad", "[\"/no/such/fw.bin\"]");
        waitForLine("dispatcher.onOADBinFileError()");
    }

    @Test
    public void oadToADeviceThatRefusesAWrite() throws Exception {
        File file = connectForOad();
        // With every write refused, the transfer fails before any block is acknowledged, so no
        // progress event is ever sent.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        host.exec("Ble", "oad", "[" + JSONObject.quote(file.getPath()) + "]");
        waitForLine("dispatcher.onOADError(");
        assertEquals(null, line("onOADProgressUpdate"));
    }

    @Test
    public void oadRunsOneAtATimeAndEndsWhenTheLinkIsLost() throws Exception {
        File file = connectForOad();
        BluetoothGattCallback wrapperSide = shadowOf(gatt).getGattCallback();
        // Silenced, the first block is never answered and the transfer stays running, so the
        // second oad call is refused.
        silence(gatt);
        String path = "[" + JSONObject.quote(file.getPath()) + "]";
        host.exec("Ble", "oad", path);
        host.exec("Ble", "oad", path);
        assertTrue(lines.toString(), lines.contains("Ble.oad ERROR \"OAD is running\""));
        waitForLine("dispatcher.onOADStatusUpdate(");
        // Restores the wrapper's callback so the disconnection reaches it. The running OAD must
        // then end with an error whose text the test matches, and must never report success.
        shadowOf(gatt).setGattCallback(wrapperSide);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertTrue(waitForLine("dispatcher.onOADError("), line("onOADError").contains("连接丢失"));
        assertEquals(null, line("onOADSuccess"));
    }

    @Test
    public void handlerFollowsTheNewestActivityAndEndsWithIt() throws Exception {
        characteristic(service, ProtocolType.Second_A3, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect(true);
        shadowOf(gatt).notifyConnection(ADDRESS);
        host.exec("Ble", "scan", "[\"scan1\",0]");
        // A second AppHost creates a second activity with its own BleWrapper, and SpecialHandler's
        // shared instance switches to the newest one.
        AppHost second = new AppHost(new ArrayList<String>());
        assertNotSame(host.activity.getBleWrapper(), second.activity.getBleWrapper());
        assertSame(second.activity.getBleWrapper(), SpecialHandler.getInstance().getWrapper());

        // the first activity's end stops its scan and lets its device go, and leaves the newer one
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertSame(second.activity.getBleWrapper(), SpecialHandler.getInstance().getWrapper());
        second.controller.pause().stop().destroy();
        // Once the last activity is destroyed, SpecialHandler has no instance left and getInstance
        // throws.
        assertThrows(IllegalStateException.class, SpecialHandler::getInstance);
    }
}
