/*
 * Bound Android service that keeps the CPU awake while a client is bound. onCreate creates a
 * partial wake lock, onBind acquires it and onDestroy releases it. It also publishes itself
 * through a static field and a local Binder, so same-process code can reach the instance directly.
 */
package com.evvemex.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class LocationService extends Service {
    static String _TAG = "LocationService";

    /**
     * Set in onCreate and never cleared, so getInstance returns null until the service has been
     * created.
     */
    private static LocationService _singleton;
    private final IBinder _binder = new LocalBinder();
    private PowerManager _powerManager;
    PowerManager.WakeLock _wakeLock;

    public static LocationService getInstance() {
        return _singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _singleton = this;
        _powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. ON_AFTER_RELEASE makes
        // the release count as user activity.
        _wakeLock = _powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "LocationService:wakelock");
        Log.w(_TAG, "[#] LocationService.java - CREATE = onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(_TAG, "[#] LocationService.java - START = onStartCommand");
        // Started commands only log; START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The isHeld check keeps repeated binds from stacking acquisitions, so the single release
        // in onDestroy is enough.
        if(_wakeLock != null && !_wakeLock.isHeld()) {
            _wakeLock.acquire();
            Log.w(_TAG, "[#] LocationService.java - WAKELOCK acquired");
        }
        Log.w(_TAG, "[#] LocationService.java - BIND = onBind");
        return _binder;
    }

    @Override
    public void onDestroy() {
        if(_wakeLock != null && _wakeLock.isHeld()) {
            _wakeLock.release();
            Log.w(_TAG, "[#] LocationService.java - WAKELOCK released");
        }
        Log.w(_TAG, "[#] LocationService.java - DESTROY = onDestroy");
        super.onDestroy();
    }

    /**
     * Gives bound clients in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
        public LocationService getServiceInstance() {
            return LocationService.this;
        }
    }
}
