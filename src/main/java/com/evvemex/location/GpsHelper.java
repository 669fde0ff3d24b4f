/*
 * Shifts a latitude and longitude pair by an offset built from two polynomial-plus-sine series. A
 * point outside a fixed latitude and longitude box is returned unshifted. transformLat and
 * transformLon give raw offsets measured from the point (35, 105). The coordinate overload of
 * gps84ToGcj02 scales those offsets into degrees, using latitude-dependent terms built from the
 * two constants, and the Gps overload keeps time and mode.
 */
package com.evvemex.location;

public class GpsHelper {
    static final double pi = 3.14159265358979324;
    static final double SEMI_MAJOR_AXIS = 6378245.0;


    static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /**
     * Adds an offset to a coordinate. The result keeps time 0 and mode lmGps.
     */
    public static Gps gps84ToGcj02(double latitude, double longitude) {
        Gps gps = new Gps(latitude, longitude);
        // Outside the box the input comes back as is: for (60.0, 10.0), 60.0 is above 55.8271, so
        // no shift is applied.
        if (outOfChina(latitude, longitude)) return gps;
        // Both series take x as longitude minus 105 and y as latitude minus 35, so the point (35,
        // 105) enters them as (0, 0).
        double dLat = transformLat(longitude - 105.0, latitude - 35.0);
        double dLon = transformLon(longitude - 105.0, latitude - 35.0);
        double radLat = latitude / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The denominators turn the raw series values into degrees. The longitude step also
        // divides by cos(radLat), so the same raw value gives a larger longitude shift at higher
        // latitudes.
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat) * pi);
        gps._latitude = latitude + dLat;
        gps._longitude = longitude + dLon;
        return gps;
    }

    public static Gps gps84ToGcj02(Gps gps84) {
        Gps gps = gps84ToGcj02(gps84._latitude, gps84._longitude);
        // The coordinate overload starts from time 0 and lmGps, so the source's mode and time are
        // copied back here.
        gps._mode = gps84._mode;
        gps._time = gps84._time;
        return gps;
    }

    public static boolean outOfChina(Gps gps) {
        return outOfChina(gps._latitude, gps._longitude);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    public static boolean outOfChina(double latitude, double longitude) {
        // The bounds themselves count as inside: a longitude of exactly 72.004 still gets shifted.
        return (longitude < 72.004 || longitude > 137.8347) || ((latitude < 0.8293 || latitude > 55.8271));
    }
}
