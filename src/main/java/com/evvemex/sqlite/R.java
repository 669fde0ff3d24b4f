package com.evvemex.sqlite;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name;

        static {
            app_name = 2131689502;
        }
    }
    public static final class xml {
        private xml() {}
        public static int file_paths;

        static {
            file_paths = 2131886081;
        }
    }
}
