package com.evvemex.ble.ais;

import com.evvemex.ble.BleWrapper;

// SKELETON: to be written (issue 8)
public class AisWrapper extends BleWrapper {
    public static final byte[] _clientId = new byte[6];
}
