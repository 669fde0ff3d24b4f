package com.evvemex.sys;

public final class R {
    private R() {}
}
