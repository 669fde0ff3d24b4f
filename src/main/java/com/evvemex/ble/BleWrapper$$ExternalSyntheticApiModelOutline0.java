package com.evvemex.ble;

import android.app.NotificationChannel;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.nio.file.FileSystemException;

/*
 * 版本兼容 API
 */
public final class BleWrapper$$ExternalSyntheticApiModelOutline0 {

    /**
     * Each m overload only forwards its arguments to one platform constructor and returns the new
     * object.
     */
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static WebMessage m(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static FileSystemException m(String file) {
        return new FileSystemException(file);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }
}
