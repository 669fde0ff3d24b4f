/*
 * Runs the Location plugin through AppHost, with ShadowLocationManager supplying fixes and an HTTP
 * server started from the StubServer class receiving uploads. start sets provider state and
 * permissions, builds the host and empties gis_info through the SQLite plugin. serve points
 * web.root.url and the token key in the settings at that server, and fix posts one location and
 * pumps the host. Fixes must reach the page in GCJ-02, be stored in gis_info, and be uploaded and
 * then deleted; stored and uploaded poll for results because uploading happens asynchronously.
 */
package com.evvemex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.evvemex.util.PermissionActivity;
import com.evvemex.util.RunSetting;
import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Location plugin as MainActivity registers it: fixes from ShadowLocationManager, uploads to
 * the stub server (stubs/server) on an ephemeral port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocationPluginTest {
    private final List<String> lines = new ArrayList<>();
    private ShadowLocationManager locations;
    private AppHost host;
    private HttpServer server;
    private String root;

    /** Location on or off, the permissions granted or not, then the app started. */
    private void start(boolean gpsOn, boolean granted) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Provider state is set before AppHost starts, so the plugin sees it from its first
        // request. The network provider is off unless a test turns it on.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        }
        host = new AppHost(lines);
        // Empties gis_info so row counts start at zero, then drops that answer from lines.
        host.exec("SQLite", "execSQL", "[\"delete from gis_info\",\"gis\",\"store\"]");
        lines.clear();
    }

    /** Starts the stub server and points web.root.url at it; a wrong token key makes it refuse uploads. */
    private void serve(String tokenKey) throws Exception {
        if (server == null) {
            // Loaded by name and started on port 0 so the system picks a free port, serving from
            // stubs/server/data. Later calls reuse the running server.
            server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, String.class, boolean.class)
                    .invoke(null, 0, "stubs/server/data", false);
            root = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        JSONObject setting = new JSONObject(read(host.activity.getAssets().open("setting.json")));
        // Changes only root.url and token.key in the shipped setting.json, then applies the result
        // with RunSetting.setConfig, the same call MainActivity makes at launch.
        setting.getJSONObject("web").put("root.url", root).getJSONObject("token").put("key", tokenKey);
        RunSetting.setConfig(setting, host.activity);
    }

    @After
    public void stop() throws Exception {
        // Stops any tracking before the server shuts down and frees its port.
        if (host != null) host.exec("Location", "stopTracking", "[\"u1\"]");
        if (server != null) server.stop(0);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JSONArray get(String path) throws Exception {
        return new JSONArray(read(new URL(root + path).openStream()));
    }

    private void fix(double lat, double lng, long time) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, time);
    }

    private void fix(String provider, double lat, double lng, long time) {
        // Moves the clock forward 2 s and stamps the fix with the new elapsed time, so each fix is
        // newer than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // pump lets the main looper deliver the fix to the plugin before the test reads lines.
        host.pump();
    }

    /**
     * Rows in gis_info, read through the SQLite plugin (DatabaseHelper is one per app), once there
     * are this many or after 10 s.
     */
    private int stored(int awaited) throws Exception {
        int count = -1;
        // Queries up to 200 times, 50 apart, and returns the last count even when it never
        // matched, so the caller's assertEquals shows the real number.
        for (int i = 0; i < 200 && count != awaited; i++) {
            if (i > 0) host.waitFor(50);
            lines.clear();
            host.exec("SQLite", "querySQL", "[\"select count(*) as n from gis_info\",\"gis\",\"store\"]");
            // The JSON begins at the line's first {, after the "SQLite.querySQL OK" prefix;
            // rows[0].n holds the count.
            count = new JSONObject(lines.get(0).substring(lines.get(0).indexOf('{'))).getJSONArray("rows").getJSONObject(0).getInt("n");
        }
        return count;
    }

    /** Waits up to 10 s for the server to hold this many uploaded rows. */
    private JSONArray uploaded(int count) throws Exception {
        // The server lists every row it accepted. Like stored, this returns whatever is there when
        // the wait ends.
        JSONArray rows = get("/Common/UploadGis");
        for (int i = 0; i < 200 && rows.length() < count; i++) {
            host.waitFor(50);
            rows = get("/Common/UploadGis");
        }
        return rows;
    }

    @Test
    public void startTrackingDeliversFixesAndUploadsThem() throws Exception {
        start(true, true);
        serve("hunterbtt-token-key");
        // Arguments: id u1, category field-a, 1000, 0, upload on, and 50 as the maximum upload
        // count.
        host.exec("Location", "startTracking", "[\"u1\",\"field-a\",1000,0,true,50]");
        assertEquals("[Location.startTracking OK \"ok\"]", lines.toString());
        lines.clear();
        fix(39.9, 116.4, 1700000000000L);
        fix(31.2, 121.5, 1700000002000L);
        Gps first = GpsHelper.gps84ToGcj02(39.9, 116.4), second = GpsHelper.gps84ToGcj02(31.2, 121.5);
        // The point lies inside China, so the converted coordinates differ from the raw ones, and
        // the assertions below really see the conversion.
        assertTrue(first.getLatitude() != 39.9 && first.getLongitude() != 116.4);
        assertEquals(lines.toString(), 2, lines.size());
        // The page gets one injected onLocation call per fix: GCJ-02 coordinates, mode lmGps for
        // the GPS provider, and the fix's own time.
        assertEquals("inject (function(){try{dispatcher.onLocation({lat:" + first.getLatitude() + ",lng:" + first.getLongitude()
                + ",mode:\"lmGps\",timestamp:1700000000000});}catch(e){}})();", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains("{lat:" + second.getLatitude() + ",lng:" + second.getLongitude()));

        // Uploaded rows carry the category, mode, converted coordinates and fix time. Once the
        // rows are accepted, gis_info is empty again.
        JSONArray rows = uploaded(2);
        assertEquals(rows.toString(), 2, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("field-a", row.getString("category"));
        assertEquals("lmGps", row.getString("mode"));
        assertEquals(first.getLatitude(), row.getDouble("lat"), 1e-9);
        assertEquals(first.getLongitude(), row.getDouble("lng"), 1e-9);
        assertEquals(1700000000000L, row.getLong("timestamp"));
        assertEquals(1700000002000L, rows.getJSONObject(1).getLong("timestamp"));
        assertEquals(0, stored(0));
    }

    @Test
    public void refusedSlicesStayAndMaxUploadCountBelowOneIsFifty() throws Exception {
        start(true, true);
        serve("another-key");
        // A maximum upload count of 0 is taken as 50.
        host.exec("Location", "startTracking", "[\"u1\",\"field-b\",1000,0,true,0]");
        // Inserts 51 rows directly with a recursive CTE, timestamps 1 to 51, so the set waiting
        // for upload is known exactly.
        host.exec("SQLite", "execSQL", "[\"with recursive n(i) as (select 1 union all select i + 1 from n where i < 51) "
                + "insert into gis_info(category,mode,lat,lng,address,timestamp) select 'field-b','lmGps',30,110,'',i from n\",\"gis\",\"store\"]");
        // each pass posts a slice of 50 and one of 1; refused, the rows stay
        String sizes = "";
        for (int wait = 0; wait < 200 && !sizes.contains("50,1,"); wait++) {
            host.waitFor(50);
            JSONArray requests = get("/stub/requests");
            sizes = "";
            for (int i = 0; i < requests.length(); i++) {
                JSONObject params = requests.getJSONObject(i).getJSONObject("params");
                if (params.has("jsonInfo")) sizes += new JSONArray(params.getString("jsonInfo")).length() + ",";
            }
        }
        // Every pass is refused, so the slice sizes repeat as 50 then 1. A pass caught halfway may
        // end the list with a lone 50.
        assertTrue(sizes, sizes.matches("(50,1,)+(50,)?"));
        // Refused slices are kept in gis_info.
        assertEquals(51, stored(51));
        // With the right key, the next pass uploads all 51 rows and empties the table.
        serve("hunterbtt-token-key");
        assertEquals(51, uploaded(51).length());
        assertEquals(0, stored(0));
    }

    @Test
    public void stopTrackingEndsTheFixes() throws Exception {
        start(true, true);
        host.exec("Location", "startTracking", "[\"u1\",\"field-a\",1000,0,true,50]");
        fix(39.9, 116.4, 1700000000000L);
        lines.clear();
        host.exec("Location", "stopTracking", "[\"u1\"]");
        fix(39.8, 116.3, 1700000002000L);
        // After stopTracking, the new fix produces no onLocation; only the stop answer is
        // recorded.
        assertEquals("[Location.stopTracking OK \"ok\"]", lines.toString());
        // tracking again with upload off: its first fix, the last known one, is not stored
        host.exec("Location", "startTracking", "[\"u1\",\"field-c\",1000,0,false,50]");
        // The one row is the fix taken while the first tracking ran. Neither the fix after
        // stopTracking nor the replayed last-known fix adds another.
        assertEquals(1, stored(1));
    }

    @Test
    public void getCurrentLocationAnswersTheFirstFix() throws Exception {
        start(true, true);
        host.exec("Location", "getCurrentLocation", "[]");
        // getCurrentLocation answers only when a fix arrives, and only once: the second fix must
        // not answer again.
        assertEquals(0, lines.size());
        fix(39.9, 116.4, 1700000000000L);
        fix(39.8, 116.3, 1700000002000L);
        assertEquals("[" + currentLocationOk(39.9, 116.4, "lmGps", 1700000000000L) + "]", lines.toString());
    }

    /** getCurrentLocation's answer for a WGS-84 fix: the fix in GCJ-02, its mode and time. */
    private static String currentLocationOk(double lat, double lng, String mode, long time) throws Exception {
        Gps gcj = GpsHelper.gps84ToGcj02(lat, lng);
        return "Location.getCurrentLocation OK " + new JSONObject().put("lat", gcj.getLatitude()).put("lng", gcj.getLongitude())
                .put("mode", mode).put("timestamp", time);
    }

    @Test
    public void getCurrentLocationAnswersANewRequestWhileAnEarlierOnesUpdateIsPending() throws Exception {
        start(true, true);
        // With the network provider on, the second request is answered by a network fix, mode
        // lmNetwork, while the first request's update may still be pending; exactly one answer is
        // expected.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.exec("Location", "getCurrentLocation", "[]");
        fix(39.9, 116.4, 1700000000000L);
        lines.clear();
        host.exec("Location", "getCurrentLocation", "[]");
        fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5, 1700000002000L);
        assertEquals("[" + currentLocationOk(31.2, 121.5, "lmNetwork", 1700000002000L) + "]", lines.toString());
    }

    @Test
    public void getCurrentLocationWithoutAFixFailsAfterThirtySeconds() throws Exception {
        start(true, true);
        host.exec("Location", "getCurrentLocation", "[]");
        // Idles the main looper for 30 s so the plugin's timeout fires; a later request must still
        // be answered by a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.pump();
        assertEquals("[Location.getCurrentLocation ERROR \"定位超时!\"]", lines.toString());
        lines.clear();
        host.exec("Location", "getCurrentLocation", "[]");
        fix(39.9, 116.4, 1700000000000L);
        assertTrue(lines.toString(), lines.get(0).startsWith("Location.getCurrentLocation OK {"));
    }

    @Test
    public void getCurrentLocationWithLocationOffPrompts() throws Exception {
        start(false, true);
        host.exec("Location", "getCurrentLocation", "[]");
        // With GPS off, the request fails at once and a dialog is shown; its positive button opens
        // the location source settings.
        assertEquals("[Location.getCurrentLocation ERROR \"请按提示设置位置信息选项!\"]", lines.toString());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("即将进入位置信息设置项，请开启位置服务并启用GPS定位！", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void getCurrentLocationWithPermissionDenied() throws Exception {
        start(true, false);
        host.exec("Location", "getCurrentLocation", "[]");
        // Missing permissions start PermissionActivity with the permissions and a request code as
        // extras. The test builds that activity and answers every permission as denied.
        Intent request = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<PermissionActivity> asking = Robolectric.buildActivity(PermissionActivity.class, request).setup();
        String[] permissions = request.getStringArrayExtra("permissions");
        int[] denied = new int[permissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        lines.clear();
        asking.get().onRequestPermissionsResult(request.getIntExtra("requestCode", 0), permissions, denied);
        host.pump();
        assertEquals("[Location.getCurrentLocation ERROR \"未获取访问权限!\"]", lines.toString());
    }

    @Test
    public void theAppHoldsLocationServiceAndItsWakeLockWhileItRuns() throws Exception {
        start(true, true);
        // Starting the app binds LocationService, which holds a wake lock with this tag.
        // Destroying the activity unbinds the service, and the lock is released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("LocationService:wakelock", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        host.controller.pause().stop().destroy();
        host.pump();
        assertFalse(lock.isHeld());
    }
}
