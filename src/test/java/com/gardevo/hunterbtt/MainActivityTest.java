/*
 * Starts the app through AppHost, with RecordingWebView shadowing the web view, and checks that
 * settings are loaded, plugin calls are answered and the back key reaches the page. Each exec or
 * back adds one line to the list passed to AppHost.
 */
package com.gardevo.hunterbtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvemex.util.RunSetting;
import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void startsWithSettingsPluginsAndBackKey() throws Exception {
        List<String> lines = new ArrayList<>();
        AppHost host = new AppHost(lines);

        // Neither value is set by the test itself; both are already in place once the app has
        // started.
        assertEquals("http://127.0.0.1:8770", RunSetting.get("web", "root.url"));
        assertNotNull(RunSetting.getInternalSSLInfo());
        host.exec("Notify", "getShareUrl", "[]");
        host.back();
        assertEquals("Notify.getShareUrl OK \"\"", lines.get(0));
        assertTrue(lines.toString(), lines.get(1).contains("framework.onKeypressBack()"));

        // config.xml's plugins are registered: an unknown action reaches the plugin itself
        lines.clear();
        for (String service : new String[]{"Notify", "Location", "SQLite", "PhotoPick", "Print", "Ble"}) {
            host.exec(service, "noSuchAction", "[]");
        }
        host.exec("NoSuchService", "noSuchAction", "[]");
        // One line per call: the six registered plugins answer without CLASS_NOT_FOUND_EXCEPTION,
        // and the unregistered service answers with it.
        assertEquals(lines.toString(), 7, lines.size());
        for (int i = 0; i < 6; i++) {
            assertTrue(lines.get(i), !lines.get(i).contains("CLASS_NOT_FOUND_EXCEPTION"));
        }
        assertTrue(lines.get(6), lines.get(6).contains("CLASS_NOT_FOUND_EXCEPTION"));
    }
}
