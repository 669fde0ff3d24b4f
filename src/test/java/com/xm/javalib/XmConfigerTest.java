/*
 * Drives XmConfiger's whole provisioning run against a simulated device: start scans for a name,
 * the shadowed adapter reports devices, and every value the code writes to the write
 * characteristic is captured in written. The device answers through deviceSays on the notify
 * characteristic. After a success the code probes on UDP, which a loopback socket on port 48899
 * catches, and a datagram sent to port 49999 plays the device's hello. Helpers must run in order:
 * startAndFind sets gatt and service() sets notify, and only then can the link be reported up or
 * the device answer. XmConfiger is one shared instance, so every test ends by stopping it.
 */
package com.xm.javalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** BluetoothAdapter/Gatt shadows play the device over BLE, loopback UDP sockets play it on the network. */
@RunWith(RobolectricTestRunner.class)
public class XmConfigerTest {
    /**
     * Used as both the AES key and the IV by assertLayout, so its 16 bytes make AES-128, and the
     * decrypt only yields the layout if the code under test encrypts with this same key and IV.
     */
    private static final String KEY = "BLE_KEY_16_BYTES";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the lists can be filled while the test thread polls them in waitUntil.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each value set on the write characteristic, in the order written; byte 1 of the first one is
     * the packet total.
     */
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    /**
     * The newest link to the device; each startAndFind replaces it, so deviceSays and the shadow
     * calls always target the current run.
     */
    private BluetoothGatt gatt;
    /**
     * Set by each service() call, so a test that builds several services talks through the last
     * one built.
     */
    private BluetoothGattCharacteristic notify;

    /**
     * Turns each callback into one line of text so a test can compare whole event lists; a failure
     * prints its FailedState through toString, as in failed CONFIG_FAILED2.
     */
    private Callback recorder(List<String> out) {
        return new Callback() {
            public void onDeviceFound(BluetoothDevice device) { out.add("found " + device.getAddress()); }
            public void onSuccess(String did, String mac, String ip) { out.add("success " + did + " " + mac + " " + ip); }
            public void onConfiged() { out.add("configed"); }
            public void onFailed(FailedState failedState) { out.add("failed " + failedState); }
        };
    }

    /** Starts provisioning, lets the device be found and connected, and returns the packets it was sent. */
    private List<byte[]> startAndConnect(String ssid, String pass) throws Exception {
        startAndFind(ssid, pass, service());
        // Reports the link as up; everything from here to the written packets happens inside the
        // code under test and the shadow, with the service added by the connection interceptor.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // Waits for the full set: for the two-packet credentials of the first test,
        // written.get(0)[1] is 2, so it waits until two values are captured.
        waitUntil(() -> written.size() > 0 && written.size() == written.get(0)[1]);
        // A copy, since written keeps growing as the run goes on, for example with the final
        // blelink_end write.
        return new ArrayList<>(written);
    }

    /** Starts provisioning and lets the scan find the device, which offers these services; gatt is its link. */
    private void startAndFind(String ssid, String pass, BluetoothGattService... services) throws Exception {
        // Both lists are cleared here, so a test that loops over several runs checks only the
        // current one.
        events.clear();
        written.clear();
        XmConfiger.getInstance().start(ctx, ssid, pass, "XM_Plug", recorder(events));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan starts on its own schedule, so this waits for its callback to be registered
        // before playing any results.
        waitUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("Other");
        // A device with another name is offered first; the exact event list checked below proves
        // it gave no found event.
        scan.onLeScan(other, -60, new byte[0]);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // Lower case against the XM_Plug filter: the found event only appears if the name match
        // ignores case.
        shadowOf(device).setName("xm_plug");
        // Each time the code connects, the interceptor adds the given services to that link, so
        // service discovery finds exactly these.
        shadowOf(device).setGattConnectionInterceptor(g -> Arrays.stream(services).forEach(shadowOf(g)::addDiscoverableService));
        scan.onLeScan(device, -50, new byte[0]);
        assertEquals(Arrays.asList("found AA:BB:CC:DD:EE:FF"), events);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last link, because every run on this same address adds one to the device's list.
        gatt = gatts.get(gatts.size() - 1);
    }

    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(uuid("fe00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Overriding setValue records every value the code hands to the write characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fe01"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value);
                return super.setValue(value);
            }
        });
        notify = new BluetoothGattCharacteristic(uuid("fe02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The 0x2902 client configuration descriptor, through which notifications are turned on;
        // the refused-notification case makes its write fail.
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        service.addCharacteristic(notify);
        return service;
    }

    private static UUID uuid(String id) {
        // Expands a 16-bit id on the Bluetooth base UUID: 2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** The device answers on its notify characteristic. */
    private void deviceSays(String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        // The value is set on the characteristic and passed to the callback too, so the code sees
        // it whether it reads the argument or the characteristic.
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    private void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, idling the main looper each round so work the code
        // posted there runs; on timeout the failure shows the events so far.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out, events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Checks DataBuilder's plain layout: length, ssid, password, 0, checksum, zeros to the AES block. */
    private static void assertLayout(byte[] encrypted, String ssid, String pass) throws Exception {
        // NoPadding means the encrypted data must be whole 16-byte blocks, or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(KEY.getBytes()));
        byte[] plain = cipher.doFinal(encrypted);
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = pass.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte counts the two length bytes, the 0 and both strings, but not the
        // checksum: HomeNet and secret-pass-1234 give 3 + 7 + 16 = 26.
        out.write(3 + s.length + p.length);
        out.write(s.length);
        out.write(s, 0, s.length);
        out.write(p.length);
        out.write(p, 0, p.length);
        out.write(0);
        // The checksum is the byte sum of everything before it, wrapping at 256 because sum is a
        // byte.
        byte sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b;
        }
        out.write(sum);
        // Zeros up to the decrypted length: the 28 layout bytes for HomeNet are filled to 32, two
        // blocks.
        byte[] expected = Arrays.copyOf(out.toByteArray(), plain.length);
        // Without this, copyOf would cut expected down to a shorter decrypt and hide missing
        // bytes.
        assertTrue(plain.length >= out.size());
        assertArrayEquals(expected, plain);
    }

    @Before
    public void probeOnLoopback() {
        // never reset: a stopped sender may still send one probe a second later
        UDPManager.sendAddress = "127.0.0.1";
    }

    @After
    public void tearDown() {
        // Without stop, a run's scan, probes or timer would carry into the next test.
        XmConfiger.getInstance().stop();
    }

    @Test
    public void provisionsWifiOverBleAndFindsTheDeviceOnTheNetwork() throws Exception {
        // Bound where the probes go on loopback; the 3 s timeout makes a missing probe fail the
        // test instead of hanging it.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 48899))) {
            probe.setSoTimeout(3000);
            List<String> second = Collections.synchronizedList(new ArrayList<>());
            List<byte[]> packets = startAndConnect("HomeNet", "secret-pass-1234");
            // A second start while the first run is going on; its callbacks must stay silent to
            // the end, as checked at the bottom.
            XmConfiger.getInstance().start(ctx, "x", "y", "XM_Plug", recorder(second));

            // numbered packets: index, total, length, then at most 25 bytes of the AES data
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < packets.size(); i++) {
                byte[] packet = packets.get(i);
                assertEquals(i + 1, packet[0]);
                assertEquals(packet.length - 3, packet[2]);
                assertTrue(packet[2] <= 25);
                data.write(packet, 3, packet.length - 3);
            }
            // The 28 plain bytes become 32 encrypted ones, which split 25 + 7.
            assertEquals(2, packets.size());
            assertLayout(data.toByteArray(), "HomeNet", "secret-pass-1234");

            deviceSays("blelink_success");
            // On blelink_success the code writes blelink_end and reports configed; events.get(0)
            // is still the found event.
            assertEquals("blelink_end", new String(written.get(written.size() - 1)));
            assertEquals("configed", events.get(1));
            // the device leaves the link for Wi-Fi: no failure
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothGatt.STATE_DISCONNECTED);
            DatagramPacket got = new DatagramPacket(new byte[64], 64);
            probe.receive(got);
            assertEquals("devicelinkfind", new String(got.getData(), 0, got.getLength()));

            // The device's hello: mid, mac and ip come back in onSuccess in that order.
            byte[] hello = "{\"mid\":\"M-7\",\"mac\":\"AA:BB:CC:DD:EE:FF\",\"ip\":\"127.0.0.1\"}".getBytes();
            try (DatagramSocket device = new DatagramSocket()) {
                device.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), 49999));
            }
            waitUntil(() -> events.size() == 3);
            assertEquals("success M-7 AA:BB:CC:DD:EE:FF 127.0.0.1", events.get(2));

            // everything stopped: BLE closed, scan off, probes end, the 60 s timer is gone
            assertTrue(shadowOf(gatt).isClosed());
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
            probe.setSoTimeout(1500);
            // Tolerates one probe already on its way, as the note in probeOnLoopback says; a
            // second one arriving before a 1.5 s timeout fails the test.
            for (int late = 0; ; late++) {
                assertTrue("probes go on", late < 2);
                try {
                    probe.receive(got);
                } catch (SocketTimeoutException expected) {
                    break;
                }
            }
            // Moves the looper clock past the 60 s timer; no new event proves it was cancelled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(3, events.size());
            assertEquals(Collections.emptyList(), second);
        }
    }

    @Test
    public void reportsEachFailureCode() throws Exception {
        // Each reply and the FailedState it must give: fail codes 1 to 3 map to their own state,
        // while an unknown code and blelink_fail give plain CONFIG_FAILED.
        String[][] cases = {
                {"{\"flag\":\"0\",\"fail\":\"2\"}", "CONFIG_FAILED2"},
                {"{\"flag\":\"0\",\"fail\":\"1\"}", "CONFIG_FAILED1"},
                {"{\"flag\":\"0\",\"fail\":\"3\"}", "CONFIG_FAILED3"},
                {"{\"flag\":\"0\",\"fail\":\"9\"}", "CONFIG_FAILED"},
                {"blelink_fail", "CONFIG_FAILED"},
        };
        for (String[] c : cases) {
            startAndConnect("Net", "pw");
            deviceSays(c[0]);
            assertEquals(c[0], "failed " + c[1], events.get(1));
            assertTrue(shadowOf(gatt).isClosed());
        }

        // the device never answers: after 60 s on the looper's clock, and not before
        events.clear();
        XmConfiger.getInstance().start(ctx, "Net", "pw", "XM_Plug", recorder(events));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The scan never finds anything, and the looper's clock moves only through idleFor, so the
        // timeout is tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(Collections.emptyList(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("failed BLUETOOTH_CONNECT_TIMEOUT"), events);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void failsWhenTheLinkFailsBeforeTheDeviceAnswers() throws Exception {
        List<String> failed = Arrays.asList("found AA:BB:CC:DD:EE:FF", "failed CONFIG_FAILED");
        // the connection attempt ends disconnected
        startAndFind("Net", "pw", service());
        // A connect that ends disconnected counts as a failure and closes the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(failed, events);
        assertTrue(shadowOf(gatt).isClosed());

        // the device lacks the provisioning service
        startAndFind("Net", "pw", new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        assertEquals(failed, events);

        // the device refuses notifications: its descriptor write ends in GATT_FAILURE
        startAndFind("Net", "pw", service());
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Only these three callbacks reach the code under test, any other goes to the empty
        // default, and every descriptor write is reported as GATT_FAILURE.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, BluetoothGatt.GATT_FAILURE); }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        assertEquals(failed, events);
    }

    @Test
    public void scanFailsWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        List<String> out = new ArrayList<>();
        BleUtils.getInstance().startScan(ctx, "XM_Plug", new BleUtils.Callback() {
            public void onFailed(FailedState state) { out.add("failed " + state); }
            public void onDeviceFound(BluetoothDevice device) { out.add("found"); }
        });
        // Checked right after the call, so without Bluetooth support the failure is reported
        // synchronously.
        assertEquals(Arrays.asList("failed BLUETOOTH_IS_DISABLED"), out);
    }

    /** An adapter that stays off until the test turns it on, as a real one takes its time. */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return true;
        }
    }

    @Test
    @Config(shadows = SlowAdapter.class)
    public void scanStoppedWhileBluetoothTurnsOnNeverStarts() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        BleUtils.getInstance().startScan(ctx, "XM_Plug", new BleUtils.Callback() {
            public void onFailed(FailedState state) { }
            public void onDeviceFound(BluetoothDevice device) { }
        });
        // Gives startScan time to begin waiting for the adapter to come on.
        Thread.sleep(100);
        BleUtils.getInstance().stop();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Time for any pending start to run once the adapter is on; no scan callback may be
        // registered.
        Thread.sleep(700);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void dataBuilderLaysOutUtf8CredentialsInWholeAesBlocks() throws Exception {
        // 5 + 6 + 21 bytes fill exactly two blocks; UTF-8 lengths are counted in bytes
        byte[] data = new DataBuilder().setSSID("家里").setPassword("pässwörd-123456789a").setAesKey(KEY).build();
        assertEquals(0, data.length % 16);
        assertLayout(data, "家里", "pässwörd-123456789a");
    }
}
