package com.drabevel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099737;
        public static int tcx_notif_primary = 2131099773;
        public static int tcx_notif_secondary = 2131099774;
        public static int tcx_push_accent = 2131099775;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230858;
        public static int ic_launcher_foreground = 2131230859;
        public static int ic_stat_tcx = 2131230864;
        public static int splash = 2131230879;
        public static int tcx_btn = 2131230880;
        public static int tcx_btn_go = 2131230881;
        public static int tcx_score_flash = 2131230882;

        private drawable() {}
    }

    public static final class font {
        public static int chakra_petch_bold = 2131296256;

        private font() {}
    }

    public static final class id {
        public static int tcx_a_bar = 2131362011;
        public static int tcx_a_burst = 2131362012;
        public static int tcx_a_name = 2131362013;
        public static int tcx_a_over = 2131362014;
        public static int tcx_a_score = 2131362015;
        public static int tcx_a_spin = 2131362016;
        public static int tcx_a_xtreme = 2131362017;
        public static int tcx_action = 2131362018;
        public static int tcx_b_bar = 2131362019;
        public static int tcx_b_burst = 2131362020;
        public static int tcx_b_name = 2131362021;
        public static int tcx_b_over = 2131362022;
        public static int tcx_b_score = 2131362023;
        public static int tcx_b_spin = 2131362024;
        public static int tcx_b_xtreme = 2131362025;
        public static int tcx_confirm = 2131362026;
        public static int tcx_s_score = 2131362027;
        public static int tcx_s_title = 2131362028;
        public static int tcx_title = 2131362029;
        public static int tcx_undo = 2131362030;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int tcx_score_notif = 2131558464;
        public static int tcx_score_small = 2131558465;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int custom_url_scheme = 2131755089;
        public static int package_name = 2131755109;
        public static int title_activity_main = 2131755112;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int TcxNotifBtn = 2131820748;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951620;

        private xml() {}
    }
}
