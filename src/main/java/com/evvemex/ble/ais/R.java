package com.evvemex.ble.ais;

public final class R {
    private R(){}
}
