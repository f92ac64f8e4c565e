package net.sybetec.choptorch;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_dark = 0x7f020002;
        public static int primary = 0x7f020012;
        public static int surface_dark = 0x7f020013;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001b;
        public static int ic_launcher_foreground = 0x7f04001c;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_ChopTorch = 0x7f0b0009;

        private style() {
        }
    }

    public static final class string {
        public static int action_stop_service = 0x7f0a0000;
        public static int action_toggle_torch = 0x7f0a0001;
        public static int app_name = 0x7f0a0005;
        public static int notification_channel_desc = 0x7f0a006a;
        public static int notification_channel_name = 0x7f0a006b;
        public static int notification_text = 0x7f0a006c;
        public static int notification_title = 0x7f0a006d;

        private string() {
        }
    }
}
