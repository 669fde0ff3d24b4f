/*
 * Wraps Android's LocationManager for two uses: continuous tracking between start and stop, and
 * single fixes through getCurrentLocation. Both first check that the needed providers are enabled,
 * opening a settings prompt if not. They then ask for permission through PermissionHelper and only
 * register listeners once it is granted. Every fix is passed through GpsHelper.gps84ToGcj02 before
 * it reaches a caller: tracking fixes go to the IGpsHandler, single fixes to the success handler.
 * _locationManager is fetched lazily by the check methods, so the constructor call to
 * openLocationSetting sets it before any start.
 */
package com.evvemex.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.evvemex.util.IErrorHandler;
import com.evvemex.util.ISuccessHandler;
import com.evvemex.util.PermissionHandler;
import com.evvemex.util.PermissionHelper;
import com.evvemex.util.PermissionSetting;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationProvider {
    static final String _TAG = "LocationProvider";
    Context _context;
    LocationManager _locationManager;
    Location _location;

    /**
     * Last fix answered by getCurrentLocation; it is cleared at the start of each request.
     */
    Gps _realtimeGps;
    IGpsHandler _handler;

    LocationListener _gpsLocationListener;
    LocationListener _networkLocationListener;
    /**
     * True from start until stop, or until a failed start resets it; it stops a second start from
     * registering listeners twice.
     */
    boolean _running;
    /**
     * True means GPS must be enabled. False means GPS or network is enough.
     */
    boolean _forceUseGps;

    /**
     * Set while a getCurrentLocation request is waiting, so an overlapping request fails at once
     * instead of registering more listeners.
     */
    AtomicBoolean _isGetting;

    public LocationProvider(Context context, IGpsHandler handler) {
        // GPS is required unless the three-argument constructor says otherwise.
        this(context, handler, true);
    }

    public LocationProvider(Context context, IGpsHandler handler, boolean forceUseGPS) {
        _context = context;
        _handler = handler;
        _forceUseGps = forceUseGPS;
        _running = false;
        _isGetting = new AtomicBoolean(false);
        // Also initializes _locationManager through the provider checks it makes.
        openLocationSetting();
    }

    public void start(int updateInterval, int updateDistance, ISuccessHandler success, IErrorHandler error) {
        if (!_running) {
            _running = true;
            openLocationSetting();
            // Provider states are read once here and captured. The listeners registered after the
            // permission prompt follow these values even if settings change meanwhile.
            final boolean gpsLocationIsOpen = checkGpsLocationIsOpen();
            final boolean networkLocationIsOpen = checkNetworkLocationIsOpen();
            // Example: with GPS required and only network enabled, the condition is false, so
            // _running is reset and start ends with an error.
            if ((_forceUseGps && gpsLocationIsOpen) || (!_forceUseGps && (gpsLocationIsOpen || networkLocationIsOpen))) {
            } else {
                _running = false;
                if (error != null) error.onHandle("请按提示设置位置信息选项!");
                return;
            }
            // Negative values are clamped to 0, which asks for updates as often as the provider
            // gives them.
            updateInterval = updateInterval < 0 ? 0 : updateInterval;
            updateDistance = updateDistance < 0 ? 0 : updateDistance;
            final int theDelay = updateInterval;
            final int theDistance = updateDistance;
            PermissionHelper helper = new PermissionHelper(_context, PermissionSetting._global.get("location"));
            helper.setPermissionHandler(new PermissionHandler() {
                @Override
                public void onPermissionGranted(String permissionName) {
                    Log.d(_TAG, "权限已获取!");
                    // stop() came while the permission prompt was up: nothing is registered.
                    if (!_running) {
                        if (error != null) error.onHandle("定位已停止!");
                        return;
                    }
                    try {
                        if(gpsLocationIsOpen) {
                            // When both providers are on, both listeners are registered and the
                            // handler gets fixes from each.
                            startGpsLocation(theDelay, theDistance);
                        }
                        if(networkLocationIsOpen) {
                            startNetworkLocation(theDelay, theDistance);
                        }
                        if (success != null) success.onHandle("ok");
                    } catch (Exception ex) {
                        // Removes the GPS updates already registered when the network start throws.
                        stop();
                        if (error != null) error.onHandle(ex.getMessage());
                    }
                }

                @Override
                public void onPermissionDenied(String groupName, ArrayList<String> declinedPermissions) {
                    _running = false;
                    if (error != null) error.onHandle("未获取访问权限!");
                }
            });
            helper.check("default");
        }
    }

    /**
     * Picks a fine-accuracy provider by criteria, delivers its last known fix at once, then
     * registers the reusable GPS listener for updates.
     */
    private void startGpsLocation(int updateInterval, int updateDistance) throws SecurityException {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // enabledOnly is true, so only a provider that is enabled now can be chosen.
        String bestProvider = _locationManager.getBestProvider(criteria, true);
        Log.i(_TAG, "bestProvider = " + bestProvider);
        // The listener is made once and kept until stop() clears it, so a restart creates a new
        // one.
        if (_gpsLocationListener == null) {
            _gpsLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location newLocation) {
                    Log.i(_TAG, newLocation.toString());
                    // Fixes on this listener are tagged lmGps whichever provider the criteria
                    // select.
                    notifyLocation(newLocation, LocationMode.lmGps);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    Log.i(_TAG, "onStatusChanged");//位置状态发生改变
                }

                @Override
                public void onProviderEnabled(String s) {
                    Log.i(_TAG, s + " enabled");//重新启用

                }

                @Override
                public void onProviderDisabled(String s) {
                    Log.i(_TAG, s + " disabled");
                }
            };
        }
        final Location location = _locationManager.getLastKnownLocation(bestProvider);
        // The cached fix is sent before updates begin, so the handler may get a stale position
        // first; notifyLocation skips null.
        notifyLocation(location, LocationMode.lmGps);
        // The main looper runs the callbacks on the UI thread, whatever thread start ran on.
        _locationManager.requestLocationUpdates(updateInterval, updateDistance, criteria, _gpsLocationListener, Looper.getMainLooper());
    }

    /**
     * Same flow as startGpsLocation, but coarse accuracy with cost allowed; fixes are tagged
     * lmNetwork.
     */
    private void startNetworkLocation(int updateInterval, int updateDistance) throws SecurityException {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String bestProvider = _locationManager.getBestProvider(criteria, true);
        Log.i(_TAG, "bestProvider = " + bestProvider);
        if (_networkLocationListener == null) {
            _networkLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location newLocation) {
                    Log.i(_TAG, newLocation.toString());
                    notifyLocation(newLocation, LocationMode.lmNetwork);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    Log.i(_TAG, "onStatusChanged");//位置状态发生改变
                }

                @Override
                public void onProviderEnabled(String s) {
                    Log.i(_TAG, s + " enabled");//重新启用

                }

                @Override
                public void onProviderDisabled(String s) {
                    Log.i(_TAG, s + " disabled");
                }
            };
        }
        final Location location = _locationManager.getLastKnownLocation(bestProvider);
        notifyLocation(location, LocationMode.lmNetwork);
        _locationManager.requestLocationUpdates(updateInterval, updateDistance, criteria, _networkLocationListener, Looper.getMainLooper());
    }

    /**
     * Converts a fix and hands it to the handler. Null locations are ignored.
     */
    private void notifyLocation(Location location, LocationMode mode) {
        if (location != null) {
            try {
                if (_handler != null) {
                    Gps gps = GpsHelper.gps84ToGcj02(new Gps(location.getLatitude(), location.getLongitude(), location.getTime(), mode));

                    _handler.onReceive(gps);
                }
            } finally {
                // The finally block records the raw fix even when the handler throws; the
                // exception still reaches the caller.
                _location = location;
            }
        }
    }

    /**
     * Only acts while running; removing both listeners and nulling them lets the next start
     * register fresh ones. A second call does nothing.
     */
    public void stop() {
        if (_running) {
            _running = false;
            if (_locationManager != null) {
                if (_gpsLocationListener != null) {
                    _locationManager.removeUpdates(_gpsLocationListener);
                    _gpsLocationListener = null;
                }
                if(_networkLocationListener != null) {
                    _locationManager.removeUpdates(_networkLocationListener);
                    _networkLocationListener = null;
                }
            }
        }
    }

    /**
     * Fires success at most once with the first fix from either provider, or an error when none
     * comes within 30 s. It does not depend on start() or _running.
     */
    public void getCurrentLocation(ISuccessHandler success, IErrorHandler error) {
        openLocationSetting();
        final boolean gpsLocationIsOpen = checkGpsLocationIsOpen();
        final boolean networkLocationIsOpen = checkNetworkLocationIsOpen();
        if((_forceUseGps && gpsLocationIsOpen) || (!_forceUseGps && (gpsLocationIsOpen || networkLocationIsOpen))) {
        } else {
            if(error != null) error.onHandle("请按提示设置位置信息选项!");
            return;
        }
        PermissionHelper helper = new PermissionHelper(_context, PermissionSetting._global.get("location"));
        helper.setPermissionHandler(new PermissionHandler() {
            @Override
            public void onPermissionGranted(String permissionName) {
                Log.d(_TAG, "权限已获取!");
                try {
                    // The check and the set are separate steps, so the flag guards sequential
                    // overlap, not concurrent threads.
                    if(_isGetting.get()) throw new Exception("正在获取位置！");
                    _isGetting.set(true);
                    // One guard per request: the first of its two fixes, or the timeout below,
                    // answers it, and what comes later, even from an earlier request, is dropped.
                    final AtomicBoolean answered = new AtomicBoolean(false);
                    _realtimeGps = null;
                    boolean started = false;
                    try {
                        // A null looper makes the single update arrive on the calling thread's
                        // looper.
                        _locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location newLocation) {
                                if(answered.compareAndSet(false, true)) {
                                    _isGetting.set(false);
                                    _realtimeGps = GpsHelper.gps84ToGcj02(new Gps(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getTime(), LocationMode.lmGps));
                                    if(success != null) success.onHandle(_realtimeGps);
                                }
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                Log.i(_TAG, "onStatusChanged");
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                Log.i(_TAG, provider + " enabled");//重新启用
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                                Log.i(_TAG, provider + " disabled");
                            }
                        }, null);
                        started = true;
                    } catch(SecurityException ex) {
                    }
                    try {
                        _locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location newLocation) {
                                if(answered.compareAndSet(false, true)) {
                                    _isGetting.set(false);
                                    _realtimeGps = GpsHelper.gps84ToGcj02(new Gps(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getTime(), LocationMode.lmNetwork));
                                    if(success != null) success.onHandle(_realtimeGps);
                                }
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                Log.i(_TAG, "onStatusChanged");
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                Log.i(_TAG, provider + " enabled");//重新启用
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                                Log.i(_TAG, provider + " disabled");
                            }
                        }, null);
                        started = true;
                    } catch(SecurityException ex) {
                    }
                    if(!started) {
                        throw new Exception("定位失败!");
                    }
                    // Neither provider may deliver a fix (no signal, provider off): the request then
                    // ends with an error after 30 s.
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(answered.compareAndSet(false, true)) {
                                _isGetting.set(false);
                                if(error != null) error.onHandle("定位超时!");
                            }
                        }
                    }, 30000);
                } catch (Exception ex) {
                    // Clears the busy flag so a later request can run, including when this request
                    // was rejected as overlapping.
                    _isGetting.set(false);
                    if(error != null) error.onHandle(ex.getMessage());
                }
            }

            @Override
            public void onPermissionDenied(String groupName, ArrayList<String> declinedPermissions) {
                // Unlike start, nothing here needs resetting; _isGetting was never set.
                if(error != null) error.onHandle("未获取访问权限!");
            }
        });
        helper.check("default");
    }

    /**
     * Lazily fetches the system LocationManager; both check methods share it, so whichever runs
     * first initializes it.
     */
    private boolean checkGpsLocationIsOpen() {
        if(_locationManager == null) {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        }

        if(_locationManager != null){
            return _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//gps定位
        }
        return false;
    }

    private boolean checkNetworkLocationIsOpen() {
        if(_locationManager == null) {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        }

        if(_locationManager != null){
            return _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * Returns quietly when the provider rule holds. Otherwise it shows a cancelable dialog whose
     * confirm button opens the system location settings. The caller does not wait for the dialog,
     * and the checks that follow still see the old settings.
     */
    private void openLocationSetting() {
        final boolean gpsLocationIsOpen = checkGpsLocationIsOpen();
        final boolean networkLocationIsOpen = checkNetworkLocationIsOpen();
        if((_forceUseGps && gpsLocationIsOpen) || (!_forceUseGps && (gpsLocationIsOpen || networkLocationIsOpen))) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("设置提示");
        // The GPS clause is added to the message only when GPS is required.
        builder.setMessage("即将进入位置信息设置项，请开启位置服务" + (_forceUseGps ? "并启用GPS定位" : "") + "！");
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                _context.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
