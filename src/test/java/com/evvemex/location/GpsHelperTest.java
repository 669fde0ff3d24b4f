/*
 * Pins GpsHelper's WGS-84 to GCJ-02 conversion to reference results within 1e-9 degrees, checks
 * that time and mode carry over, and checks that a point outside China comes back unchanged.
 * outOfChina is probed just either side of its box: latitude 0.8293 to 55.8271 and longitude
 * 72.004 to 137.8347 count as inside.
 */
package com.evvemex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsHelperTest {

    @Test
    public void gps84ToGcj02OfKnownPoints() {
        // WGS-84 to GCJ-02 reference points (Beijing, Shanghai)
        Gps beijing = GpsHelper.gps84ToGcj02(new Gps(39.911954, 116.377817, 1234L, LocationMode.lmNetwork));
        assertEquals(39.91334545536069, beijing.getLatitude(), 1e-9);
        assertEquals(116.38404722455657, beijing.getLongitude(), 1e-9);
        assertEquals(1234L, beijing.getTime());
        assertEquals(LocationMode.lmNetwork, beijing.getMode());
        Gps shanghai = GpsHelper.gps84ToGcj02(31.1774276, 121.5272106);
        assertEquals(31.17530398364597, shanghai.getLatitude(), 1e-9);
        assertEquals(121.531541859215, shanghai.getLongitude(), 1e-9);
        Gps berlin = GpsHelper.gps84ToGcj02(52.52, 13.405);
        // Compared with ==: outside the box no offset is added at all.
        assertTrue(berlin.getLatitude() == 52.52 && berlin.getLongitude() == 13.405);
    }

    @Test
    public void outOfChinaAtTheBoxEdges() {
        assertFalse(GpsHelper.outOfChina(0.8293, 72.004));
        assertFalse(GpsHelper.outOfChina(55.8271, 137.8347));
        assertTrue(GpsHelper.outOfChina(0.8292, 100));
        assertTrue(GpsHelper.outOfChina(55.8272, 100));
        assertTrue(GpsHelper.outOfChina(30, 72.0039));
        assertTrue(GpsHelper.outOfChina(30, 137.8348));
        assertFalse(GpsHelper.outOfChina(new Gps(39.9, 116.4)));
    }
}
