/*
 * Maps color names to int values through public static final fields and has no other state or
 * methods. Every initializer is a literal, so each field is a compile-time constant: the compiler
 * copies its value into any class that reads it, the field can serve as a switch case label, and a
 * changed value reaches other classes only when they are recompiled. Fields are declared in
 * character-code order of their names, with uppercase letters first, then '_', then lowercase
 * letters. The values rise strictly along that order, from 2131099648 to 2131100323, so no two
 * names share a value, though some values in that span belong to no name.
 */
package com.rallavik.documents;

/**
 * Being final, the class cannot be extended, and every member is static, so nothing here depends
 * on an instance.
 */
public final class ColorIds {
    /**
     * Primary, PrimaryLight and PrimaryVariant start with an uppercase letter, which sorts before
     * every lowercase one, so they head the list with the three lowest values, 2131099648 to
     * 2131099650. They are separate from colorPrimary and design_default_color_primary, and each
     * of these names holds its own value.
     */
    public static final int Primary = 2131099648;
    public static final int PrimaryLight = 2131099649;
    public static final int PrimaryVariant = 2131099650;
    /**
     * From here to abc_tint_switch_track the values rise by exactly one per field: this one is
     * 2131099651, one above PrimaryVariant.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099651;
    public static final int abc_background_cache_hint_selector_material_light = 2131099652;
    public static final int abc_btn_colored_borderless_text_material = 2131099653;
    public static final int abc_btn_colored_text_material = 2131099654;
    public static final int abc_color_highlight_material = 2131099655;
    public static final int abc_hint_foreground_material_dark = 2131099656;
    public static final int abc_hint_foreground_material_light = 2131099657;
    public static final int abc_input_method_navigation_guard = 2131099658;
    public static final int abc_primary_text_disable_only_material_dark = 2131099659;
    public static final int abc_primary_text_disable_only_material_light = 2131099660;
    public static final int abc_primary_text_material_dark = 2131099661;
    public static final int abc_primary_text_material_light = 2131099662;
    public static final int abc_search_url_text = 2131099663;
    public static final int abc_search_url_text_normal = 2131099664;
    public static final int abc_search_url_text_pressed = 2131099665;
    public static final int abc_search_url_text_selected = 2131099666;
    public static final int abc_secondary_text_material_dark = 2131099667;
    public static final int abc_secondary_text_material_light = 2131099668;
    public static final int abc_tint_btn_checkable = 2131099669;
    public static final int abc_tint_default = 2131099670;
    public static final int abc_tint_edittext = 2131099671;
    public static final int abc_tint_seek_thumb = 2131099672;
    public static final int abc_tint_spinner = 2131099673;
    public static final int abc_tint_switch_track = 2131099674;
    public static final int accent_material_dark = 2131099675;
    public static final int accent_material_light = 2131099676;
    /**
     * The run breaks here: accent_material_light is 2131099676 and this is 2131099679, so
     * 2131099677 and 2131099678 match no name in this class. Code that steps from one value to the
     * next cannot expect every step to land on a constant.
     */
    public static final int background_floating_material_dark = 2131099679;
    public static final int background_floating_material_light = 2131099680;
    public static final int background_material_dark = 2131099681;
    public static final int background_material_light = 2131099682;
    /**
     * Another gap: background_material_light ends at 2131099682 and black starts at 2131099687,
     * leaving 2131099683 to 2131099686 without a name here.
     */
    public static final int black = 2131099687;
    public static final int black_translucent = 2131099688;
    public static final int blue = 2131099689;
    public static final int blue_gray = 2131099691;
    public static final int bright_foreground_disabled_material_dark = 2131099692;
    public static final int bright_foreground_disabled_material_light = 2131099693;
    public static final int bright_foreground_inverse_material_dark = 2131099694;
    public static final int bright_foreground_inverse_material_light = 2131099695;
    public static final int bright_foreground_material_dark = 2131099696;
    public static final int bright_foreground_material_light = 2131099697;
    public static final int brown = 2131099698;
    public static final int button_material_dark = 2131099700;
    public static final int button_material_light = 2131099701;
    public static final int cardview_dark_background = 2131099702;
    public static final int cardview_light_background = 2131099703;
    public static final int cardview_shadow_end_color = 2131099704;
    public static final int cardview_shadow_start_color = 2131099705;
    public static final int checkbox_themeable_attribute_color = 2131099706;
    public static final int colorAccent = 2131099707;
    public static final int colorPrimary = 2131099709;
    public static final int colorPrimaryDark = 2131099710;
    public static final int colorTitle = 2131099713;
    public static final int colorVersion = 2131099714;
    public static final int colorWhite = 2131099715;
    public static final int colorYellow = 2131099716;
    /**
     * colorYellow (2131099716) comes before this name (2131099718) because 'Y' has a lower
     * character code than '_'. The camelCase and underscore names therefore share one ordering.
     */
    public static final int color_reply_incoming_message = 2131099718;
    public static final int color_reply_outgoing_message = 2131099719;
    public static final int color_text_subject = 2131099721;
    public static final int color_transparent_icon_reply = 2131099722;
    public static final int color_transparent_line_reply = 2131099723;
    public static final int color_transparent_reply = 2131099724;
    /**
     * This value, 2131099736, sits twelve above color_transparent_reply at 2131099724, so the
     * eleven values between them are unnamed.
     */
    public static final int deep_purple = 2131099736;
    /**
     * From here through dim_foreground_material_light lies the longest unbroken run in the class:
     * 42 consecutive values, 2131099738 to 2131099779. The design_dark_default_color names come
     * before the design_default_color names because 'a' precedes 'e'.
     */
    public static final int design_bottom_navigation_shadow_color = 2131099738;
    public static final int design_box_stroke_color = 2131099739;
    public static final int design_dark_default_color_background = 2131099740;
    public static final int design_dark_default_color_error = 2131099741;
    public static final int design_dark_default_color_on_background = 2131099742;
    public static final int design_dark_default_color_on_error = 2131099743;
    public static final int design_dark_default_color_on_primary = 2131099744;
    public static final int design_dark_default_color_on_secondary = 2131099745;
    public static final int design_dark_default_color_on_surface = 2131099746;
    public static final int design_dark_default_color_primary = 2131099747;
    public static final int design_dark_default_color_primary_dark = 2131099748;
    public static final int design_dark_default_color_primary_variant = 2131099749;
    public static final int design_dark_default_color_secondary = 2131099750;
    public static final int design_dark_default_color_secondary_variant = 2131099751;
    public static final int design_dark_default_color_surface = 2131099752;
    public static final int design_default_color_background = 2131099753;
    public static final int design_default_color_error = 2131099754;
    public static final int design_default_color_on_background = 2131099755;
    public static final int design_default_color_on_error = 2131099756;
    public static final int design_default_color_on_primary = 2131099757;
    public static final int design_default_color_on_secondary = 2131099758;
    public static final int design_default_color_on_surface = 2131099759;
    public static final int design_default_color_primary = 2131099760;
    public static final int design_default_color_primary_dark = 2131099761;
    public static final int design_default_color_primary_variant = 2131099762;
    public static final int design_default_color_secondary = 2131099763;
    public static final int design_default_color_secondary_variant = 2131099764;
    public static final int design_default_color_surface = 2131099765;
    public static final int design_error = 2131099766;
    public static final int design_fab_shadow_end_color = 2131099767;
    public static final int design_fab_shadow_mid_color = 2131099768;
    public static final int design_fab_shadow_start_color = 2131099769;
    public static final int design_fab_stroke_end_inner_color = 2131099770;
    public static final int design_fab_stroke_end_outer_color = 2131099771;
    public static final int design_fab_stroke_top_inner_color = 2131099772;
    public static final int design_fab_stroke_top_outer_color = 2131099773;
    public static final int design_icon_tint = 2131099774;
    public static final int design_snackbar_background_color = 2131099775;
    public static final int dim_foreground_disabled_material_dark = 2131099776;
    public static final int dim_foreground_disabled_material_light = 2131099777;
    public static final int dim_foreground_material_dark = 2131099778;
    public static final int dim_foreground_material_light = 2131099779;
    public static final int dividerColor = 2131099781;
    public static final int error_color_material_dark = 2131099783;
    public static final int error_color_material_light = 2131099784;
    public static final int foreground_material_dark = 2131099787;
    public static final int foreground_material_light = 2131099788;
    public static final int gainsboro = 2131099789;
    public static final int gradient = 2131099790;
    public static final int gray = 2131099791;
    public static final int gray_disable = 2131099792;
    public static final int green = 2131099793;
    public static final int highlighted_text_material_dark = 2131099795;
    public static final int highlighted_text_material_light = 2131099796;
    /**
     * indigo jumps to 2131099809 from highlighted_text_material_light at 2131099796, leaving
     * twelve values between them unnamed.
     */
    public static final int indigo = 2131099809;
    public static final int line_color = 2131099810;
    public static final int material_blue_grey_800 = 2131099811;
    public static final int material_blue_grey_900 = 2131099812;
    public static final int material_blue_grey_950 = 2131099813;
    public static final int material_deep_teal_200 = 2131099814;
    public static final int material_deep_teal_500 = 2131099815;
    public static final int material_grey_100 = 2131099816;
    public static final int material_grey_300 = 2131099817;
    /**
     * material_grey_50 sorts after material_grey_300 and before material_grey_600 because names
     * compare character by character ('5' against '3' and '6'), not as numbers. Its value,
     * 2131099818, follows that text order.
     */
    public static final int material_grey_50 = 2131099818;
    public static final int material_grey_600 = 2131099819;
    public static final int material_grey_800 = 2131099820;
    public static final int material_grey_850 = 2131099821;
    public static final int material_grey_900 = 2131099822;
    /**
     * The three values after material_grey_900 (2131099822) have no name, so this one starts at
     * 2131099826.
     */
    public static final int material_on_primary_disabled = 2131099826;
    public static final int material_on_primary_emphasis_high_type = 2131099827;
    public static final int material_on_primary_emphasis_medium = 2131099828;
    public static final int material_on_surface_disabled = 2131099829;
    public static final int material_on_surface_emphasis_high_type = 2131099830;
    public static final int material_on_surface_emphasis_medium = 2131099831;
    /**
     * The mtrl names run without a break from here to mtrl_error, 2131099838 to 2131099862.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 2131099838;
    public static final int mtrl_bottom_nav_colored_ripple_color = 2131099839;
    public static final int mtrl_bottom_nav_item_tint = 2131099840;
    public static final int mtrl_bottom_nav_ripple_color = 2131099841;
    public static final int mtrl_btn_bg_color_selector = 2131099842;
    public static final int mtrl_btn_ripple_color = 2131099843;
    public static final int mtrl_btn_stroke_color_selector = 2131099844;
    public static final int mtrl_btn_text_btn_bg_color_selector = 2131099845;
    public static final int mtrl_btn_text_btn_ripple_color = 2131099846;
    public static final int mtrl_btn_text_color_disabled = 2131099847;
    public static final int mtrl_btn_text_color_selector = 2131099848;
    public static final int mtrl_btn_transparent_bg_color = 2131099849;
    public static final int mtrl_calendar_item_stroke_color = 2131099850;
    public static final int mtrl_calendar_selected_range = 2131099851;
    public static final int mtrl_card_view_foreground = 2131099852;
    public static final int mtrl_card_view_ripple = 2131099853;
    public static final int mtrl_chip_background_color = 2131099854;
    public static final int mtrl_chip_close_icon_tint = 2131099855;
    public static final int mtrl_chip_ripple_color = 2131099856;
    public static final int mtrl_chip_surface_color = 2131099857;
    public static final int mtrl_chip_text_color = 2131099858;
    public static final int mtrl_choice_chip_background_color = 2131099859;
    public static final int mtrl_choice_chip_ripple_color = 2131099860;
    public static final int mtrl_choice_chip_text_color = 2131099861;
    public static final int mtrl_error = 2131099862;
    /**
     * After mtrl_error two values are skipped, and from this one the run is unbroken again through
     * notification_icon_bg_color at 2131099890, 26 values in all.
     */
    public static final int mtrl_fab_ripple_color = 2131099865;
    public static final int mtrl_filled_background_color = 2131099866;
    public static final int mtrl_filled_icon_tint = 2131099867;
    public static final int mtrl_filled_stroke_color = 2131099868;
    public static final int mtrl_indicator_text_color = 2131099869;
    public static final int mtrl_navigation_item_background_color = 2131099870;
    public static final int mtrl_navigation_item_icon_tint = 2131099871;
    public static final int mtrl_navigation_item_text_color = 2131099872;
    public static final int mtrl_on_primary_text_btn_text_color_selector = 2131099873;
    public static final int mtrl_outlined_icon_tint = 2131099874;
    public static final int mtrl_outlined_stroke_color = 2131099875;
    public static final int mtrl_popupmenu_overlay_color = 2131099876;
    public static final int mtrl_scrim_color = 2131099877;
    public static final int mtrl_tabs_colored_ripple_color = 2131099878;
    public static final int mtrl_tabs_icon_color_selector = 2131099879;
    /**
     * A name that extends another sorts right after it, so this follows
     * mtrl_tabs_icon_color_selector, just as textColorButton follows textColor.
     */
    public static final int mtrl_tabs_icon_color_selector_colored = 2131099880;
    public static final int mtrl_tabs_legacy_text_color_selector = 2131099881;
    public static final int mtrl_tabs_ripple_color = 2131099882;
    public static final int mtrl_text_btn_text_color_selector = 2131099883;
    /**
     * mtrl_text_btn_text_color_selector precedes every mtrl_textinput name because '_' has a lower
     * character code than 'i'.
     */
    public static final int mtrl_textinput_default_box_stroke_color = 2131099884;
    public static final int mtrl_textinput_disabled_color = 2131099885;
    public static final int mtrl_textinput_filled_box_default_background_color = 2131099886;
    public static final int mtrl_textinput_focused_box_stroke_color = 2131099887;
    public static final int mtrl_textinput_hovered_box_stroke_color = 2131099888;
    public static final int notification_action_color_filter = 2131099889;
    public static final int notification_icon_bg_color = 2131099890;
    public static final int orange = 2131099892;
    public static final int pink = 2131099895;
    /**
     * After pink at 2131099895 the next value, 2131099915 here, skips nineteen.
     */
    public static final int primary_dark_material_dark = 2131099915;
    public static final int primary_dark_material_light = 2131099916;
    public static final int primary_material_dark = 2131099917;
    public static final int primary_material_light = 2131099918;
    public static final int primary_text_default_material_dark = 2131099919;
    public static final int primary_text_default_material_light = 2131099920;
    public static final int primary_text_disabled_material_dark = 2131099921;
    public static final int primary_text_disabled_material_light = 2131099922;
    public static final int primary_title_black = 2131099924;
    public static final int primary_title_white = 2131099925;
    public static final int purple = 2131099926;
    /**
     * This is the largest jump in the class: purple holds 2131099926 and this holds 2131100270,
     * 344 apart, so 343 values between them belong to no name here. It sorts before red because
     * 'a' precedes 'd'.
     */
    public static final int readGoTextTransparent = 2131100270;
    public static final int red = 2131100271;
    public static final int ripple_material_dark = 2131100274;
    public static final int ripple_material_light = 2131100275;
    public static final int secondary_text_default_material_dark = 2131100277;
    public static final int secondary_text_default_material_light = 2131100278;
    public static final int secondary_text_disabled_material_dark = 2131100279;
    public static final int secondary_text_disabled_material_light = 2131100280;
    public static final int shadow_color = 2131100282;
    /**
     * The shape_color names run from 2131100283 to 2131100293 with one hole, at 2131100286,
     * between shape_color_document and shape_color_gallery.
     */
    public static final int shape_color_audio = 2131100283;
    public static final int shape_color_contact = 2131100284;
    public static final int shape_color_document = 2131100285;
    public static final int shape_color_gallery = 2131100287;
    public static final int shape_color_location = 2131100288;
    public static final int shape_color_multimedia = 2131100289;
    public static final int shape_color_notification = 2131100290;
    public static final int shape_color_selfdestruction = 2131100291;
    public static final int shape_color_unmute = 2131100292;
    public static final int shape_color_video = 2131100293;
    public static final int switch_thumb_disabled_material_dark = 2131100295;
    public static final int switch_thumb_disabled_material_light = 2131100296;
    public static final int switch_thumb_material_dark = 2131100297;
    public static final int switch_thumb_material_light = 2131100298;
    public static final int switch_thumb_normal_material_dark = 2131100299;
    public static final int switch_thumb_normal_material_light = 2131100300;
    /**
     * test_mtrl_calendar_day sorts before textColor because 's' precedes 'x'. The switch, test and
     * textColor names run without a gap from 2131100295 to 2131100308.
     */
    public static final int test_mtrl_calendar_day = 2131100301;
    public static final int test_mtrl_calendar_day_selected = 2131100302;
    public static final int textColor = 2131100303;
    public static final int textColorButton = 2131100304;
    public static final int textColorGrey = 2131100305;
    public static final int textColorGreyDisabled = 2131100306;
    public static final int textColorPrimary = 2131100307;
    public static final int textColorSecondary = 2131100308;
    public static final int tooltip_background_dark = 2131100310;
    public static final int tooltip_background_light = 2131100311;
    public static final int transparent = 2131100312;
    /**
     * This is five values past transparent at 2131100312, and it sorts before windowBackground
     * because 'h' precedes 'i'.
     */
    public static final int whitetransparent = 2131100318;
    public static final int windowBackground = 2131100319;
    public static final int windowBackgroundShadow = 2131100322;
    /**
     * This closes the list with the highest value, 2131100323, one above windowBackgroundShadow,
     * which itself is three above windowBackground at 2131100319.
     */
    public static final int yellow = 2131100323;

    /**
     * An instance made through this public constructor carries no state, since every field is
     * static.
     */
    public ColorIds() {
    }
}
