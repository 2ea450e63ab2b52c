/*
 * Holds a flat table of named int constants and nothing else: no methods, no changing state, and
 * nothing in this class reads the values. Each field is public static final with a literal
 * initializer, so it is a compile-time constant that the Java compiler copies into every class
 * that uses it. A changed number here therefore takes effect elsewhere only after those classes
 * are rebuilt. Names run in ordinal character order and the values rise strictly with them, so no
 * two fields share a number.
 */
package com.rallavik.documents;

/**
 * Declared final, so no subclass can add to or hide these names. Because every value is a distinct
 * constant, the fields can serve as case labels in one switch statement; two fields with the same
 * number would make such a switch fail to compile.
 */
public final class ViewIds {
    /**
     * BOTTOM_END, at 2131296257, is the lowest value in the table. The four uppercase names sit
     * ahead of every lowercase one because ordinal order ranks 'B' and 'T' below 'a'. A new
     * uppercase name placed among these four keeps both the name order and the rising values
     * intact.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    /**
     * The values jump from 2131296258 to 2131296266, a gap of eight with no field in between. A
     * field's number therefore cannot be found by adding an offset to its neighbour.
     */
    public static final int TOP_END = 2131296266;
    public static final int TOP_START = 2131296267;
    /**
     * From here through accessibility_custom_action_9 the values run without a gap, from
     * 2131296268 to 2131296300. That is thirty-three fields, one number each.
     */
    public static final int accessibility_action_clickable_span = 2131296268;
    /**
     * The numeric suffix does not map to the value by simple addition, because names sort as text:
     * _0, _1 and _10 through _19 come before _2. For example, _0 is 2131296269, _1 is 2131296270
     * and _10 is 2131296271, while _2 is 2131296281 and _9 is 2131296300. Code that needs the
     * field for a given suffix has to name it directly rather than compute it from _0.
     */
    public static final int accessibility_custom_action_0 = 2131296269;
    public static final int accessibility_custom_action_1 = 2131296270;
    public static final int accessibility_custom_action_10 = 2131296271;
    public static final int accessibility_custom_action_11 = 2131296272;
    public static final int accessibility_custom_action_12 = 2131296273;
    public static final int accessibility_custom_action_13 = 2131296274;
    public static final int accessibility_custom_action_14 = 2131296275;
    public static final int accessibility_custom_action_15 = 2131296276;
    public static final int accessibility_custom_action_16 = 2131296277;
    public static final int accessibility_custom_action_17 = 2131296278;
    public static final int accessibility_custom_action_18 = 2131296279;
    public static final int accessibility_custom_action_19 = 2131296280;
    public static final int accessibility_custom_action_2 = 2131296281;
    public static final int accessibility_custom_action_20 = 2131296282;
    public static final int accessibility_custom_action_21 = 2131296283;
    public static final int accessibility_custom_action_22 = 2131296284;
    public static final int accessibility_custom_action_23 = 2131296285;
    public static final int accessibility_custom_action_24 = 2131296286;
    public static final int accessibility_custom_action_25 = 2131296287;
    public static final int accessibility_custom_action_26 = 2131296288;
    public static final int accessibility_custom_action_27 = 2131296289;
    public static final int accessibility_custom_action_28 = 2131296290;
    public static final int accessibility_custom_action_29 = 2131296291;
    public static final int accessibility_custom_action_3 = 2131296292;
    public static final int accessibility_custom_action_30 = 2131296293;
    public static final int accessibility_custom_action_31 = 2131296294;
    public static final int accessibility_custom_action_4 = 2131296295;
    public static final int accessibility_custom_action_5 = 2131296296;
    public static final int accessibility_custom_action_6 = 2131296297;
    public static final int accessibility_custom_action_7 = 2131296298;
    public static final int accessibility_custom_action_8 = 2131296299;
    public static final int accessibility_custom_action_9 = 2131296300;
    /**
     * aceptar takes 2131296301, right after the accessibility run. action_bar then skips to
     * 2131296303, and no field here holds 2131296302.
     */
    public static final int aceptar = 2131296301;
    /**
     * action_bar through action_bar_title take 2131296303 to 2131296309 in a row, seven values.
     * The later action_ fields leave holes, for example action_context_bar at 2131296311 and then
     * action_divider at 2131296314.
     */
    public static final int action_bar = 2131296303;
    public static final int action_bar_activity_content = 2131296304;
    public static final int action_bar_container = 2131296305;
    public static final int action_bar_root = 2131296306;
    public static final int action_bar_spinner = 2131296307;
    public static final int action_bar_subtitle = 2131296308;
    public static final int action_bar_title = 2131296309;
    public static final int action_container = 2131296310;
    public static final int action_context_bar = 2131296311;
    public static final int action_divider = 2131296314;
    public static final int action_image = 2131296317;
    public static final int action_menu_divider = 2131296320;
    public static final int action_menu_presenter = 2131296321;
    public static final int action_mode_bar = 2131296322;
    public static final int action_mode_bar_stub = 2131296323;
    public static final int action_mode_close_button = 2131296324;
    public static final int action_search = 2131296326;
    public static final int action_text = 2131296327;
    public static final int actions = 2131296328;
    public static final int activity_chooser_view_content = 2131296329;
    public static final int add = 2131296331;
    public static final int addlist = 2131296338;
    public static final int address = 2131296339;
    public static final int alertTitle = 2131296343;
    public static final int aparato = 2131296347;
    public static final int async = 2131296351;
    public static final int auto = 2131296355;
    public static final int badge_textview = 2131296367;
    public static final int bar = 2131296368;
    public static final int bar_layout = 2131296369;
    public static final int bithday = 2131296374;
    public static final int blocking = 2131296376;
    public static final int bottom = 2131296377;
    /**
     * buttonPanel, at 2131296420, sits 43 above bottom at 2131296377. Neighbouring names can
     * therefore lie far apart in value.
     */
    public static final int buttonPanel = 2131296420;
    public static final int cancel_button = 2131296462;
    public static final int car_model = 2131296464;
    public static final int car_year = 2131296465;
    public static final int card_view = 2131296469;
    public static final int center = 2131296473;
    public static final int checkbox = 2131296485;
    public static final int checked = 2131296486;
    public static final int chip = 2131296487;
    public static final int chip_group = 2131296491;
    public static final int chronometer = 2131296492;
    /**
     * The four clave_curp_layout fields are separate constants that take 2131296503 to 2131296506
     * in a row. The unsuffixed name sorts first, so clave_curp_layout2 is one above it and
     * clave_curp_layout4 is three above.
     */
    public static final int clave_curp_layout = 2131296503;
    public static final int clave_curp_layout2 = 2131296504;
    public static final int clave_curp_layout3 = 2131296505;
    public static final int clave_curp_layout4 = 2131296506;
    public static final int clear_text = 2131296508;
    public static final int clientNumberTextView = 2131296509;
    public static final int cliente = 2131296510;
    public static final int company = 2131296519;
    public static final int company_label = 2131296520;
    public static final int concept = 2131296521;
    public static final int confirm_button = 2131296522;
    public static final int constraintLayout = 2131296525;
    public static final int container = 2131296533;
    public static final int content = 2131296536;
    public static final int contentPanel = 2131296537;
    public static final int contractTextView = 2131296539;
    public static final int contracto = 2131296540;
    public static final int coordinator = 2131296541;
    public static final int curp = 2131296544;
    public static final int custom = 2131296547;
    public static final int customPanel = 2131296548;
    public static final int cut = 2131296549;
    public static final int dateTextView = 2131296552;
    public static final int date_picker = 2131296554;
    public static final int date_picker_actions = 2131296555;
    public static final int date_time_calcel = 2131296556;
    public static final int date_time_set = 2131296557;
    public static final int decor_content_parent = 2131296558;
    public static final int default_activity_button = 2131296559;
    public static final int descTextView = 2131296562;
    public static final int descripcion = 2131296563;
    public static final int design_bottom_sheet = 2131296570;
    public static final int design_menu_item_action_area = 2131296571;
    public static final int design_menu_item_action_area_stub = 2131296572;
    public static final int design_menu_item_text = 2131296573;
    public static final int design_navigation_view = 2131296574;
    public static final int deviceTextView = 2131296577;
    public static final int diagnosisTextView = 2131296578;
    public static final int diagnostico = 2131296579;
    public static final int dialog_button = 2131296581;
    public static final int district = 2131296588;
    public static final int doctorTextView = 2131296590;
    public static final int doseTextView = 2131296597;
    public static final int dosis = 2131296598;
    public static final int dropdown_menu = 2131296602;
    public static final int edit_query = 2131296615;
    public static final int end = 2131296621;
    public static final int expand_activities_button = 2131296649;
    public static final int expanded_menu = 2131296650;
    /**
     * Each date field is directly followed by its _label twin, one value higher: expedition_date
     * is 2131296651 and expedition_date_label is 2131296652. The expiration pair repeats this at
     * 2131296654 and 2131296655, with 2131296653 left unused between the pairs.
     */
    public static final int expedition_date = 2131296651;
    public static final int expedition_date_label = 2131296652;
    public static final int expiration_date = 2131296654;
    public static final int expiration_date_label = 2131296655;
    public static final int fade = 2131296660;
    public static final int fecha = 2131296661;
    public static final int fill = 2131296663;
    public static final int filled = 2131296666;
    public static final int fixed = 2131296682;
    public static final int fondo = 2131296686;
    public static final int forever = 2131296687;
    public static final int full_name = 2131296703;
    public static final int gender = 2131296709;
    public static final int ghost_view = 2131296710;
    public static final int group_divider = 2131296716;
    public static final int home = 2131296732;
    public static final int icon = 2131296738;
    public static final int icon_group = 2131296742;
    public static final int image = 2131296746;
    public static final int img_document = 2131296779;
    public static final int img_edit = 2131296780;
    public static final int img_frontal = 2131296781;
    public static final int img_pasaporte_front = 2131296782;
    public static final int img_pasaporte_rear = 2131296783;
    public static final int img_remove = 2131296784;
    public static final int img_reversa = 2131296785;
    public static final int info = 2131296787;
    /**
     * The input_ fields span 2131296793 to 2131296827 with holes at 2131296803, 2131296810,
     * 2131296812, 2131296819 and 2131296822. For example, input_edad is 2131296802 and
     * input_familynumber is 2131296804. The three insurance_ fields continue without a gap from
     * 2131296828 to 2131296830.
     */
    public static final int input_address = 2131296793;
    public static final int input_carmodel = 2131296794;
    public static final int input_caryear = 2131296795;
    public static final int input_clavecurp = 2131296796;
    public static final int input_clavecurp2 = 2131296797;
    public static final int input_clavecurp3 = 2131296798;
    public static final int input_clavecurp4 = 2131296799;
    public static final int input_claveelector = 2131296800;
    public static final int input_concepto = 2131296801;
    public static final int input_edad = 2131296802;
    public static final int input_familynumber = 2131296804;
    public static final int input_folio = 2131296805;
    public static final int input_fullname = 2131296806;
    public static final int input_insurancecompany = 2131296807;
    public static final int input_issue = 2131296808;
    public static final int input_location = 2131296809;
    public static final int input_municipality = 2131296811;
    public static final int input_nameinsure = 2131296813;
    public static final int input_nationalidad = 2131296814;
    public static final int input_numDocument = 2131296815;
    public static final int input_numpassport = 2131296816;
    public static final int input_numpoliza = 2131296817;
    public static final int input_numvisa = 2131296818;
    public static final int input_section = 2131296820;
    public static final int input_state = 2131296821;
    public static final int input_typeInsurance = 2131296823;
    public static final int input_url = 2131296824;
    public static final int input_url_secondary = 2131296825;
    public static final int input_url_tel = 2131296826;
    public static final int input_url_tel_secondary = 2131296827;
    public static final int insurance_company = 2131296828;
    public static final int insurance_type = 2131296829;
    public static final int insurance_type_label = 2131296830;
    public static final int italic = 2131296832;
    public static final int item_touch_helper_previous_elevation = 2131296838;
    public static final int labeled = 2131296850;
    public static final int largeLabel = 2131296851;
    public static final int left = 2131296867;
    public static final int line1 = 2131296873;
    public static final int line3 = 2131296874;
    public static final int linearLayout = 2131296889;
    public static final int listMode = 2131296897;
    public static final int list_item = 2131296900;
    public static final int maintenance_date = 2131296909;
    public static final int masked = 2131296915;
    public static final int medico = 2131296918;
    public static final int message = 2131296919;
    public static final int mini = 2131296927;
    /**
     * The six month_ fields run unbroken from 2131296929 to 2131296934. The next field, at
     * 2131296936, leaves 2131296935 unused.
     */
    public static final int month_grid = 2131296929;
    public static final int month_navigation_bar = 2131296930;
    public static final int month_navigation_fragment_toggle = 2131296931;
    public static final int month_navigation_next = 2131296932;
    public static final int month_navigation_previous = 2131296933;
    public static final int month_title = 2131296934;
    /**
     * The mtrl_ fields run without a gap from 2131296936 to 2131296955, twenty values for twenty
     * fields. The ordering places every mtrl_calendar_ name before mtrl_card_ and mtrl_picker_.
     */
    public static final int mtrl_calendar_day_selector_frame = 2131296936;
    public static final int mtrl_calendar_days_of_week = 2131296937;
    public static final int mtrl_calendar_frame = 2131296938;
    public static final int mtrl_calendar_main_pane = 2131296939;
    public static final int mtrl_calendar_months = 2131296940;
    public static final int mtrl_calendar_selection_frame = 2131296941;
    public static final int mtrl_calendar_text_input_frame = 2131296942;
    public static final int mtrl_calendar_year_selector_frame = 2131296943;
    public static final int mtrl_card_checked_layer_id = 2131296944;
    public static final int mtrl_child_content_container = 2131296945;
    public static final int mtrl_internal_children_alpha_tag = 2131296946;
    public static final int mtrl_picker_fullscreen = 2131296947;
    public static final int mtrl_picker_header = 2131296948;
    public static final int mtrl_picker_header_selection_text = 2131296949;
    public static final int mtrl_picker_header_title_and_selection = 2131296950;
    public static final int mtrl_picker_header_toggle = 2131296951;
    public static final int mtrl_picker_text_input_date = 2131296952;
    public static final int mtrl_picker_text_input_range_end = 2131296953;
    public static final int mtrl_picker_text_input_range_start = 2131296954;
    public static final int mtrl_picker_title_text = 2131296955;
    public static final int multiply = 2131296958;
    public static final int nationality = 2131296967;
    public static final int navigation_header_container = 2131296977;
    public static final int none = 2131296991;
    public static final int normal = 2131296992;
    public static final int notification_background = 2131296996;
    public static final int notification_main_column = 2131296997;
    public static final int notification_main_column_container = 2131296998;
    /**
     * The six num_ fields are consecutive across a thousands boundary. num_document is 2131296999
     * and num_folio is 2131297000, then the run continues to num_visa at 2131297004.
     */
    public static final int num_document = 2131296999;
    public static final int num_folio = 2131297000;
    public static final int num_ine = 2131297001;
    public static final int num_passport = 2131297002;
    public static final int num_poliza = 2131297003;
    public static final int num_visa = 2131297004;
    public static final int off = 2131297007;
    public static final int on = 2131297009;
    public static final int outline = 2131297013;
    public static final int parallax = 2131297017;
    public static final int parentPanel = 2131297019;
    public static final int parent_matrix = 2131297020;
    public static final int password_toggle = 2131297030;
    public static final int phoneTextView = 2131297035;
    public static final int pin = 2131297039;
    public static final int placeholderTextView = 2131297043;
    /**
     * policy, policy_label, policy_number and policy_number_label take 2131297073 to 2131297076 in
     * a row. Each shorter name sorts ahead of its longer extensions.
     */
    public static final int policy = 2131297073;
    public static final int policy_label = 2131297074;
    public static final int policy_number = 2131297075;
    public static final int policy_number_label = 2131297076;
    public static final int progress_circular = 2131297084;
    public static final int progress_horizontal = 2131297085;
    public static final int radio = 2131297090;
    public static final int recycle_documents = 2131297099;
    public static final int recycle_listcarinsurance = 2131297100;
    public static final int results = 2131297114;
    public static final int right = 2131297116;
    public static final int right_icon = 2131297117;
    public static final int right_side = 2131297118;
    public static final int rounded = 2131297125;
    public static final int save_non_transition_alpha = 2131297132;
    public static final int scale = 2131297136;
    public static final int screen = 2131297138;
    /**
     * These four names sort by character code ('I' below 'V' below 'a'), giving
     * scrollIndicatorDown, scrollIndicatorUp, scrollView and then scrollable. They take 2131297140
     * to 2131297143 in that order.
     */
    public static final int scrollIndicatorDown = 2131297140;
    public static final int scrollIndicatorUp = 2131297141;
    public static final int scrollView = 2131297142;
    public static final int scrollable = 2131297143;
    public static final int search_badge = 2131297145;
    public static final int search_bar = 2131297146;
    public static final int search_button = 2131297147;
    public static final int search_close_btn = 2131297149;
    public static final int search_edit_frame = 2131297150;
    public static final int search_go_btn = 2131297152;
    public static final int search_mag_icon = 2131297153;
    public static final int search_plate = 2131297154;
    public static final int search_src_text = 2131297156;
    public static final int search_voice_btn = 2131297157;
    public static final int select_dialog_listview = 2131297161;
    public static final int selected = 2131297163;
    public static final int serviceTextView = 2131297170;
    public static final int servicio = 2131297171;
    public static final int shortcut = 2131297173;
    public static final int show = 2131297174;
    public static final int slide = 2131297185;
    public static final int smallLabel = 2131297190;
    public static final int snack = 2131297191;
    public static final int snackbar_action = 2131297192;
    public static final int snackbar_text = 2131297193;
    public static final int spacer = 2131297197;
    public static final int spinner_genero = 2131297199;
    public static final int spinner_typelicense = 2131297201;
    public static final int split_action_bar = 2131297202;
    public static final int src_atop = 2131297207;
    public static final int src_in = 2131297208;
    public static final int src_over = 2131297209;
    public static final int start = 2131297211;
    public static final int state = 2131297215;
    public static final int stretch = 2131297222;
    public static final int submenuarrow = 2131297223;
    public static final int submit_area = 2131297224;
    public static final int tabMode = 2131297245;
    /**
     * The eight tag_ fields occupy 2131297249 to 2131297256 without a gap. telefono follows at
     * 2131297258, so 2131297257 is unused.
     */
    public static final int tag_accessibility_actions = 2131297249;
    public static final int tag_accessibility_clickable_spans = 2131297250;
    public static final int tag_accessibility_heading = 2131297251;
    public static final int tag_accessibility_pane_title = 2131297252;
    public static final int tag_screen_reader_focusable = 2131297253;
    public static final int tag_transition_group = 2131297254;
    public static final int tag_unhandled_key_event_manager = 2131297255;
    public static final int tag_unhandled_key_listeners = 2131297256;
    public static final int telefono = 2131297258;
    public static final int telephone = 2131297259;
    public static final int test_checkbox_android_button_tint = 2131297261;
    public static final int test_checkbox_app_button_tint = 2131297262;
    /**
     * text and text2 are 2131297263 and 2131297264, but the later text names skip ahead.
     * textSpacerNoButtons is 2131297270, text_input_end_icon is 2131297288 and textinput_counter
     * is 2131297302, because 'S' ranks below '_' and '_' ranks below 'i'.
     */
    public static final int text = 2131297263;
    public static final int text2 = 2131297264;
    public static final int textSpacerNoButtons = 2131297270;
    public static final int textSpacerNoTitle = 2131297271;
    public static final int text_input_end_icon = 2131297288;
    public static final int text_input_start_icon = 2131297290;
    public static final int textinput_counter = 2131297302;
    public static final int textinput_error = 2131297303;
    public static final int textinput_helper_text = 2131297304;
    public static final int thumbnail_next = 2131297309;
    public static final int time = 2131297310;
    public static final int time_picker = 2131297318;
    public static final int title = 2131297321;
    public static final int titleDividerNoCustom = 2131297322;
    public static final int title_template = 2131297324;
    public static final int titleback = 2131297326;
    public static final int toolbar = 2131297328;
    /**
     * top through transition_transform form one unbroken run from 2131297332 to 2131297339, eight
     * fields. Ordinal order puts topPanel and touch_outside between top and the transition_ names.
     */
    public static final int top = 2131297332;
    public static final int topPanel = 2131297333;
    public static final int touch_outside = 2131297334;
    public static final int transition_current_scene = 2131297335;
    public static final int transition_layout_save = 2131297336;
    public static final int transition_position = 2131297337;
    public static final int transition_scene_layoutid_cache = 2131297338;
    public static final int transition_transform = 2131297339;
    /**
     * The txtF fields take 2131297347, 2131297348, 2131297350 and 2131297351. 2131297349 is left
     * unused between txtFexpedicion and txtFnacimiento.
     */
    public static final int txtFcaducidad = 2131297347;
    public static final int txtFexpedicion = 2131297348;
    public static final int txtFnacimiento = 2131297350;
    public static final int txtFvigencia = 2131297351;
    public static final int type_license = 2131297360;
    public static final int unchecked = 2131297362;
    public static final int uniform = 2131297363;
    public static final int unlabeled = 2131297364;
    public static final int up = 2131297371;
    public static final int url = 2131297375;
    public static final int urlTextView = 2131297376;
    public static final int view_offset_helper = 2131297394;
    public static final int visible = 2131297396;
    /**
     * wrap_content, at 2131297412, is the highest value. It is 1155 above BOTTOM_END at
     * 2131296257, so the inclusive span holds 1156 numbers for 362 fields, and 794 of them belong
     * to no field here. The distance to Integer.MAX_VALUE, 2147483647, is 16186235; a literal
     * beyond that limit would not compile as an int.
     */
    public static final int wrap_content = 2131297412;
}
