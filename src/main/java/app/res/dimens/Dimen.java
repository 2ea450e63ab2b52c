/*
 * Holds int identifiers for dimension resources as public static final fields, one per name, with
 * no methods and no instance state. Most fields get their value inline, while some are declared
 * blank and get their value in the static initializer at the end of the class. Callers only read
 * these fields, but the two styles compile differently: inline values are constant variables that
 * Java copies into each calling class, while blank ones are read from this class at run time,
 * after it has been initialized. In declaration order, with each blank field counted at the value
 * the static block gives it, the numbers strictly increase, so no two fields share a value.
 */
package app.res.dimens;

/** Dimension resource identifiers. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Dimen {
    // Each field initialized inline with a literal is a constant variable, so javac copies the
    // number into every class that reads it. Changing a value here takes effect in a caller only
    // after that caller is recompiled. The abc_ run that starts here climbs by exactly one per
    // line, from 2131165185 to 2131165262.
    public static final int abc_action_bar_content_inset_material = 2131165185;
    public static final int abc_action_bar_content_inset_with_nav = 2131165186;
    public static final int abc_action_bar_default_height_material = 2131165187;
    public static final int abc_action_bar_default_padding_end_material = 2131165188;
    public static final int abc_action_bar_default_padding_start_material = 2131165189;
    public static final int abc_action_bar_elevation_material = 2131165190;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131165191;
    public static final int abc_action_bar_overflow_padding_end_material = 2131165192;
    public static final int abc_action_bar_overflow_padding_start_material = 2131165193;
    public static final int abc_action_bar_stacked_max_height = 2131165194;
    public static final int abc_action_bar_stacked_tab_max_width = 2131165195;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165196;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131165197;
    public static final int abc_action_button_min_height_material = 2131165198;
    public static final int abc_action_button_min_width_material = 2131165199;
    public static final int abc_action_button_min_width_overflow_material = 2131165200;
    public static final int abc_alert_dialog_button_bar_height = 2131165201;
    public static final int abc_alert_dialog_button_dimen = 2131165202;
    public static final int abc_button_inset_horizontal_material = 2131165203;
    public static final int abc_button_inset_vertical_material = 2131165204;
    public static final int abc_button_padding_horizontal_material = 2131165205;
    public static final int abc_button_padding_vertical_material = 2131165206;
    public static final int abc_cascading_menus_min_smallest_width = 2131165207;
    public static final int abc_config_prefDialogWidth = 2131165208;
    public static final int abc_control_corner_material = 2131165209;
    public static final int abc_control_inset_material = 2131165210;
    public static final int abc_control_padding_material = 2131165211;
    public static final int abc_dialog_corner_radius_material = 2131165212;
    public static final int abc_dialog_fixed_height_major = 2131165213;
    public static final int abc_dialog_fixed_height_minor = 2131165214;
    public static final int abc_dialog_fixed_width_major = 2131165215;
    public static final int abc_dialog_fixed_width_minor = 2131165216;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131165217;
    public static final int abc_dialog_list_padding_top_no_title = 2131165218;
    public static final int abc_dialog_min_width_major = 2131165219;
    public static final int abc_dialog_min_width_minor = 2131165220;
    public static final int abc_dialog_padding_material = 2131165221;
    public static final int abc_dialog_padding_top_material = 2131165222;
    public static final int abc_dialog_title_divider_material = 2131165223;
    // The two disabled_alpha fields in this run take consecutive values, 2131165224 and
    // 2131165225, the same as their neighbours. The number alone does not tell how the resource is
    // stored.
    public static final int abc_disabled_alpha_material_dark = 2131165224;
    public static final int abc_disabled_alpha_material_light = 2131165225;
    public static final int abc_dropdownitem_icon_width = 2131165226;
    public static final int abc_dropdownitem_text_padding_left = 2131165227;
    public static final int abc_dropdownitem_text_padding_right = 2131165228;
    public static final int abc_edit_text_inset_bottom_material = 2131165229;
    public static final int abc_edit_text_inset_horizontal_material = 2131165230;
    public static final int abc_edit_text_inset_top_material = 2131165231;
    public static final int abc_floating_window_z = 2131165232;
    public static final int abc_list_item_height_large_material = 2131165233;
    public static final int abc_list_item_height_material = 2131165234;
    public static final int abc_list_item_height_small_material = 2131165235;
    public static final int abc_list_item_padding_horizontal_material = 2131165236;
    public static final int abc_panel_menu_list_width = 2131165237;
    public static final int abc_progress_bar_height_material = 2131165238;
    public static final int abc_search_view_preferred_height = 2131165239;
    public static final int abc_search_view_preferred_width = 2131165240;
    public static final int abc_seekbar_track_background_height_material = 2131165241;
    public static final int abc_seekbar_track_progress_height_material = 2131165242;
    public static final int abc_select_dialog_padding_start_material = 2131165243;
    public static final int abc_switch_padding = 2131165244;
    // The text size fields continue the same run without a break: 2131165245 up to 2131165262 at
    // abc_text_size_title_material_toolbar. A field added here in value order would have to shift
    // every later value.
    public static final int abc_text_size_body_1_material = 2131165245;
    public static final int abc_text_size_body_2_material = 2131165246;
    public static final int abc_text_size_button_material = 2131165247;
    public static final int abc_text_size_caption_material = 2131165248;
    public static final int abc_text_size_display_1_material = 2131165249;
    public static final int abc_text_size_display_2_material = 2131165250;
    public static final int abc_text_size_display_3_material = 2131165251;
    public static final int abc_text_size_display_4_material = 2131165252;
    public static final int abc_text_size_headline_material = 2131165253;
    public static final int abc_text_size_large_material = 2131165254;
    public static final int abc_text_size_medium_material = 2131165255;
    public static final int abc_text_size_menu_header_material = 2131165256;
    public static final int abc_text_size_menu_material = 2131165257;
    public static final int abc_text_size_small_material = 2131165258;
    public static final int abc_text_size_subhead_material = 2131165259;
    public static final int abc_text_size_subtitle_material_toolbar = 2131165260;
    public static final int abc_text_size_title_material = 2131165261;
    public static final int abc_text_size_title_material_toolbar = 2131165262;
    // action_bar_size takes 2131165263, one past the last abc_ value. The next field jumps to
    // 2131165266, so a field's value cannot be found by counting lines from the first field.
    public static final int action_bar_size = 2131165263;
    public static final int appcompat_dialog_background_inset = 2131165266;
    // The cardview_ fields run 2131165268 to 2131165270. They skip 2131165267 after the previous
    // field, so the sequence is not dense here either.
    public static final int cardview_compat_inset_shadow = 2131165268;
    public static final int cardview_default_elevation = 2131165269;
    public static final int cardview_default_radius = 2131165270;
    // The compat_ fields start at 2131165273, skipping two values after cardview_default_radius.
    // They then climb by one through default_dimension at 2131165280.
    public static final int compat_button_inset_horizontal_material = 2131165273;
    public static final int compat_button_inset_vertical_material = 2131165274;
    public static final int compat_button_padding_horizontal_material = 2131165275;
    public static final int compat_button_padding_vertical_material = 2131165276;
    public static final int compat_control_corner_material = 2131165277;
    public static final int compat_notification_large_icon_max_height = 2131165278;
    public static final int compat_notification_large_icon_max_width = 2131165279;
    public static final int default_dimension = 2131165280;
    // First blank final. It is assigned only in the static block, so it is not a constant
    // variable. Reads go through the field at run time and make the JVM initialize this class
    // first. Unlike the inline fields, it cannot be a switch case label or an annotation element
    // value. Its value, 2131165281, fits directly after default_dimension.
    public static final int design_appbar_elevation;
    public static final int design_bottom_navigation_active_item_max_width;
    public static final int design_bottom_navigation_active_item_min_width;
    // An inline field sits between blank ones. Its value, 2131165284, is one more than
    // design_bottom_navigation_active_item_min_width (2131165283, set in the static block). Both
    // styles share one ascending sequence.
    public static final int design_bottom_navigation_active_text_size = 2131165284;
    public static final int design_bottom_navigation_elevation = 2131165285;
    // Six blank fields follow in a row. The static block gives them 2131165286 through 2131165291
    // in the same order, before the inline design_bottom_navigation_text_size at 2131165292.
    public static final int design_bottom_navigation_height;
    public static final int design_bottom_navigation_icon_size;
    public static final int design_bottom_navigation_item_max_width;
    public static final int design_bottom_navigation_item_min_width;
    public static final int design_bottom_navigation_margin;
    public static final int design_bottom_navigation_shadow_height;
    public static final int design_bottom_navigation_text_size = 2131165292;
    public static final int design_bottom_sheet_elevation = 2131165293;
    public static final int design_bottom_sheet_modal_elevation = 2131165294;
    // This blank field gets 2131165295, between design_bottom_sheet_modal_elevation (2131165294)
    // and design_fab_border_width (2131165296).
    public static final int design_bottom_sheet_peek_height_min;
    public static final int design_fab_border_width = 2131165296;
    public static final int design_fab_elevation = 2131165297;
    public static final int design_fab_image_size = 2131165298;
    // design_fab_size_mini and design_fab_size_normal are blank and take 2131165299 and
    // 2131165300. The inline neighbours on either side hold 2131165298 and 2131165301.
    public static final int design_fab_size_mini;
    public static final int design_fab_size_normal;
    public static final int design_fab_translation_z_hovered_focused = 2131165301;
    public static final int design_fab_translation_z_pressed = 2131165302;
    public static final int design_navigation_elevation = 2131165303;
    public static final int design_navigation_icon_padding = 2131165304;
    // This blank field takes 2131165305, the only value between design_navigation_icon_padding
    // (2131165304) and design_navigation_item_horizontal_padding (2131165306).
    public static final int design_navigation_icon_size;
    public static final int design_navigation_item_horizontal_padding = 2131165306;
    public static final int design_navigation_item_icon_padding = 2131165307;
    public static final int design_navigation_max_width = 2131165308;
    public static final int design_navigation_padding_bottom = 2131165309;
    // This blank field takes 2131165310, so the inline snackbar run below starts at 2131165311
    // without overlap.
    public static final int design_navigation_separator_vertical_padding;
    public static final int design_snackbar_action_inline_max_width = 2131165311;
    public static final int design_snackbar_action_text_color_alpha = 2131165312;
    public static final int design_snackbar_background_corner_radius = 2131165313;
    public static final int design_snackbar_elevation = 2131165314;
    public static final int design_snackbar_extra_spacing_horizontal = 2131165315;
    public static final int design_snackbar_max_width = 2131165316;
    public static final int design_snackbar_min_width = 2131165317;
    public static final int design_snackbar_padding_horizontal = 2131165318;
    // Both vertical padding fields are blank and take 2131165319 and 2131165320, so they do not
    // collide with design_snackbar_padding_horizontal (2131165318) or design_snackbar_text_size
    // (2131165321).
    public static final int design_snackbar_padding_vertical;
    public static final int design_snackbar_padding_vertical_2lines;
    public static final int design_snackbar_text_size = 2131165321;
    public static final int design_tab_max_width = 2131165322;
    // The design_tab_ fields alternate between styles: 2131165322 inline, 2131165323 blank,
    // 2131165324 inline, then 2131165325 blank. Only the inline ones can be used where Java needs
    // a compile-time constant.
    public static final int design_tab_scrollable_min_width;
    public static final int design_tab_text_size = 2131165324;
    public static final int design_tab_text_size_2line;
    // This is the last design_ field, blank, at 2131165326. The inline field after it takes
    // 2131165327.
    public static final int design_textinput_caption_translate_y;
    public static final int disabled_alpha_material_dark = 2131165327;
    public static final int disabled_alpha_material_light = 2131165328;
    // The fastscroll_ fields start at 2131165333 after a skip of four values from
    // disabled_alpha_material_light (2131165328). They then climb by one to 2131165335.
    public static final int fastscroll_default_thickness = 2131165333;
    public static final int fastscroll_margin = 2131165334;
    public static final int fastscroll_minimum_range = 2131165335;
    // The highlight_ and hint_ fields form one run, 2131165340 to 2131165346. It skips four values
    // after fastscroll_minimum_range.
    public static final int highlight_alpha_material_colored = 2131165340;
    public static final int highlight_alpha_material_dark = 2131165341;
    public static final int highlight_alpha_material_light = 2131165342;
    public static final int hint_alpha_material_dark = 2131165343;
    public static final int hint_alpha_material_light = 2131165344;
    public static final int hint_pressed_alpha_material_dark = 2131165345;
    public static final int hint_pressed_alpha_material_light = 2131165346;
    // The item_touch_helper_ fields start at 2131165348, skipping 2131165347, and end at
    // 2131165350.
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165348;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165349;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165350;
    // The material_ fields run 2131165354 to 2131165358 after a skip of three values.
    public static final int material_emphasis_disabled = 2131165354;
    public static final int material_emphasis_high_type = 2131165355;
    public static final int material_emphasis_medium = 2131165356;
    public static final int material_text_view_test_line_height = 2131165357;
    public static final int material_text_view_test_line_height_override = 2131165358;
    // The mtrl_alert_dialog_ fields run 2131165361 to 2131165365, skipping two values after
    // material_text_view_test_line_height_override.
    public static final int mtrl_alert_dialog_background_inset_bottom = 2131165361;
    public static final int mtrl_alert_dialog_background_inset_end = 2131165362;
    public static final int mtrl_alert_dialog_background_inset_start = 2131165363;
    public static final int mtrl_alert_dialog_background_inset_top = 2131165364;
    public static final int mtrl_alert_dialog_picker_background_inset = 2131165365;
    // The mtrl_badge_ group mixes styles. Four blank fields take 2131165366 to 2131165369, the
    // inline text size takes 2131165370, and mtrl_badge_with_text_radius is blank at 2131165371.
    public static final int mtrl_badge_horizontal_edge_offset;
    public static final int mtrl_badge_long_text_horizontal_padding;
    public static final int mtrl_badge_radius;
    public static final int mtrl_badge_text_horizontal_edge_offset;
    public static final int mtrl_badge_text_size = 2131165370;
    public static final int mtrl_badge_with_text_radius;
    // Both of these bottom app bar fields are blank, at 2131165372 and 2131165373. The inline
    // mtrl_bottomappbar_ fields that follow continue from 2131165374.
    public static final int mtrl_bottomappbar_fabOffsetEndMode;
    public static final int mtrl_bottomappbar_fab_bottom_margin;
    public static final int mtrl_bottomappbar_fab_cradle_margin = 2131165374;
    public static final int mtrl_bottomappbar_fab_cradle_rounded_corner_radius = 2131165375;
    public static final int mtrl_bottomappbar_fab_cradle_vertical_offset = 2131165376;
    public static final int mtrl_bottomappbar_height = 2131165377;
    // The mtrl_btn_ fields are all inline and consecutive, 2131165378 to 2131165399. A caller can
    // use any of them as a switch case label.
    public static final int mtrl_btn_corner_radius = 2131165378;
    public static final int mtrl_btn_dialog_btn_min_width = 2131165379;
    public static final int mtrl_btn_disabled_elevation = 2131165380;
    public static final int mtrl_btn_disabled_z = 2131165381;
    public static final int mtrl_btn_elevation = 2131165382;
    public static final int mtrl_btn_focused_z = 2131165383;
    public static final int mtrl_btn_hovered_z = 2131165384;
    public static final int mtrl_btn_icon_btn_padding_left = 2131165385;
    public static final int mtrl_btn_icon_padding = 2131165386;
    public static final int mtrl_btn_inset = 2131165387;
    public static final int mtrl_btn_letter_spacing = 2131165388;
    public static final int mtrl_btn_padding_bottom = 2131165389;
    public static final int mtrl_btn_padding_left = 2131165390;
    public static final int mtrl_btn_padding_right = 2131165391;
    public static final int mtrl_btn_padding_top = 2131165392;
    public static final int mtrl_btn_pressed_z = 2131165393;
    public static final int mtrl_btn_stroke_size = 2131165394;
    public static final int mtrl_btn_text_btn_icon_padding = 2131165395;
    public static final int mtrl_btn_text_btn_padding_left = 2131165396;
    public static final int mtrl_btn_text_btn_padding_right = 2131165397;
    public static final int mtrl_btn_text_size = 2131165398;
    public static final int mtrl_btn_z = 2131165399;
    // The mtrl_calendar_ group is the largest that mixes styles. Only the inline entries are
    // compile-time constants, even though the whole group shares one prefix.
    public static final int mtrl_calendar_action_height = 2131165400;
    public static final int mtrl_calendar_action_padding = 2131165401;
    // This blank pair takes 2131165402 and 2131165403, directly after mtrl_calendar_action_padding
    // (2131165401).
    public static final int mtrl_calendar_bottom_padding;
    public static final int mtrl_calendar_content_padding;
    public static final int mtrl_calendar_day_corner = 2131165404;
    // This blank field takes 2131165405. mtrl_calendar_day_width, three lines below, is blank at
    // 2131165409 after the inline 2131165406 to 2131165408.
    public static final int mtrl_calendar_day_height;
    public static final int mtrl_calendar_day_horizontal_padding = 2131165406;
    public static final int mtrl_calendar_day_today_stroke = 2131165407;
    public static final int mtrl_calendar_day_vertical_padding = 2131165408;
    public static final int mtrl_calendar_day_width;
    // These two blank fields continue the blank run from mtrl_calendar_day_width: 2131165410 and
    // 2131165411. Inline values resume at 2131165412.
    public static final int mtrl_calendar_days_of_week_height;
    public static final int mtrl_calendar_dialog_background_inset;
    public static final int mtrl_calendar_header_content_padding = 2131165412;
    public static final int mtrl_calendar_header_content_padding_fullscreen = 2131165413;
    public static final int mtrl_calendar_header_divider_thickness = 2131165414;
    public static final int mtrl_calendar_header_height = 2131165415;
    public static final int mtrl_calendar_header_height_fullscreen = 2131165416;
    public static final int mtrl_calendar_header_selection_line_height = 2131165417;
    public static final int mtrl_calendar_header_text_padding = 2131165418;
    public static final int mtrl_calendar_header_toggle_margin_bottom = 2131165419;
    public static final int mtrl_calendar_header_toggle_margin_top = 2131165420;
    public static final int mtrl_calendar_landscape_header_width = 2131165421;
    public static final int mtrl_calendar_maximum_default_fullscreen_minor_axis = 2131165422;
    // Five blank fields in a row get 2131165423 through 2131165427 from the static block, in the
    // same order as declared here.
    public static final int mtrl_calendar_month_horizontal_padding;
    public static final int mtrl_calendar_month_vertical_padding;
    public static final int mtrl_calendar_navigation_bottom_padding;
    public static final int mtrl_calendar_navigation_height;
    public static final int mtrl_calendar_navigation_top_padding;
    // Inline values resume at 2131165428 and climb by one to mtrl_calendar_year_width at
    // 2131165440.
    public static final int mtrl_calendar_pre_l_text_clip_padding = 2131165428;
    public static final int mtrl_calendar_selection_baseline_to_top_fullscreen = 2131165429;
    public static final int mtrl_calendar_selection_text_baseline_to_bottom = 2131165430;
    public static final int mtrl_calendar_selection_text_baseline_to_bottom_fullscreen = 2131165431;
    public static final int mtrl_calendar_selection_text_baseline_to_top = 2131165432;
    public static final int mtrl_calendar_text_input_padding_top = 2131165433;
    public static final int mtrl_calendar_title_baseline_to_top = 2131165434;
    public static final int mtrl_calendar_title_baseline_to_top_fullscreen = 2131165435;
    public static final int mtrl_calendar_year_corner = 2131165436;
    public static final int mtrl_calendar_year_height = 2131165437;
    public static final int mtrl_calendar_year_horizontal_padding = 2131165438;
    public static final int mtrl_calendar_year_vertical_padding = 2131165439;
    public static final int mtrl_calendar_year_width = 2131165440;
    // The card icon fields are blank at 2131165441 and 2131165442. The inline card fields continue
    // at 2131165443.
    public static final int mtrl_card_checked_icon_margin;
    public static final int mtrl_card_checked_icon_size;
    public static final int mtrl_card_corner_radius = 2131165443;
    public static final int mtrl_card_dragged_z = 2131165444;
    public static final int mtrl_card_elevation = 2131165445;
    public static final int mtrl_card_spacing = 2131165446;
    public static final int mtrl_chip_pressed_translation_z = 2131165447;
    public static final int mtrl_chip_text_size = 2131165448;
    // In the exposed dropdown group, the inline vertical offset at 2131165451 sits between blank
    // fields at 2131165450 and 2131165452.
    public static final int mtrl_edittext_rectangle_top_offset;
    public static final int mtrl_exposed_dropdown_menu_popup_elevation;
    public static final int mtrl_exposed_dropdown_menu_popup_vertical_offset = 2131165451;
    public static final int mtrl_exposed_dropdown_menu_popup_vertical_padding;
    // The mtrl_extended_fab_ fields are all inline and consecutive, 2131165453 to 2131165469.
    // mtrl_fab_elevation continues the count at 2131165470.
    public static final int mtrl_extended_fab_bottom_padding = 2131165453;
    public static final int mtrl_extended_fab_corner_radius = 2131165454;
    public static final int mtrl_extended_fab_disabled_elevation = 2131165455;
    public static final int mtrl_extended_fab_disabled_translation_z = 2131165456;
    public static final int mtrl_extended_fab_elevation = 2131165457;
    public static final int mtrl_extended_fab_end_padding = 2131165458;
    public static final int mtrl_extended_fab_end_padding_icon = 2131165459;
    public static final int mtrl_extended_fab_icon_size = 2131165460;
    public static final int mtrl_extended_fab_icon_text_spacing = 2131165461;
    public static final int mtrl_extended_fab_min_height = 2131165462;
    public static final int mtrl_extended_fab_min_width = 2131165463;
    public static final int mtrl_extended_fab_start_padding = 2131165464;
    public static final int mtrl_extended_fab_start_padding_icon = 2131165465;
    public static final int mtrl_extended_fab_top_padding = 2131165466;
    public static final int mtrl_extended_fab_translation_z_base = 2131165467;
    public static final int mtrl_extended_fab_translation_z_hovered_focused = 2131165468;
    public static final int mtrl_extended_fab_translation_z_pressed = 2131165469;
    public static final int mtrl_fab_elevation = 2131165470;
    // This blank field takes 2131165471. The inline fields after it run without a skip from
    // 2131165472 to 2131165491.
    public static final int mtrl_fab_min_touch_target;
    public static final int mtrl_fab_translation_z_hovered_focused = 2131165472;
    public static final int mtrl_fab_translation_z_pressed = 2131165473;
    public static final int mtrl_high_ripple_default_alpha = 2131165474;
    public static final int mtrl_high_ripple_focused_alpha = 2131165475;
    public static final int mtrl_high_ripple_hovered_alpha = 2131165476;
    public static final int mtrl_high_ripple_pressed_alpha = 2131165477;
    public static final int mtrl_large_touch_target = 2131165478;
    public static final int mtrl_low_ripple_default_alpha = 2131165479;
    public static final int mtrl_low_ripple_focused_alpha = 2131165480;
    public static final int mtrl_low_ripple_hovered_alpha = 2131165481;
    public static final int mtrl_low_ripple_pressed_alpha = 2131165482;
    public static final int mtrl_min_touch_target_size = 2131165483;
    public static final int mtrl_navigation_elevation = 2131165484;
    public static final int mtrl_navigation_item_horizontal_padding = 2131165485;
    public static final int mtrl_navigation_item_icon_padding = 2131165486;
    public static final int mtrl_navigation_item_icon_size = 2131165487;
    public static final int mtrl_navigation_item_shape_horizontal_margin = 2131165488;
    public static final int mtrl_navigation_item_shape_vertical_margin = 2131165489;
    public static final int mtrl_shape_corner_size_large_component = 2131165490;
    public static final int mtrl_shape_corner_size_medium_component = 2131165491;
    // This blank field takes 2131165492, between the medium component corner size (2131165491) and
    // mtrl_slider_halo_radius (2131165493).
    public static final int mtrl_shape_corner_size_small_component;
    public static final int mtrl_slider_halo_radius = 2131165493;
    // The mtrl_slider_ group mixes styles. mtrl_slider_label_padding (2131165494) is blank, then
    // inline values run 2131165495 to 2131165499, and the last three fields are blank at
    // 2131165500 to 2131165502.
    public static final int mtrl_slider_label_padding;
    public static final int mtrl_slider_label_radius = 2131165495;
    public static final int mtrl_slider_label_square_side = 2131165496;
    public static final int mtrl_slider_thumb_elevation = 2131165497;
    public static final int mtrl_slider_thumb_radius = 2131165498;
    public static final int mtrl_slider_track_height = 2131165499;
    public static final int mtrl_slider_track_side_padding;
    public static final int mtrl_slider_track_top;
    public static final int mtrl_slider_widget_height;
    // The snackbar fields alternate styles: inline 2131165503, blank 2131165504, then inline
    // 2131165505 and 2131165506.
    public static final int mtrl_snackbar_action_text_color_alpha = 2131165503;
    public static final int mtrl_snackbar_background_corner_radius;
    public static final int mtrl_snackbar_background_overlay_color_alpha = 2131165505;
    public static final int mtrl_snackbar_margin = 2131165506;
    // This blank field takes 2131165507. The inline textinput corner radius fields follow at
    // 2131165508 and 2131165509.
    public static final int mtrl_switch_thumb_elevation;
    public static final int mtrl_textinput_box_corner_radius_medium = 2131165508;
    public static final int mtrl_textinput_box_corner_radius_small = 2131165509;
    // Four blank textinput fields take 2131165510 to 2131165513 in declaration order. Inline
    // values resume at 2131165514.
    public static final int mtrl_textinput_box_label_cutout_padding;
    public static final int mtrl_textinput_box_stroke_width_default;
    public static final int mtrl_textinput_box_stroke_width_focused;
    public static final int mtrl_textinput_counter_margin_start;
    public static final int mtrl_textinput_end_icon_margin_start = 2131165514;
    public static final int mtrl_textinput_outline_box_expanded_padding = 2131165515;
    public static final int mtrl_textinput_start_icon_margin_end = 2131165516;
    public static final int mtrl_toolbar_default_height = 2131165517;
    // mtrl_tooltip_arrowSize is the last blank field, at 2131165518. Its assignment is the final
    // statement of the static block.
    public static final int mtrl_tooltip_arrowSize;
    public static final int mtrl_tooltip_cornerSize = 2131165519;
    public static final int mtrl_tooltip_minHeight = 2131165520;
    public static final int mtrl_tooltip_minWidth = 2131165521;
    public static final int mtrl_tooltip_padding = 2131165522;
    public static final int mtrl_transition_shared_axis_slide_distance = 2131165523;
    // The notification_ fields start at 2131165526, two values past
    // mtrl_transition_shared_axis_slide_distance, and run without a skip to 2131165540.
    public static final int notification_action_icon_size = 2131165526;
    public static final int notification_action_text_size = 2131165527;
    public static final int notification_big_circle_margin = 2131165528;
    public static final int notification_content_margin_start = 2131165529;
    public static final int notification_large_icon_height = 2131165530;
    public static final int notification_large_icon_width = 2131165531;
    public static final int notification_main_column_padding_top = 2131165532;
    public static final int notification_media_narrow_margin = 2131165533;
    public static final int notification_right_icon_size = 2131165534;
    public static final int notification_right_side_padding_top = 2131165535;
    public static final int notification_small_icon_background_padding = 2131165536;
    public static final int notification_small_icon_size_as_large = 2131165537;
    public static final int notification_subtext_size = 2131165538;
    public static final int notification_top_pad = 2131165539;
    public static final int notification_top_pad_large_text = 2131165540;
    // This field jumps from 2131165540 to 2131165579, the widest skip in the class. The values
    // stay ascending, so ordering is kept.
    public static final int test_mtrl_calendar_day_cornerSize = 2131165579;
    // The tooltip_ fields skip three values after the previous field, then climb by one from
    // 2131165583 to 2131165590, the largest value in the class.
    public static final int tooltip_corner_radius = 2131165583;
    public static final int tooltip_horizontal_padding = 2131165584;
    public static final int tooltip_margin = 2131165585;
    public static final int tooltip_precise_anchor_extra_offset = 2131165586;
    public static final int tooltip_precise_anchor_threshold = 2131165587;
    public static final int tooltip_vertical_padding = 2131165588;
    public static final int tooltip_y_offset_non_touch = 2131165589;
    public static final int tooltip_y_offset_touch = 2131165590;

    static {
        // The static block runs once, when the class is initialized. Each blank final above must
        // be assigned exactly once here, or the class does not compile. The assignments follow the
        // order of the field declarations, and each value fills the slot between its inline
        // neighbours.
        design_appbar_elevation = 2131165281;
        design_bottom_navigation_active_item_max_width = 2131165282;
        design_bottom_navigation_active_item_min_width = 2131165283;
        design_bottom_navigation_height = 2131165286;
        design_bottom_navigation_icon_size = 2131165287;
        design_bottom_navigation_item_max_width = 2131165288;
        design_bottom_navigation_item_min_width = 2131165289;
        design_bottom_navigation_margin = 2131165290;
        design_bottom_navigation_shadow_height = 2131165291;
        design_bottom_sheet_peek_height_min = 2131165295;
        design_fab_size_mini = 2131165299;
        design_fab_size_normal = 2131165300;
        design_navigation_icon_size = 2131165305;
        design_navigation_separator_vertical_padding = 2131165310;
        design_snackbar_padding_vertical = 2131165319;
        design_snackbar_padding_vertical_2lines = 2131165320;
        design_tab_scrollable_min_width = 2131165323;
        design_tab_text_size_2line = 2131165325;
        design_textinput_caption_translate_y = 2131165326;
        // The mtrl_ assignments start here. From this line on each value is larger than the one
        // before, continuing the single ascending order that runs across both styles.
        mtrl_badge_horizontal_edge_offset = 2131165366;
        mtrl_badge_long_text_horizontal_padding = 2131165367;
        mtrl_badge_radius = 2131165368;
        mtrl_badge_text_horizontal_edge_offset = 2131165369;
        mtrl_badge_with_text_radius = 2131165371;
        mtrl_bottomappbar_fabOffsetEndMode = 2131165372;
        mtrl_bottomappbar_fab_bottom_margin = 2131165373;
        // These calendar assignments match the blank calendar fields in order: 2131165402 and
        // 2131165403, then 2131165405, then 2131165409 to 2131165411.
        mtrl_calendar_bottom_padding = 2131165402;
        mtrl_calendar_content_padding = 2131165403;
        mtrl_calendar_day_height = 2131165405;
        mtrl_calendar_day_width = 2131165409;
        mtrl_calendar_days_of_week_height = 2131165410;
        mtrl_calendar_dialog_background_inset = 2131165411;
        // These five assignments, 2131165423 to 2131165427, give the consecutive blank calendar
        // fields their values in declaration order.
        mtrl_calendar_month_horizontal_padding = 2131165423;
        mtrl_calendar_month_vertical_padding = 2131165424;
        mtrl_calendar_navigation_bottom_padding = 2131165425;
        mtrl_calendar_navigation_height = 2131165426;
        mtrl_calendar_navigation_top_padding = 2131165427;
        mtrl_card_checked_icon_margin = 2131165441;
        mtrl_card_checked_icon_size = 2131165442;
        // The text field and exposed dropdown assignments, 2131165449, 2131165450 and 2131165452,
        // leave 2131165451 to the inline popup vertical offset field.
        mtrl_edittext_rectangle_top_offset = 2131165449;
        mtrl_exposed_dropdown_menu_popup_elevation = 2131165450;
        mtrl_exposed_dropdown_menu_popup_vertical_padding = 2131165452;
        mtrl_fab_min_touch_target = 2131165471;
        // mtrl_shape_corner_size_small_component gets 2131165492. The slider assignments after it
        // leave 2131165495 to 2131165499 to the inline slider fields.
        mtrl_shape_corner_size_small_component = 2131165492;
        mtrl_slider_label_padding = 2131165494;
        mtrl_slider_track_side_padding = 2131165500;
        mtrl_slider_track_top = 2131165501;
        mtrl_slider_widget_height = 2131165502;
        // mtrl_snackbar_background_corner_radius gets 2131165504 and mtrl_switch_thumb_elevation
        // gets 2131165507. The values between them belong to inline fields.
        mtrl_snackbar_background_corner_radius = 2131165504;
        mtrl_switch_thumb_elevation = 2131165507;
        // These four textinput assignments give consecutive values, 2131165510 to 2131165513, to
        // the blank fields declared together above.
        mtrl_textinput_box_label_cutout_padding = 2131165510;
        mtrl_textinput_box_stroke_width_default = 2131165511;
        mtrl_textinput_box_stroke_width_focused = 2131165512;
        mtrl_textinput_counter_margin_start = 2131165513;
        // Final assignment in the static block. Once it completes, every field in the class holds
        // its value, and later reads of any field return it.
        mtrl_tooltip_arrowSize = 2131165518;
    }
}
