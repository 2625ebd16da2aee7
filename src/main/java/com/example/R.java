package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int purple_200 = 2130837522;
        public static int purple_500 = 2130837523;
        public static int purple_700 = 2130837524;
        public static int teal_200 = 2130837525;
        public static int teal_700 = 2130837526;
        public static int white = 2130837529;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968604;
        public static int ic_launcher_foreground = 2130968605;
        public static int img_app_logo_1781876685255 = 2130968606;
    }

    public static final class font {
        private font() {}
        public static int vazir_medium = 2131034112;
        public static int vazir_regular = 2131034113;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
        public static int gcm_defaultSenderId = 2131427361;
        public static int google_api_key = 2131427362;
        public static int google_app_id = 2131427363;
        public static int google_crash_reporting_api_key = 2131427364;
        public static int google_storage_bucket = 2131427365;
        public static int project_id = 2131427427;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131492874;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
    }
}
