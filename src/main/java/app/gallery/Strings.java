/*
 * Gives names to int identifiers for text as public static final fields of Strings, with no
 * instance state or methods. Most take an inline literal and are constant variables, usable as
 * switch case labels. Thirteen are blank finals assigned once in the static initializer, and
 * reading any of them first runs it. Values rise strictly down the list, from 2131886091 to
 * 2131887269, so each is distinct.
 */
package app.gallery;

/**
 * Recursos de tipo String.
 */
public final class Strings {
    /**
     * The next value, for MessageLoadAlbum, is 2131886414, a gap of 323, so a field's position in
     * this list says nothing about how far apart the values are.
     */
    public static final int AlbumEmpty = 2131886091;
    public static final int MessageLoadAlbum = 2131886414;
    public static final int MsgTypeYourMessageQMultimedia = 2131886431;
    public static final int Multimedia_Cancel = 2131886447;
    public static final int PreviewImage = 2131886558;
    public static final int abc_action_bar_home_description = 2131886747;
    public static final int abc_action_bar_up_description = 2131886748;
    public static final int abc_action_menu_overflow_description = 2131886749;
    public static final int abc_action_mode_done = 2131886750;
    public static final int abc_activity_chooser_view_see_all = 2131886751;
    public static final int abc_activitychooserview_choose_application = 2131886752;
    public static final int abc_capital_off = 2131886753;
    public static final int abc_capital_on = 2131886754;
    public static final int abc_menu_alt_shortcut_label = 2131886755;
    public static final int abc_menu_ctrl_shortcut_label = 2131886756;
    public static final int abc_menu_delete_shortcut_label = 2131886757;
    public static final int abc_menu_enter_shortcut_label = 2131886758;
    public static final int abc_menu_function_shortcut_label = 2131886759;
    public static final int abc_menu_meta_shortcut_label = 2131886760;
    public static final int abc_menu_shift_shortcut_label = 2131886761;
    public static final int abc_menu_space_shortcut_label = 2131886762;
    public static final int abc_menu_sym_shortcut_label = 2131886763;
    public static final int abc_prepend_shortcut_label = 2131886764;
    public static final int abc_search_hint = 2131886765;
    public static final int abc_searchview_description_clear = 2131886766;
    public static final int abc_searchview_description_query = 2131886767;
    public static final int abc_searchview_description_search = 2131886768;
    public static final int abc_searchview_description_submit = 2131886769;
    public static final int abc_searchview_description_voice = 2131886770;
    public static final int abc_shareactionprovider_share_with = 2131886771;
    public static final int abc_shareactionprovider_share_with_application = 2131886772;
    public static final int abc_toolbar_collapse_description = 2131886773;
    /**
     * Blank final assigned 2131886784 below, just before the inline appbar_scrolling_view_behavior
     * at 2131886785; it cannot label a switch case, though its neighbour can.
     */
    public static final int app_name_multimedia;
    public static final int appbar_scrolling_view_behavior = 2131886785;
    public static final int bottom_sheet_behavior = 2131886789;
    public static final int button_allow = 2131886790;
    public static final int button_deny = 2131886791;
    public static final int cd_forward_media_button = 2131886811;
    public static final int cd_fullscreen_media_button = 2131886812;
    public static final int cd_pause_media_button = 2131886813;
    public static final int cd_rewind_media_button = 2131886814;
    public static final int character_counter_content_description = 2131886818;
    public static final int character_counter_pattern = 2131886820;
    public static final int delelete_multimedia = 2131886862;
    public static final int done_multimedia = 2131886878;
    /**
     * Blank final on 2131886883, directly below the inline edit_multimedia at 2131886884.
     */
    public static final int edit_image_saving;
    public static final int edit_multimedia = 2131886884;
    public static final int error_album_multimedia = 2131886885;
    public static final int fab_transformation_scrim_behavior = 2131886927;
    public static final int fab_transformation_sheet_behavior = 2131886928;
    public static final int hide_bottom_view_on_scroll_behavior = 2131886962;
    public static final int images = 2131887052;
    public static final int in_process = 2131887053;
    /**
     * label_adjust is inline at 2131887064, while the seven label fields after it are blank finals
     * on the consecutive values 2131887065 to 2131887071, so of these eight only label_adjust can
     * be a case label.
     */
    public static final int label_adjust = 2131887064;
    public static final int label_brush;
    public static final int label_cut;
    public static final int label_emoji;
    public static final int label_eraser;
    public static final int label_filter;
    public static final int label_sticker;
    public static final int label_text;
    /**
     * Blank final on 2131887092, just before the inline load_images at 2131887093.
     */
    public static final int limitSelection;
    public static final int load_images = 2131887093;
    public static final int mtrl_chip_close_icon_content_description = 2131887124;
    public static final int notExitFile;
    /**
     * Blank final assigned 2131887181; the inline password_toggle_content_description follows at
     * 2131887186.
     */
    public static final int ok;
    public static final int password_toggle_content_description = 2131887186;
    public static final int path_password_eye = 2131887187;
    public static final int path_password_eye_mask_strike_through = 2131887188;
    public static final int path_password_eye_mask_visible = 2131887189;
    public static final int path_password_strike_through = 2131887190;
    public static final int permission_crop_rationale = 2131887193;
    public static final int permission_denied = 2131887194;
    public static final int permission_denied_never_ask_again = 2131887195;
    public static final int permission_pick_rationale = 2131887196;
    public static final int save = 2131887216;
    public static final int search_menu_title = 2131887220;
    public static final int select_image_picture;
    public static final int send_multimedia_profile = 2131887227;
    public static final int show_video = 2131887240;
    public static final int status_bar_notification_info_overflow = 2131887243;
    public static final int there_call_available = 2131887250;
    public static final int titlePhoto = 2131887254;
    public static final int titleVideo = 2131887255;
    public static final int title_activity_album = 2131887256;
    public static final int todo = 2131887258;
    public static final int videos = 2131887269;

    static {
        // Runs once, on the first read of any blank final in Strings; each statement assigns a
        // different field exactly once, as definite assignment requires.
        app_name_multimedia = 2131886784;
        edit_image_saving = 2131886883;
        label_brush = 2131887065;
        label_cut = 2131887066;
        label_emoji = 2131887067;
        label_eraser = 2131887068;
        label_filter = 2131887069;
        label_sticker = 2131887070;
        label_text = 2131887071;
        limitSelection = 2131887092;
        notExitFile = 2131887170;
        ok = 2131887181;
        // Last assignment, 2131887223, which lies between the inline search_menu_title at
        // 2131887220 and send_multimedia_profile at 2131887227.
        select_image_picture = 2131887223;
    }
}
