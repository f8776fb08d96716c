package com.pelrevia.crm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bar_bg = 0x7f020000;
        public static int brand = 0x7f020001;
        public static int brand_dark = 0x7f020002;
        public static int ic_launcher_background = 0x7f02000e;
        public static int page_bg = 0x7f020011;
        public static int tab_text = 0x7f020014;
        public static int tab_text_active = 0x7f020015;
        public static int white = 0x7f020016;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_logo = 0x7f040000;
        public static int ic_large_logo = 0x7f040016;
        public static int ic_stat_lead = 0x7f040017;
        public static int logo_disc = 0x7f040018;
    }

    public static final class id {
        private id() {}

        public static int choose_crm = 0x7f05002b;
        public static int choose_icm = 0x7f05002c;
        public static int progress = 0x7f05003e;
        public static int tab_crm = 0x7f050042;
        public static int tab_icm = 0x7f050043;
        public static int tabbar = 0x7f050044;
        public static int update_action = 0x7f050051;
        public static int update_banner = 0x7f050052;
        public static int update_close = 0x7f050053;
        public static int update_text = 0x7f050054;
        public static int web_crm = 0x7f050055;
        public static int web_icm = 0x7f050056;
        public static int welcome = 0x7f050057;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0000;
        public static int choose_crm = 0x7f0a0001;
        public static int choose_icm = 0x7f0a0002;
        public static int gcm_defaultSenderId = 0x7f0a0016;
        public static int google_api_key = 0x7f0a0017;
        public static int google_app_id = 0x7f0a0018;
        public static int google_crash_reporting_api_key = 0x7f0a0019;
        public static int google_storage_bucket = 0x7f0a001a;
        public static int press_back_again = 0x7f0a001b;
        public static int project_id = 0x7f0a001c;
        public static int tab_crm = 0x7f0a001e;
        public static int tab_icm = 0x7f0a001f;
        public static int update_action = 0x7f0a0020;
        public static int update_allow_installs = 0x7f0a0021;
        public static int update_available = 0x7f0a0022;
        public static int update_download_failed = 0x7f0a0023;
        public static int update_downloading = 0x7f0a0024;
        public static int welcome_hint = 0x7f0a0025;
        public static int welcome_sub = 0x7f0a0026;
        public static int welcome_title = 0x7f0a0027;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;
        public static int Tab = 0x7f0b0001;
        public static int WelcomeButton = 0x7f0b0007;
    }
}
