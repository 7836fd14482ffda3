package com.meltevia.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int launch_background = 2131099764;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131230894;
        public static int jpush_ic_richpush_actionbar_back = 2131230908;
        public static int jpush_ic_richpush_actionbar_divider = 2131230909;
        public static int jpush_notification_icon = 2131230911;
        public static int jpush_richpush_btn_selector = 2131230912;
        public static int jpush_richpush_progressbar = 2131230913;
        public static int launch_background = 2131230914;
        public static int mtpush_notification_icon = 2131230937;

        private drawable() {
        }
    }

    public static final class id {
        public static int actionbarLayoutId = 2131296328;
        public static int fullWebView = 2131296520;
        public static int imgRichpushBtnBack = 2131296565;
        public static int imgView = 2131296566;
        public static int popLayoutId = 2131296731;
        public static int pushPrograssBar = 2131296741;
        public static int push_notification_bg = 2131296742;
        public static int push_notification_big_icon = 2131296743;
        public static int push_notification_content = 2131296744;
        public static int push_notification_content_one_line = 2131296745;
        public static int push_notification_date = 2131296746;
        public static int push_notification_dot = 2131296747;
        public static int push_notification_layout_lefttop = 2131296748;
        public static int push_notification_small_icon = 2131296749;
        public static int push_notification_style_1 = 2131296750;
        public static int push_notification_style_1_big_icon = 2131296751;
        public static int push_notification_style_1_content = 2131296752;
        public static int push_notification_style_1_date = 2131296753;
        public static int push_notification_style_1_title = 2131296754;
        public static int push_notification_style_default = 2131296755;
        public static int push_notification_sub_title = 2131296756;
        public static int push_notification_title = 2131296757;
        public static int push_root_view = 2131296758;
        public static int rlRichpushTitleBar = 2131296772;
        public static int tvRichpushTitle = 2131297150;
        public static int wvPopwin = 2131297185;

        private id() {
        }
    }

    public static final class layout {
        public static int jpush_popwin_layout = 2131492922;
        public static int jpush_webview_layout = 2131492923;
        public static int push_notification = 2131493010;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher1_background = 2131689473;
        public static int ic_launcher1_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;
        public static int splash_top_img = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886131;
        public static int com_google_firebase_crashlytics_version_control_info = 2131886132;
        public static int default_web_client_id = 2131886155;
        public static int firebase_database_url = 2131886184;
        public static int gcm_defaultSenderId = 2131886185;
        public static int google_api_key = 2131886189;
        public static int google_app_id = 2131886190;
        public static int google_crash_reporting_api_key = 2131886191;
        public static int google_storage_bucket = 2131886192;
        public static int jg_channel_name_p_default = 2131886211;
        public static int jg_channel_name_p_high = 2131886212;
        public static int jg_channel_name_p_low = 2131886213;
        public static int jg_channel_name_p_min = 2131886214;
        public static int project_id = 2131886338;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951628;
        public static int LaunchTheme = 2131951915;
        public static int MyDialogStyle = 2131951942;
        public static int NormalTheme = 2131951943;
        public static int Ucrop_CropTheme = 2131952507;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132148226;
        public static int network_security_config = 2132148235;

        private xml() {
        }
    }
}
