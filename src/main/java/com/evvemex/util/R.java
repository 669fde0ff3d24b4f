package com.evvemex.util;

public final class R {
    private R() {
    }

    @SuppressWarnings("CanBeFinal")
    public static final class layout {
        private layout() {
        }

        public static int activity_fullscreen_play_video = 0x7f0b001c;
        public static int dialog_info = 0x7f0b0021;
    }

    @SuppressWarnings("CanBeFinal")
    public static final class drawable {
        private drawable() {
        }

        public static int arrow = 0x7f07004f;
    }

    @SuppressWarnings("CanBeFinal")
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001e;
    }

    @SuppressWarnings("CanBeFinal")
    public static final class id {
        private id() {
        }

        public static int imJump = 0x7f080097;
        public static int lbJump = 0x7f0800a3;
        public static int vvPlayer = 0x7f080124;

        public static int dialog_message = 0x7f08006e;
        public static int dialog_title = 0x7f08006f;
        public static int dialog_button = 0x7f08006d;
    }

    @SuppressWarnings("CanBeFinal")
    public static final class style {
        private style() {
        }

        public static int Theme_Transparent_Permission = 0x7f100117;
    }

    @SuppressWarnings("CanBeFinal")
    public static final class raw {
        private raw() {
        }

        public static int clientcertificate = 0x7f0e0000;
    }
}
