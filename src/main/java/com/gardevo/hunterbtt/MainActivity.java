package com.gardevo.hunterbtt;

import android.os.Bundle;

import com.evvemex.frame.InjectActivity;
import com.evvemex.util.RunSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: loads the shipped settings, then starts the Cordova host.
 */
public class MainActivity extends InjectActivity {

    /** The settings file shipped in assets. */
    public static final String SETTING_FILE = "setting.json";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try (InputStream in = getAssets().open(SETTING_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            RunSetting.setConfig(new JSONObject(out.toString("UTF-8")), this);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + SETTING_FILE, e);
        }
        super.onCreate(savedInstanceState);
    }
}
