/*
 * Holds one position fix: latitude and longitude in degrees, a millisecond timestamp and the
 * LocationMode that produced it. Its fields are package-private, so GpsHelper writes the shifted
 * coordinates straight into them.
 */
package com.evvemex.location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Gps {
    double _latitude;
    double _longitude;
    long _time;
    LocationMode _mode;

    /**
     * Time 0 means no timestamp; with it getLocationTime returns an empty string.
     */
    public Gps(double latitude, double longitude) {
        this(latitude, longitude, 0, LocationMode.lmGps);
    }

    public Gps(double latitude, double longitude, long time, LocationMode mode) {
        _latitude = latitude;
        _longitude = longitude;
        _time = time;
        _mode = mode;
    }

    public double getLatitude() { return _latitude; }
    public void setLatitude(double latitude) { _latitude = latitude; }
    public double getLongitude() { return _longitude; }
    public void setLongitude(double longitude) { _longitude = longitude; }
    public long getTime() { return _time; }

    public void setTime(long time) { _time = time; }

    public LocationMode getMode() { return _mode; }
    public void setMode(LocationMode mode) { _mode = mode; }

    public String getLocationTime() {
        if(_time == 0) {
            return "";
        } else {
            Date date = new Date(_time);
            // Gives fourteen digits, year down to second with no separators, in the JVM's default
            // time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            return formatter.format(date);
        }
    }
}
