package com.prirara.chess.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int file_paths = 0x7f0e0000;
        public static final int video_wallpaper = 0x7f0e0001;
    }

    public static final class style {
        private style() {}

        public static final int MobaNoTransparent = 0x7f0c00a3;
        public static final int MobaTransparent = 0x7f0c00a4;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0b002b;
        public static final int com_crashlytics_android_build_id = 0x7f0b0031;
        public static final int facebook_app_id = 0x7f0b005b;
        public static final int firebase_database_url = 0x7f0b005d;
        public static final int gcm_defaultSenderId = 0x7f0b005e;
        public static final int google_api_key = 0x7f0b005f;
        public static final int google_app_id = 0x7f0b0060;
        public static final int google_games_app_id = 0x7f0b0061;
        public static final int google_storage_bucket = 0x7f0b0062;
    }

    public static final class layout {
        private layout() {}

        public static final int clear = 0x7f090028;
        public static final int layoutmain = 0x7f09003c;
    }

    public static final class id {
        private id() {}

        public static final int progressbar_view = 0x7f0700ed;
    }

    public static final class drawable {
        private drawable() {}

        public static final int app_icon = 0x7f060058;
        public static final int not = 0x7f0600bf;
    }
}
