/*
 * Two device families a device can belong to; AisDevice stores one as its type.
 */
package com.evvemex.ble.ais;

public enum AisType {
    First, Second;
}
