package com.galneria.app;

/** Application resource identifiers. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        public static int ic_launcher_background = 0x7f050048;
        public static int galneria_primary = 0x7f050055;

        private color() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int loader = 0x7f070075;

        private drawable() {}
    }

    /** View id resources. */
    public static final class id {
        public static int content = 0x7f08004f;
        public static int loaderImage = 0x7f08006f;
        public static int loadingScreen = 0x7f080070;
        public static int pageLoader = 0x7f080081;
        public static int pageSpinner = 0x7f080082;
        public static int progressBar = 0x7f080084;
        public static int root = 0x7f08008b;
        public static int statusBarSpace = 0x7f0800a6;
        public static int swipe = 0x7f0800a9;
        public static int videoContainer = 0x7f0800c6;
        public static int webview = 0x7f0800cc;

        private id() {}
    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int loader = 0x7f0c0003;

        private mipmap() {}
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int onesignal_app_id = 0x7f0e0041;

        private string() {}
    }

    /** Theme resources. */
    public static final class style {
        public static int Theme_Galneria = 0x7f0f010e;

        private style() {}
    }

    /** XML resources. */
    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {}
    }
}
