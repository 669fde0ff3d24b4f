/*
 * Host-side contract that LocationPlugin forwards its JavaScript actions to, with results sent
 * back through ICordovaCallback.
 */
package com.evvemex.location;

import com.evvemex.util.ICordovaCallback;

public interface INotifyCallback {
    void startTracking(ICordovaCallback cordovaCallback, String subordinate, int interval, int distanceFilter, boolean enableHighAccuracy, int backupInterval);
    void stopTracking(ICordovaCallback cordovaCallback);
    void getCurrentLocation(ICordovaCallback cordovaCallback);
    void onLocation(Gps latestGps);
}
