package com.rensalor.parent;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int card_bg = 0x7f05002b;
        public static int primary = 0x7f0502f4;
        public static int secondary = 0x7f050300;
        public static int text_primary = 0x7f05030b;
        public static int text_secondary = 0x7f05030c;
        public static int text_tertiary = 0x7f05030d;
        public static int games_red = 0x7f050061;
        public static int education_green = 0x7f05005b;
        public static int reading_blue = 0x7f0502fd;
        public static int creative_orange = 0x7f050030;
        public static int error = 0x7f05005c;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_qr_connect = 0x7f070097;
    }

    public static final class id {
        private id() {}
        public static int btnAddTime = 0x7f080065;
        public static int btnExportData = 0x7f080066;
        public static int btnImportData = 0x7f080067;
        public static int btnLockNow = 0x7f080068;
        public static int btnSettings = 0x7f08006a;
        public static int btnQRConnect = 0x7f080069;
        public static int rvChildren = 0x7f080179;
        public static int switchDevMode = 0x7f0801b7;
        public static int switchGuestMode = 0x7f0801b8;
        public static int switchNotifications = 0x7f0801b9;
        public static int tvAppsUsed = 0x7f0801eb;
        public static int tvCategoryTitle = 0x7f0801ec;
        public static int tvCreative = 0x7f0801ed;
        public static int tvLastSync = 0x7f0801ee;
        public static int tvName = 0x7f0801ef;
        public static int tvReading = 0x7f0801f0;
        public static int tvStatus = 0x7f0801f1;
        public static int tvToday = 0x7f0801f2;
        public static int tvWeekly = 0x7f0801f3;
    }

    public static final class layout {
        private layout() {}
        public static int activity_settings = 0x7f0b001c;
        public static int dashboard = 0x7f0b001e;
        public static int item_child_card = 0x7f0b0030;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int btn_add_time = 0x7f100025;
        public static int btn_lock_now = 0x7f100026;
        public static int btn_settings = 0x7f100027;
        public static int child_name = 0x7f100032;
        public static int qr_pairing = 0x7f1000af;
        public static int recovery_question = 0x7f1000b0;
        public static int screen_time_today = 0x7f1000b1;
        public static int screen_time_week = 0x7f1000b2;
        public static int sync_connected = 0x7f1000ba;
        public static int sync_disconnected = 0x7f1000bb;
        public static int title_activity_dashboard = 0x7f1000bc;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_FullScreen = 0x7f11000c;
        public static int AppTheme_NoActionBar = 0x7f11000d;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
    }
}
