package com.norronex.gaspass;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash_empty = 2131230980;
        public static int logo_muui = 2131230905;
        public static int bg_error = 2131230849;
        public static int bg_tabbar = 2131230860;
        public static int bg_overlay_pill = 2131230856;
        public static int bg_chip_gold = 2131230843;
        public static int radio_off = 2131230978;
        public static int ic_code = 2131230890;
        public static int bg_welcome_dialog = 2131230865;
        public static int bg_main = 2131230855;
        public static int bg_dialog = 2131230847;
        public static int ic_launcher_bg = 2131230893;
        public static int ic_download = 2131230891;
        public static int ic_close = 2131230889;
        public static int bg_tab_selected = 2131230859;
        public static int bg_thumb = 2131230861;
        public static int toast_avatar = 2131230982;
        public static int bg_format = 2131230852;
        public static int bg_dev_btn = 2131230845;
        public static int ic_play = 2131230902;
        public static int bg_dev_glow = 2131230846;
        public static int bg_play_circle = 2131230857;
        public static int bg_card_gold = 2131230842;
        public static int bg_hero = 2131230854;
        public static int radio_on = 2131230979;
        public static int bg_skip_pill = 2131230858;
        public static int bg_toast = 2131230862;
        public static int ic_bolt = 2131230880;
        public static int bg_format_selected = 2131230853;
        public static int bg_update_box = 2131230863;
        public static int bg_domain = 2131230848;
        public static int bg_video_fade = 2131230864;
        public static int bg_expired_badge = 2131230850;
        public static int bg_expired_dialog = 2131230851;
        public static int ic_launcher_fg = 2131230894;
        public static int bg_card = 2131230841;
        public static int bg_close = 2131230844;
    }

    public static final class id {
        private id() {}
        public static int tvCurrentVersion = 2131362280;
        public static int splashProgress = 2131362205;
        public static int dlDuration = 2131361945;
        public static int btnUpdateNow = 2131361889;
        public static int dlLikes = 2131361949;
        public static int tabSkip = 2131362228;
        public static int providerList = 2131362157;
        public static int btnJoinUpdate = 2131361883;
        public static int tvProvider = 2131362283;
        public static int cardMultiLinks = 2131361893;
        public static int btnShare = 2131361886;
        public static int imgUpdateAvatar = 2131362026;
        public static int btnPaste = 2131361885;
        public static int expiredMessage = 2131361989;
        public static int dlThumb = 2131361960;
        public static int dlTitle = 2131361961;
        public static int updateContent = 2131362294;
        public static int dlPlay = 2131361955;
        public static int dlPlatforms = 2131361954;
        public static int paneDl = 2131362139;
        public static int dlVideo = 2131361963;
        public static int etUrl = 2131361985;
        public static int dlProgress = 2131361956;
        public static int btnCopy = 2131361882;
        public static int videoCover = 2131362297;
        public static int dlFetch = 2131361947;
        public static int dlMusic = 2131361951;
        public static int updateProgress = 2131362295;
        public static int cardResult = 2131361894;
        public static int paneSkip = 2131362140;
        public static int dlStats = 2131361959;
        public static int tvSplashTitle = 2131362286;
        public static int dlAuthor = 2131361942;
        public static int themeTabBar = 2131362259;
        public static int tvSplashLoading = 2131362285;
        public static int btnTheme = 2131361888;
        public static int tvError = 2131362281;
        public static int btnCloseDialog = 2131361881;
        public static int tvLatestVersion = 2131362282;
        public static int dlFormats = 2131361948;
        public static int themeHero = 2131362258;
        public static int dlDownload = 2131361944;
        public static int dlViews = 2131361964;
        public static int tvResult = 2131362284;
        public static int tabDl = 2131362226;
        public static int tvTitle = 2131362287;
        public static int dlUrl = 2131361962;
        public static int btnSkip = 2131361887;
        public static int tvUpdateArrow = 2131362288;
        public static int expiredTitle = 2131361990;
        public static int dlError = 2131361946;
        public static int dlPlatform = 2131361953;
        public static int tvUpdateStatus = 2131362289;
        public static int multiLinksList = 2131362104;
        public static int dlPaste = 2131361952;
        public static int btnOpen = 2131361884;
        public static int loadingBox = 2131362045;
        public static int dlComments = 2131361943;
        public static int dlLoading = 2131361950;
        public static int btnBypass = 2131361880;
        public static int dlShares = 2131361958;
        public static int btnWelcomeDone = 2131361890;
        public static int tvChangelog = 2131362279;
        public static int dlResult = 2131361957;
        public static int splashVideo = 2131362206;
    }

    public static final class array {
        private array() {}
        public static int notif_success_bodies = 2130903040;
        public static int notif_success_titles = 2130903041;
    }

    public static final class string {
        private string() {}
        public static int loading_process = 2131886176;
        public static int update_title = 2131886320;
        public static int splash_loading = 2131886298;
        public static int dl_btn_fetch = 2131886142;
        public static int subtitle = 2131886301;
        public static int dl_stat_views = 2131886163;
        public static int footer = 2131886171;
        public static int tab_skip = 2131886305;
        public static int notif_fail_title = 2131886282;
        public static int hint_url = 2131886173;
        public static int ch_progress_name = 2131886133;
        public static int dl_no_format = 2131886152;
        public static int dl_loading = 2131886151;
        public static int dl_fetch_sub = 2131886146;
        public static int clipboard_empty = 2131886138;
        public static int dl_hero_sub = 2131886148;
        public static int ch_done_desc = 2131886130;
        public static int notif_denied = 2131886281;
        public static int err_empty = 2131886164;
        public static int dl_prog_sub = 2131886156;
        public static int dl_badge = 2131886140;
        public static int supported_title = 2131886303;
        public static int update_status_permission = 2131886318;
        public static int app_name = 2131886108;
        public static int dl_hero_title = 2131886149;
        public static int dl_started = 2131886158;
        public static int splash_skip = 2131886299;
        public static int loading_wait = 2131886177;
        public static int ch_progress_desc = 2131886132;
        public static int copied = 2131886139;
        public static int dl_prog_pct = 2131886155;
        public static int update_err_generic = 2131886312;
        public static int ch_done_name = 2131886131;
        public static int bp_loading_sub = 2131886116;
        public static int bp_loading_title = 2131886117;
        public static int update_err_permission = 2131886314;
        public static int btn_paste = 2131886121;
        public static int dl_started_many = 2131886159;
        public static int dl_btn_download = 2131886141;
        public static int update_status_installer = 2131886317;
        public static int update_btn_downloading = 2131886308;
        public static int tab_dl = 2131886304;
        public static int update_changelog_title = 2131886310;
        public static int dl_fetch_title = 2131886147;
        public static int supported_sub = 2131886302;
        public static int err_no_browser = 2131886165;
        public static int dl_platform_title = 2131886154;
        public static int btn_copy = 2131886119;
        public static int dl_stat_likes = 2131886161;
        public static int update_err_installer = 2131886313;
        public static int update_sub = 2131886319;
        public static int update_btn_retry = 2131886309;
        public static int dl_done = 2131886144;
        public static int dl_stat_shares = 2131886162;
        public static int btn_bypass = 2131886118;
        public static int update_btn = 2131886307;
        public static int multi_result_title = 2131886278;
        public static int btn_share = 2131886122;
        public static int notif_progress_title = 2131886285;
        public static int btn_open = 2131886120;
        public static int result_title = 2131886291;
        public static int notif_action_open = 2131886280;
        public static int dl_stat_comments = 2131886160;
        public static int dl_choose = 2131886143;
        public static int notif_granted = 2131886283;
        public static int update_badge = 2131886306;
        public static int update_latest = 2131886315;
        public static int dl_prog_title = 2131886157;
        public static int dl_failed = 2131886145;
        public static int notif_progress_text = 2131886284;
        public static int notif_action_copy = 2131886279;
        public static int dl_hint = 2131886150;
        public static int dl_platform_sub = 2131886153;
        public static int update_current = 2131886311;
        public static int update_status_downloading = 2131886316;
    }

    public static final class style {
        private style() {}
        public static int Theme_Muui = 2131952247;
        public static int Muui_Button_Outline = 2131951927;
        public static int Muui_Button = 2131951926;
        public static int Muui_Input = 2131951928;
        public static int Theme_Muui_Splash = 2131952248;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132082688;
    }

    public static final class font {
        private font() {}
        public static int poppins = 2131296256;
        public static int poppins_bold = 2131296257;
        public static int poppins_medium = 2131296258;
        public static int poppins_regular = 2131296259;
    }

    public static final class color {
        private color() {}
        public static int stroke = 2131100432;
        public static int white = 2131100445;
        public static int surface = 2131100433;
        public static int text_secondary = 2131100442;
        public static int accent_dark = 2131099674;
        public static int bg = 2131099683;
        public static int bg_top = 2131099684;
        public static int black = 2131099685;
        public static int surface_2 = 2131100434;
        public static int on_accent = 2131100417;
        public static int error_text = 2131099745;
        public static int text_primary = 2131100441;
        public static int accent = 2131099673;
        public static int error_bg = 2131099742;
        public static int ic_launcher_background = 2131099750;
        public static int muui_baby_pink = 2131100405;
        public static int muui_blood_red = 2131100406;
        public static int muui_candy_pink = 2131100407;
        public static int muui_crimson = 2131100408;
        public static int muui_dark_cherry = 2131100409;
        public static int muui_deep_burgundy = 2131100410;
        public static int muui_hot_pink = 2131100411;
        public static int muui_pearl_white = 2131100412;
        public static int muui_raspberry = 2131100413;
        public static int muui_soft_blush = 2131100414;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_round = 2131689473;
        public static int ic_launcher = 2131689472;
    }

    public static final class raw {
        private raw() {}
        public static int opening = 2131820545;
        public static int bypass_success = 2131820544;
    }

    public static final class layout {
        private layout() {}
        public static int dialog_expired = 2131558447;
        public static int activity_main = 2131558428;
        public static int activity_splash = 2131558429;
        public static int dialog_dev = 2131558446;
        public static int dialog_update = 2131558448;
    }

}
