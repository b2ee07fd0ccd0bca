package com.pelrarex.otp;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int otpbg = 0x7f040021;

        private drawable() {
        }
    }

    public static final class color {

        public static int purple_500 = 0x7f02000d;

        private color() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f090000;
        public static int gcm_defaultSenderId = 0x7f090014;
        public static int google_api_key = 0x7f090015;
        public static int google_app_id = 0x7f090016;
        public static int google_crash_reporting_api_key = 0x7f090017;
        public static int google_storage_bucket = 0x7f090018;
        public static int project_id = 0x7f090019;

        private string() {
        }
    }
}
