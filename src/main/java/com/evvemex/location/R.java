package com.evvemex.location;

public final class R {
    private R() {}
}
