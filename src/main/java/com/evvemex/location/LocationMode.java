/*
 * Tags the source of a fix on each Gps instance.
 */
package com.evvemex.location;

public enum LocationMode {
    lmGps,
    lmNetwork,
    lmWifi,
    lmBluetooth,
    lmUWB
}
