package com.evteto.mobile;

/**
 * Local resource-id file — mirrors the R.java that aapt would generate during
 * a proper Android build.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo = 0x7f040000;
        public static int ic_launcher = 0x7f040007;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvteToMobile = 0x7f090008;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
    }
}
