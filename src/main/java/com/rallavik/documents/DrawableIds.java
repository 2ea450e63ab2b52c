/*
 * Maps drawable names to fixed int values that other code reads as public static final fields of
 * one holder class. Most fields have a constant initializer, so javac copies their values into any
 * class that reads them. Thirteen fields are blank finals set in the static block at the end, so
 * reads of those go through the field at runtime and first trigger class initialization. The class
 * holds no mutable state and needs no call order: reading any blank-final field runs the static
 * block before the value is returned.
 */
package com.rallavik.documents;

/**
 * Declared final and has only static members. No member depends on an instance, so callers read
 * the fields as DrawableIds.name.
 */
public final class DrawableIds {
    /**
     * Fields with an initializer like this one are constant expressions. A caller compiled against
     * this class stores 2131230866 itself, so changing the number here has no effect on that
     * caller until it is recompiled too.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230866;
    public static final int abc_action_bar_item_background_material = 2131230867;
    public static final int abc_btn_borderless_material = 2131230868;
    public static final int abc_btn_check_material = 2131230869;
    public static final int abc_btn_check_material_anim = 2131230870;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230871;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230872;
    public static final int abc_btn_colored_material = 2131230873;
    public static final int abc_btn_default_mtrl_shape = 2131230874;
    public static final int abc_btn_radio_material = 2131230875;
    public static final int abc_btn_radio_material_anim = 2131230876;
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
    /**
     * Values rise in declaration order but with gaps. abc_ic_menu_cut_mtrl_alpha is 2131230893 and
     * this field is 2131230895, so 2131230894 has no name in this class, and a search over these
     * fields by value would find nothing for it.
     */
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
    public static final int abc_vector_test = 2131230952;
    /**
     * Every value in the file is larger than the one declared before it, including those set in
     * the static block, so no two names share a value. Adding an entry in that same order lets a
     * reader check for clashes by looking only at its neighbours.
     */
    public static final int avd_hide_password = 2131230967;
    public static final int avd_show_password = 2131230968;
    public static final int btn_checkbox_checked_mtrl = 2131230978;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230979;
    public static final int btn_checkbox_unchecked_mtrl = 2131230980;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230981;
    public static final int btn_radio_off_mtrl = 2131230982;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230983;
    public static final int btn_radio_on_mtrl = 2131230984;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230985;
    /**
     * Blank final: it gets no value at declaration, and Java requires it to be assigned exactly
     * once in the static block below. Deleting that assignment, or adding a second one, stops the
     * class from compiling.
     */
    public static final int calendar_range_darkblue;
    public static final int close = 2131231018;
    public static final int design_bottom_navigation_item_background = 2131231050;
    public static final int design_fab_background = 2131231051;
    public static final int design_ic_visibility = 2131231052;
    public static final int design_ic_visibility_off = 2131231053;
    public static final int design_password_eye = 2131231054;
    public static final int design_snackbar_background = 2131231055;
    /**
     * Like the other blank finals here, this field is not a constant expression. It cannot be a
     * case label in a switch statement or an annotation argument, so code that tests against it
     * must compare with if/else.
     */
    public static final int ic_aircraft;
    public static final int ic_calendar_black_24dp = 2131231115;
    public static final int ic_clear_black_24dp = 2131231125;
    public static final int ic_clock_green;
    public static final int ic_delete_black_24dp = 2131231132;
    public static final int ic_edit_black_24dp = 2131231145;
    /**
     * The four ic_ico_ fields take the consecutive values 2131231155 through 2131231158, in the
     * order declared here.
     */
    public static final int ic_ico_facturas;
    public static final int ic_ico_otrosdocumentos;
    public static final int ic_ico_pagoservicios;
    public static final int ic_ico_recetamedica;
    public static final int ic_keyboard_arrow_left_black_24dp = 2131231160;
    public static final int ic_keyboard_arrow_right_black_24dp = 2131231161;
    public static final int ic_medical;
    public static final int ic_menu_arrow_down_black_24dp = 2131231170;
    public static final int ic_menu_arrow_up_black_24dp = 2131231171;
    public static final int ic_mode_edit_black_24dp = 2131231180;
    public static final int ic_mtrl_checked_circle = 2131231181;
    public static final int ic_mtrl_chip_checked_black = 2131231182;
    public static final int ic_mtrl_chip_checked_circle = 2131231183;
    public static final int ic_mtrl_chip_close_circle = 2131231184;
    /**
     * ic_personal gets 2131231190 in the static block, which falls between
     * ic_mtrl_chip_close_circle (2131231184) and ic_scan_frontal (2131231205), so the rising order
     * holds even though the value is not written on this line.
     */
    public static final int ic_personal;
    public static final int ic_scan_frontal = 2131231205;
    public static final int ic_scan_reverso = 2131231206;
    public static final int ic_tasks;
    public static final int ic_todocategoryhumanresources;
    public static final int ic_transit;
    /**
     * The double underscore is part of the name as written, so code that refers to this field must
     * spell it the same way.
     */
    public static final int icos__custom_aseguradoras;
    public static final int icos_img = 2131231232;
    public static final int mtrl_dialog_background = 2131231259;
    public static final int mtrl_dropdown_arrow = 2131231260;
    public static final int mtrl_ic_arrow_drop_down = 2131231261;
    public static final int mtrl_ic_arrow_drop_up = 2131231262;
    public static final int mtrl_ic_cancel = 2131231263;
    public static final int mtrl_ic_error = 2131231264;
    public static final int mtrl_popupmenu_background = 2131231265;
    public static final int mtrl_popupmenu_background_dark = 2131231266;
    public static final int mtrl_tabs_default_indicator = 2131231267;
    public static final int navigation_empty_icon = 2131231269;
    public static final int notification_action_background = 2131231273;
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
    public static final int test_custom_background = 2131231341;
    public static final int tooltip_frame_dark = 2131231343;
    /**
     * Last field with an initializer; its 2131231344 is the largest value in the class. All fields
     * with initializers are declared above the static block.
     */
    public static final int tooltip_frame_light = 2131231344;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // These assignments run once, when the JVM initializes the class, for example on the first
        // read of any blank-final field. Reads of the constant fields above are inlined into the
        // caller and do not start initialization.
        calendar_range_darkblue = 2131230987;
        ic_aircraft = 2131231105;
        ic_clock_green = 2131231126;
        ic_ico_facturas = 2131231155;
        ic_ico_otrosdocumentos = 2131231156;
        ic_ico_pagoservicios = 2131231157;
        ic_ico_recetamedica = 2131231158;
        ic_medical = 2131231169;
        ic_personal = 2131231190;
        // ic_tasks, ic_todocategoryhumanresources and ic_transit take 2131231212, 2131231214 and
        // 2131231215, so 2131231213 is left without a name here.
        ic_tasks = 2131231212;
        ic_todocategoryhumanresources = 2131231214;
        ic_transit = 2131231215;
        // 2131231231 sits between ic_transit (2131231215) and icos_img (2131231232), keeping the
        // rising order across both ways of assigning a value.
        icos__custom_aseguradoras = 2131231231;
    }
}
