package com.evvemex.notify;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int message = 2131165305;
    }
}
