package bririrel.blogspot.com.visionsender;

public final class R {
    private R(){}
    public static final class drawable {
        private drawable(){}
        public static int ic_dashboard_black_24dp = 2131165350;
        public static int ic_home_black_24dp = 2131165351;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_notifications_black_24dp = 2131165362;
        public static int selector_list = 2131165436;
        public static int binoculars = 2131165306;
    }

    public static final class id {
        private id(){}
        public static int add_or_remove_post_to_favourites = 2131230788;
        public static int all = 2131230793;
        public static int categories_fragment = 2131230813;
        public static int clear = 2131230825;
        public static int content = 2131230834;
        public static int container = 2131230833;
        public static int delete_checkbox = 2131230850;
        public static int description = 2131230852;
        public static int edit_comment = 2131230876;
        public static int edit_email = 2131230877;
        public static int edit_fio = 2131230878;
        public static int edit_search = 2131230880;
        public static int edit_url = 2131230882;
        public static int empty_view = 2131230885;
        public static int filepick = 2131230894;
        public static int layout = 2131230940;
        public static int list = 2131230948;
        public static int load = 2131230951;
        public static int maincontainer = 2131230953;
        public static int mycontainer = 2131231012;
        public static int name = 2131231013;
        public static int navigation_share_app = 2131231021;
        public static int navigation_share_article = 2131231022;
        public static int news = 2131231024;
        public static int next = 2131231025;
        public static int ok = 2131231033;
        public static int pagecontainer = 2131231052;
        public static int prev = 2131231068;
        public static int refresh = 2131231074;
        public static int save = 2131231083;
        public static int search = 2131231094;
        public static int secondcontainer = 2131231105;
        public static int send = 2131231109;
        public static int share = 2131231110;
        public static int subject = 2131231141;
        public static int tags = 2131231158;
        public static int tags_fragment = 2131231159;
        public static int text = 2131231160;
        public static int toolbar = 2131231161;
        public static int path = 2131231162;
        public static int list_view = 2131231163;
        public static int fdButtonSelect = 2131231164;
        public static int fdrowtext = 2131231165;
        public static int fdrowtexthelper = 2131231166;
    }

    public static final class dimen {
        private dimen(){}
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int fab_margin = 2131099794;
        public static int text_margin = 2131100439;
    }

    public static final class string {
        private string(){}
        public static int clear_favourites = 2131820594;
        public static int clear_favourites_hold_accessibility_hint = 2131820595;
        public static int load_favourites = 2131820639;
        public static int save_favourites = 2131820764;
        public static int app_name = 2131820573;
        public static int cancel = 2131820588;
        public static int cant_read_folder = 2131820589;
        public static int confirmation_clearing_favourites = 2131820615;
        public static int confirmation_clearing_favourites_with_vacuum = 2131820616;
        public static int create = 2131820617;
        public static int default_web_client_id = 2131820618;
        public static int delete_checkbox = 2131820619;
        public static int error_web_page = 2131820622;
        public static int favourites_info = 2131820626;
        public static int favourites_copy_error = 2131820809;
        public static int file_name = 2131820628;
        public static int gcm_defaultSenderId = 2131820629;
        public static int google_api_key = 2131820630;
        public static int google_app_id = 2131820631;
        public static int google_crash_reporting_api_key = 2131820632;
        public static int google_storage_bucket = 2131820633;
        public static int load = 2131820638;
        public static int loading_was_started = 2131820640;
        public static int location = 2131820641;
        public static int multi_loading = 2131820742;
        public static int next = 2131820743;
        public static int no_data = 2131820744;
        public static int no_data_available = 2131820745;
        public static int no_search = 2131820746;
        public static int not_all_loads_was_finished = 2131820747;
        public static int ok = 2131820748;
        public static int pickdone = 2131820754;
        public static int posts_load_error = 2131820758;
        public static int prev = 2131820759;
        public static int project_id = 2131820760;
        public static int refresh = 2131820761;
        public static int select = 2131820771;
        public static int select_email_application_for_sending_of_crash_report = 2131820772;
        public static int select_one = 2131820773;
        public static int send_failed = 2131820777;
        public static int send_success = 2131820778;
        public static int share = 2131820782;
        public static int share_subject = 2131820783;
        public static int share_url = 2131820785;
        public static int tab = 2131820789;
        public static int text_comment = 2131820791;
        public static int text_email = 2131820792;
        public static int text_file_label = 2131820793;
        public static int text_fio = 2131820794;
        public static int text_url = 2131820797;
        public static int title_activity_details = 2131820798;
        public static int title_activity_file_dialog = 2131820799;
        public static int title_categories = 2131820800;
        public static int title_favourites = 2131820801;
        public static int title_new = 2131820802;
        public static int title_posts = 2131820803;
        public static int title_search = 2131820804;
        public static int title_sender = 2131820805;
        public static int title_share_app = 2131820806;
        public static int title_tags = 2131820808;
        public static int share_text = 2131820784;
        public static int send_without_link_and_file = 2131820781;
        public static int send_without_email = 2131820779;
        public static int send_without_fio = 2131820780;
        public static int image_uri_error = 2131820636;
        public static int send_error = 2131820776;
        public static int post_load_error = 2131820755;
        public static int text_reload = 2131820795;
        public static int categories_load_error = 2131820590;
        public static int tags_load_error = 2131820790;
        public static int sendByApp = 2131820775;
        public static int post_media_load_error = 2131820757;
        public static int add_to_favourites = 2131820571;
        public static int remove_from_favourites = 2131820762;
        public static int remove_from_favourites_hold_accessibility_hint = 2131820763;
        public static int post_media_error = 2131820756;
        public static int text_search = 2131820796;
        public static int search_input_error = 2131820765;
        public static int search_result = 2131820767;
        public static int select_path = 2131820774;
        public static int title_share_article = 2131820807;
    }

    public static final class menu {
        private menu(){}
        public static int nav_menu_detail = 2131558400;
        public static int nav_menu_main = 2131558401;
    }

    public static final class mipmap {
        private mipmap(){}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class style {
        private style(){}
        public static int AppTheme = 2131886091;
        public static int AppTheme_AppBarOverlay = 2131886092;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_PopupOverlay = 2131886094;
        public static int BottomNavigationTheme = 2131886371;
    }

    public static final class xml {
        private xml(){}
        public static int paths = 2132017152;
    }

    public static final class color {
        private color(){}
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int mainbackground = 2131034653;
    }

    public static final class layout {
        private layout(){}
        public static int activity_category = 2131427356;
        public static int activity_details = 2131427357;
        public static int activity_main = 2131427358;
        public static int fragment_all_categories = 2131427375;
        public static int fragment_all_tags = 2131427376;
        public static int fragment_dialog = 2131427377;
        public static int fragment_favourite_news = 2131427378;
        public static int fragment_item_categories = 2131427379;
        public static int fragment_item_favourite_news = 2131427380;
        public static int fragment_item_news = 2131427381;
        public static int fragment_item_tags = 2131427382;
        public static int fragment_news = 2131427383;
        public static int fragment_page = 2131427384;
        public static int fragment_search = 2131427385;
        public static int fragment_sender = 2131427386;
        public static int activity_file_dialog = 2131427387;
        public static int file_dialog_row = 2131427388;
    }
}
