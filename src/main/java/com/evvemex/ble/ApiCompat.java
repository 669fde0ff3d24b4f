/*
 * Gathers static factories that each pass their arguments to one constructor, so other code can
 * build NotificationChannel, TracingConfig.Builder, WebMessage and FileSystemException objects
 * through one class.
 */
package com.evvemex.ble;

import android.app.NotificationChannel;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.nio.file.FileSystemException;

/*
 * 版本兼容 API
 */
public final class ApiCompat {

    /**
     * Each new... method only forwards its arguments to one platform constructor and returns the
     * new object.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static FileSystemException newFileSystemException(String file) {
        // The one-argument FileSystemException constructor leaves the other file and the reason
        // null, so getMessage gives just this file name.
        return new FileSystemException(file);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }
}
