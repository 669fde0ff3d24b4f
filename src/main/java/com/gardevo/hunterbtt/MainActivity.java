/*
 * Reads the shipped settings into RunSetting before the inherited onCreate runs, then binds
 * LocationService for as long as the activity lives and unbinds it in onDestroy. The connection's
 * callbacks are empty: nothing is read from the binder, and the bind exists only so the service is
 * created and kept.
 */
package com.gardevo.hunterbtt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.evvemex.frame.InjectActivity;
import com.evvemex.location.LocationService;
import com.evvemex.util.RunSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: loads the shipped settings, then starts the Cordova host. It keeps
 * LocationService (and its wake lock) bound while it lives.
 */
public class MainActivity extends InjectActivity {

    /** The settings file shipped in assets. */
    public static final String SETTING_FILE = "setting.json";

    private final ServiceConnection _locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The whole file is read before super.onCreate, so the inherited setup already sees the
        // config. A missing or malformed file stops the launch with IllegalStateException rather
        // than letting it run without settings.
        try (InputStream in = getAssets().open(SETTING_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at end of stream. The bytes are
            // decoded as UTF-8 only once they are all collected, so a multi-byte character split
            // across two chunks still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            RunSetting.setConfig(new JSONObject(out.toString("UTF-8")), this);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + SETTING_FILE, e);
        }
        super.onCreate(savedInstanceState);
        // Bound after super.onCreate and unbound in onDestroy before super.onDestroy, so each
        // activity instance makes exactly one bind and one unbind.
        bindService(new Intent(this, LocationService.class), _locationConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(_locationConnection);
        super.onDestroy();
    }
}
