/*
 * Holds a flat table of named int constants, each bound to a fixed literal, with no methods and no
 * state beyond them. The values rise in declaration order almost everywhere, and no two fields
 * share a value, so code can compare, store or switch on them without two names colliding. Because
 * each field is static, final and set from a literal, it is a constant variable: the Java compiler
 * copies the number into every class that reads it. A changed value here therefore only reaches
 * those callers once they are recompiled too.
 */
package app.gallery;

/**
 * Marked final so it cannot be extended, and every member is a static field, so reading a constant
 * needs no instance.
 */
public final class DrawableIds {

    /**
     * Each literal is well below Integer.MAX_VALUE (2147483647), so it fits a plain int without a
     * long suffix. The a-series is ordered by name as text rather than by its numeric suffix: a1
     * is 2131230843, a11 is 2131230844, and the run continues one step at a time through a18.
     */
    public static final int a1 = 2131230843;
    public static final int a11 = 2131230844;
    public static final int a12 = 2131230845;
    public static final int a13 = 2131230846;
    public static final int a14 = 2131230847;
    public static final int a15 = 2131230848;
    public static final int a16 = 2131230849;

    public static final int a17 = 2131230850;
    public static final int a18 = 2131230851;

    /**
     * a2 takes 2131230852, one past a18's 2131230851, because a2 sorts after a18 as text.
     */
    public static final int a2 = 2131230852;
    public static final int a20 = 2131230853;
    public static final int a21 = 2131230854;
    public static final int a22 = 2131230855;
    public static final int a24 = 2131230856;
    public static final int a26 = 2131230857;
    public static final int a27 = 2131230858;
    public static final int a29 = 2131230859;

    /**
     * a3 follows a29 (2131230859 to 2131230860) for the same text-ordering reason, and a8 ends the
     * series at 2131230865.
     */
    public static final int a3 = 2131230860;
    public static final int a4 = 2131230861;
    public static final int a5 = 2131230862;
    public static final int a6 = 2131230863;
    public static final int a7 = 2131230864;
    public static final int a8 = 2131230865;

    /**
     * This block starts at 2131230866, one past a8, so the a-series and this block form a single
     * unbroken run.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230866;
    public static final int abc_action_bar_item_background_material = 2131230867;
    public static final int abc_btn_borderless_material = 2131230868;
    public static final int abc_btn_check_material = 2131230869;

    /**
     * The numbering has holes: 2131230870 is skipped between abc_btn_check_material (2131230869)
     * and this field (2131230871). A value therefore cannot be inferred from its neighbour's by
     * adding one.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230871;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230872;
    public static final int abc_btn_colored_material = 2131230873;
    public static final int abc_btn_default_mtrl_shape = 2131230874;

    public static final int abc_btn_radio_material = 2131230875;
    /**
     * A second hole: 2131230876 is skipped between abc_btn_radio_material (2131230875) and this
     * field (2131230877).
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230877;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230878;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230879;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230880;

    public static final int abc_cab_background_internal_bg = 2131230881;
    public static final int abc_cab_background_top_material = 2131230882;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230883;
    public static final int abc_control_background_material = 2131230884;
    public static final int abc_dialog_material_background = 2131230885;
    public static final int abc_edit_text_material = 2131230886;
    public static final int abc_ic_ab_back_material = 2131230887;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230888;
    public static final int abc_ic_clear_material = 2131230889;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230890;
    public static final int abc_ic_go_search_api_material = 2131230891;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230892;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230893;
    public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2131230894;
    public static final int abc_ic_menu_overflow_material = 2131230895;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230896;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230897;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230898;
    public static final int abc_ic_search_api_material = 2131230899;
    public static final int abc_ic_star_black_16dp = 2131230900;
    public static final int abc_ic_star_black_36dp = 2131230901;
    public static final int abc_ic_star_black_48dp = 2131230902;
    public static final int abc_ic_star_half_black_16dp = 2131230903;
    public static final int abc_ic_star_half_black_36dp = 2131230904;
    public static final int abc_ic_star_half_black_48dp = 2131230905;
    public static final int abc_ic_voice_search_api_material = 2131230906;
    public static final int abc_item_background_holo_dark = 2131230907;
    public static final int abc_item_background_holo_light = 2131230908;
    public static final int abc_list_divider_material = 2131230909;
    public static final int abc_list_divider_mtrl_alpha = 2131230910;
    public static final int abc_list_focused_holo = 2131230911;
    public static final int abc_list_longpressed_holo = 2131230912;
    public static final int abc_list_pressed_holo_dark = 2131230913;
    public static final int abc_list_pressed_holo_light = 2131230914;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230915;
    public static final int abc_list_selector_background_transition_holo_light = 2131230916;
    public static final int abc_list_selector_disabled_holo_dark = 2131230917;
    public static final int abc_list_selector_disabled_holo_light = 2131230918;
    public static final int abc_list_selector_holo_dark = 2131230919;
    public static final int abc_list_selector_holo_light = 2131230920;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230921;
    public static final int abc_popup_background_mtrl_mult = 2131230922;
    public static final int abc_ratingbar_indicator_material = 2131230923;
    public static final int abc_ratingbar_material = 2131230924;
    public static final int abc_ratingbar_small_material = 2131230925;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230926;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230927;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230928;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230929;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230930;
    public static final int abc_seekbar_thumb_material = 2131230931;
    public static final int abc_seekbar_tick_mark_material = 2131230932;
    public static final int abc_seekbar_track_material = 2131230933;
    public static final int abc_spinner_mtrl_am_alpha = 2131230934;
    public static final int abc_spinner_textfield_background_material = 2131230935;

    public static final int abc_switch_thumb_material = 2131230936;
    public static final int abc_switch_track_mtrl_alpha = 2131230937;
    public static final int abc_tab_indicator_material = 2131230938;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230939;

    public static final int abc_text_cursor_material = 2131230940;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230941;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230942;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230943;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230944;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230945;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230946;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230947;
    public static final int abc_textfield_default_mtrl_alpha = 2131230948;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230949;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230950;
    public static final int abc_textfield_search_material = 2131230951;
    /**
     * abc_vector_test closes the dense block at 2131230952; the next value declared is 2131230958.
     */
    public static final int abc_vector_test = 2131230952;

    /**
     * Jumps six from the previous field, 2131230952 to 2131230958.
     */
    public static final int add_photo_multimedia = 2131230958;

    public static final int avd_hide_password = 2131230967;
    public static final int avd_show_password = 2131230968;

    /**
     * A wider jump: from avd_show_password at 2131230968 to 2131231020, a difference of 52.
     */
    public static final int close_multimedia = 2131231020;

    /**
     * These six take consecutive values, 2131231050 through 2131231055.
     */
    public static final int design_bottom_navigation_item_background = 2131231050;
    public static final int design_fab_background = 2131231051;
    public static final int design_ic_visibility = 2131231052;
    public static final int design_ic_visibility_off = 2131231053;
    public static final int design_password_eye = 2131231054;
    public static final int design_snackbar_background = 2131231055;

    public static final int ic_arrow_back_black_24dp = 2131231106;
    public static final int ic_arrow_back_white_24dp = 2131231107;
    public static final int ic_arrow_camera = 2131231108;

    public static final int ic_brush = 2131231114;

    public static final int ic_camera = 2131231119;
    public static final int ic_camera_rotation = 2131231120;
    public static final int ic_chat_play = 2131231121;

    public static final int ic_close = 2131231128;

    public static final int ic_crop_multimedia = 2131231131;

    public static final int ic_delete_multimedia = 2131231133;
    /**
     * Between ic_delete_multimedia (2131231133) and this field (2131231143) ten values are
     * skipped, more than anywhere else in the ic_ run.
     */
    public static final int ic_done_multimedia = 2131231143;
    public static final int ic_edit_multimedia = 2131231146;

    public static final int ic_eraser = 2131231147;

    public static final int ic_fast_forward_white_48dp = 2131231149;

    public static final int ic_fast_rewind_white_48dp = 2131231150;

    public static final int ic_fullscreen_exit_white_48dp = 2131231152;

    public static final int ic_fullscreen_white_48dp = 2131231153;

    public static final int ic_gallery = 2131231154;

    public static final int ic_insert_emoticon = 2131231159;

    public static final int ic_launcher_background = 2131231162;

    /**
     * The three chip entries run consecutively from 2131231182 to 2131231184.
     */
    public static final int ic_mtrl_chip_checked_black = 2131231182;
    public static final int ic_mtrl_chip_checked_circle = 2131231183;
    public static final int ic_mtrl_chip_close_circle = 2131231184;

    public static final int ic_pause_white_48dp = 2131231186;

    public static final int ic_photo_filter = 2131231191;

    public static final int ic_play_arrow_white_48dp = 2131231192;

    public static final int ic_redo = 2131231196;
    public static final int ic_refresh_location = 2131231197;
    public static final int ic_remove = 2131231198;

    public static final int ic_rotate_left_black_24dp = 2131231201;
    public static final int ic_rotate_right_black_24dp = 2131231202;
    public static final int ic_save = 2131231204;

    public static final int ic_sticker = 2131231210;

    public static final int ic_text = 2131231213;

    public static final int ic_undo = 2131231217;
    public static final int icon_camera = 2131231220;
    public static final int icon_video = 2131231226;
    public static final int icon_video_item = 2131231227;
    public static final int item_select = 2131231238;
    /**
     * Values here climb from 2131231238 to 2131231267 to 2131231269, so the gaps between
     * neighbours vary widely.
     */
    public static final int mtrl_tabs_default_indicator = 2131231267;
    public static final int navigation_empty_icon = 2131231269;


    /**
     * 2131231270 and 2131231272 are used by no field here, while 2131231271 belongs to noimage,
     * declared further down.
     */
    public static final int notification_action_background = 2131231273;


    /**
     * These seven are consecutive, 2131231274 through 2131231280, and then 2131231281 is skipped
     * before notification_template_icon_bg.
     */
    public static final int notification_bg = 2131231274;
    public static final int notification_bg_low = 2131231275;
    public static final int notification_bg_low_normal = 2131231276;
    public static final int notification_bg_low_pressed = 2131231277;
    public static final int notification_bg_normal = 2131231278;
    public static final int notification_bg_normal_pressed = 2131231279;
    public static final int notification_icon_background = 2131231280;

    public static final int notification_template_icon_bg = 2131231282;
    public static final int notification_template_icon_low_bg = 2131231283;
    public static final int notification_tile_bg = 2131231284;
    public static final int notify_panel_notification_icon_bg = 2131231285;

    /**
     * The only field whose value (2131231271) is lower than that of the field declared just before
     * it (2131231285). By value it sits between navigation_empty_icon (2131231269) and
     * notification_action_background (2131231273). Reading this table top to bottom does not give
     * ascending order at this point, so any step that relies on order must sort by value.
     */
    public static final int noimage = 2131231271;
    /**
     * Resumes ascending order from notify_panel_notification_icon_bg (2131231285): off_watermark,
     * on_watermark and original take 2131231287, 2131231288 and 2131231289, with 2131231286
     * skipped.
     */
    public static final int off_watermark = 2131231287;
    public static final int on_watermark = 2131231288;
    public static final int original = 2131231289;

    /**
     * The two rounded-border entries are adjacent at 2131231320 and 2131231321.
     */
    public static final int rounded_border_text_view = 2131231320;
    public static final int rounded_border_tv = 2131231321;

    public static final int send_multimedia = 2131231324;

    public static final int shape_seek_bar = 2131231330;

    /**
     * The tooltip pair takes 2131231343 and 2131231344.
     */
    public static final int tooltip_frame_dark = 2131231343;
    public static final int tooltip_frame_light = 2131231344;

    /**
     * The last pair holds the largest values in the table, 2131231352 and 2131231353. The whole
     * table spans 2131231353 minus 2131230843, that is 510 numbers, and many of them are used by
     * no field here.
     */
    public static final int video_overlay_black = 2131231352;
    public static final int video_overlay_trans = 2131231353;

}
