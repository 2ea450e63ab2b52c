/*
 * Holds int identifiers for string resources as public static final fields, so code can name a
 * resource by a field instead of a bare number. Most fields are initialized where they are
 * declared, which makes them compile-time constants. A separate set is declared blank and assigned
 * once in the static initializer. The class has no methods and no instance state. Within each of
 * its three groups the values rise with the alphabetical order of the names. The first group and
 * the blank-final group interleave in value, while the capitalized group lies entirely below both.
 */
package com.rallavik.documents;

/** String resource identifiers. */
public final class StringResourceIds {
    /**
     * Each field initialized with a literal like this one is a constant variable. javac copies its
     * value into every class that reads it, so changing a number here leaves already-compiled
     * readers with the old value until they are recompiled. Such fields can also serve as switch
     * case labels and annotation arguments.
     */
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
     * Values rise with the names but are not contiguous. abc_toolbar_collapse_description is
     * 2131886773 and this field is 2131886780, a gap of 7, so an id cannot be derived from its
     * neighbour by adding one.
     */
    public static final int all_chats = 2131886780;
    public static final int anioAuto = 2131886782;
    public static final int app_name = 2131886783;
    public static final int appbar_scrolling_view_behavior = 2131886785;
    public static final int bottom_sheet_behavior = 2131886789;
    public static final int cards = 2131886809;
    public static final int character_counter_content_description = 2131886818;
    public static final int character_counter_overflowed_content_description = 2131886819;
    public static final int character_counter_pattern = 2131886820;
    public static final int chats_groups = 2131886822;
    public static final int chats_individual = 2131886823;
    public static final int chip_text = 2131886824;
    public static final int cia = 2131886825;
    public static final int claveCurp = 2131886826;
    public static final int clear_text_end_icon_content_description = 2131886828;
    public static final int concepto = 2131886848;
    /**
     * 2131886857 falls between data_error_bird (2131886856) and data_error_expired (2131886858),
     * which are assigned in the static initializer. A value added to either group has to be
     * checked against both so that no two fields share an id.
     */
    public static final int data_error_bird_expired = 2131886857;
    public static final int desc = 2131886866;
    public static final int diagnostico = 2131886869;
    public static final int dose_hint_text = 2131886879;
    public static final int dose_label = 2131886880;
    public static final int error_icon_content_description = 2131886889;
    public static final int exposed_dropdown_menu_content_description = 2131886926;
    public static final int fab_transformation_scrim_behavior = 2131886927;
    public static final int fab_transformation_sheet_behavior = 2131886928;
    public static final int fechamant = 2131886931;
    public static final int fileNotSupported = 2131886933;
    public static final int filter_chats = 2131886942;
    public static final int finVigencia = 2131886943;
    /**
     * A gap of 88 follows this value, since the next field in this group holds 2131887050.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131886962;
    public static final int icon_content_description = 2131887050;
    public static final int ine = 2131887056;
    public static final int issue_date = 2131887062;
    public static final int letras = 2131887074;
    public static final int letraspunto = 2131887075;
    public static final int letrasynumeros = 2131887076;
    /**
     * The nine library_android_database_sqlcipher_* fields take the consecutive values 2131887078
     * through 2131887086, in the same order as their names.
     */
    public static final int library_android_database_sqlcipher_author = 2131887078;
    public static final int library_android_database_sqlcipher_authorWebsite = 2131887079;
    public static final int library_android_database_sqlcipher_isOpenSource = 2131887080;
    public static final int library_android_database_sqlcipher_libraryDescription = 2131887081;
    public static final int library_android_database_sqlcipher_libraryName = 2131887082;
    public static final int library_android_database_sqlcipher_libraryVersion = 2131887083;
    public static final int library_android_database_sqlcipher_libraryWebsite = 2131887084;
    public static final int library_android_database_sqlcipher_licenseLink = 2131887085;
    public static final int library_android_database_sqlcipher_repositoryLink = 2131887086;
    public static final int licencia = 2131887087;
    public static final int medical_consultation_date_hint = 2131887106;
    public static final int medical_consultation_date_label = 2131887107;
    public static final int medico = 2131887108;
    public static final int modelAuto = 2131887122;
    public static final int mtrl_badge_numberless_content_description = 2131887123;
    public static final int mtrl_chip_close_icon_content_description = 2131887124;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131887125;
    public static final int mtrl_picker_a11y_next_month = 2131887126;
    public static final int mtrl_picker_a11y_prev_month = 2131887127;
    public static final int mtrl_picker_announce_current_selection = 2131887128;
    public static final int mtrl_picker_cancel = 2131887129;
    public static final int mtrl_picker_confirm = 2131887130;
    public static final int mtrl_picker_date_header_selected = 2131887131;
    public static final int mtrl_picker_date_header_title = 2131887132;
    public static final int mtrl_picker_date_header_unselected = 2131887133;
    public static final int mtrl_picker_day_of_week_column_header = 2131887134;
    public static final int mtrl_picker_invalid_format = 2131887135;
    /**
     * The mtrl_picker run skips from 2131887135 to 2131887138 here, and later from 2131887149 to
     * 2131887153, so a field's position in this list does not give its value.
     */
    public static final int mtrl_picker_invalid_range = 2131887138;
    public static final int mtrl_picker_navigate_to_year_description = 2131887139;
    public static final int mtrl_picker_out_of_range = 2131887140;
    public static final int mtrl_picker_range_header_only_end_selected = 2131887141;
    public static final int mtrl_picker_range_header_only_start_selected = 2131887142;
    public static final int mtrl_picker_range_header_selected = 2131887143;
    public static final int mtrl_picker_range_header_title = 2131887144;
    public static final int mtrl_picker_range_header_unselected = 2131887145;
    public static final int mtrl_picker_save = 2131887146;
    public static final int mtrl_picker_text_input_date_hint = 2131887147;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131887148;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131887149;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131887153;
    public static final int mtrl_picker_toggle_to_day_selection = 2131887154;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131887155;
    public static final int mtrl_picker_toggle_to_year_selection = 2131887156;
    public static final int name_placeholder = 2131887161;
    public static final int no_documents_ph = 2131887166;
    public static final int nomAsegurado = 2131887167;
    public static final int numDocumento = 2131887174;
    public static final int numFamilia = 2131887175;
    public static final int numapadispo = 2131887176;
    public static final int numcliente = 2131887177;
    public static final int numcontracto = 2131887178;
    public static final int numeros = 2131887179;
    public static final int numpoliza = 2131887180;
    public static final int password_toggle_content_description = 2131887186;
    public static final int path_password_eye = 2131887187;
    public static final int path_password_eye_mask_strike_through = 2131887188;
    public static final int path_password_eye_mask_visible = 2131887189;
    public static final int path_password_strike_through = 2131887190;
    public static final int save_documento = 2131887217;
    public static final int search_menu_title = 2131887220;
    public static final int servicio = 2131887230;
    public static final int sinresultados = 2131887242;
    public static final int status_bar_notification_info_overflow = 2131887243;
    public static final int telprin = 2131887248;
    public static final int telsecondary = 2131887249;
    public static final int tipo = 2131887252;
    public static final int tipoPlan = 2131887253;
    public static final int unReadMessage = 2131887260;
    public static final int url = 2131887261;
    public static final int urlsecondary = 2131887262;
    public static final int validurl = 2131887265;
    public static final int visa = 2131887270;

    // Assigned in the static initializer below
    public static final int cancel;
    /**
     * cancel, declared just above, and every field through visas are blank finals. With no
     * initializer they are not constant expressions, so readers fetch the value from this class at
     * run time instead of inlining it, and the fields cannot be used as switch case labels. The
     * compiler requires each one to be assigned exactly once in the static initializer, so
     * dropping or repeating an assignment there fails to compile.
     */
    public static final int card_insurance;
    public static final int cero;
    public static final int curp;
    public static final int curplarge;
    public static final int data_error_bird;
    public static final int data_error_expired;
    public static final int data_error_expired_time;
    public static final int delete_message_dialog;
    public static final int delete_title_dialog;
    public static final int document_saved;
    public static final int document_update;
    public static final int documents;
    public static final int driver_licenses;
    public static final int error_duplicate;
    public static final int error_expresion;
    public static final int exit_message;
    public static final int exit_title;
    public static final int fact;
    public static final int image_neccesary;
    public static final int ines;
    public static final int licensia;
    public static final int loading;
    public static final int medico_insurance;
    public static final int medicos;
    public static final int ok;
    public static final int others;
    public static final int passport;
    public static final int passports;
    public static final int require_field;
    public static final int search_hint;
    public static final int services;
    public static final int serviciosvarios;
    public static final int visas;

    /**
     * These capitalized names are constant variables like the first group. Their values,
     * 2131886189 through 2131886728, are all below every other value in the class.
     */
    public static final int ClaveE = 2131886189;
    public static final int DialogOk = 2131886232;
    public static final int Direccion = 2131886241;
    public static final int Edad = 2131886251;
    public static final int Emision = 2131886252;
    public static final int Estado = 2131886260;
    public static final int FechaCaducidad = 2131886264;
    public static final int FechaExpedicion = 2131886265;
    public static final int FechaNacimiento = 2131886266;
    public static final int Folio = 2131886268;
    public static final int FolioIne = 2131886269;
    public static final int Genero = 2131886320;
    public static final int Localidad = 2131886387;
    public static final int Municipio = 2131886448;
    public static final int Nacionalidad = 2131886449;
    public static final int NombreCompleto = 2131886458;
    public static final int NumPasaporte = 2131886469;
    public static final int Numvisa = 2131886470;
    public static final int Seccion = 2131886644;
    public static final int TipoL = 2131886717;
    public static final int Vigencia = 2131886728;

    static {
        // Runs once, when the class is initialized. Reading one of the blank finals triggers that
        // initialization, but reading a constant field does not, because its value was already
        // copied into the reader. No assignment here reads another field, so their order does not
        // affect the result.
        cancel = 2131886803;
        card_insurance = 2131886808;
        cero = 2131886815;
        curp = 2131886853;
        curplarge = 2131886854;
        data_error_bird = 2131886856;
        data_error_expired = 2131886858;
        data_error_expired_time = 2131886859;
        delete_message_dialog = 2131886864;
        delete_title_dialog = 2131886865;
        document_saved = 2131886874;
        document_update = 2131886875;
        documents = 2131886876;
        driver_licenses = 2131886882;
        error_duplicate = 2131886887;
        error_expresion = 2131886888;
        exit_message = 2131886890;
        exit_title = 2131886891;
        fact = 2131886929;
        // image_neccesary at 2131887051 is one above icon_content_description (2131887050) in the
        // first group, which shows how tightly the two groups interleave.
        image_neccesary = 2131887051;
        ines = 2131887057;
        licensia = 2131887091;
        loading = 2131887094;
        medico_insurance = 2131887109;
        medicos = 2131887110;
        ok = 2131887181;
        others = 2131887183;
        passport = 2131887184;
        passports = 2131887185;
        require_field = 2131887215;
        search_hint = 2131887219;
        // services, the first group's servicio and serviciosvarios hold 2131887229, 2131887230 and
        // 2131887231. Names differing by a few letters differ in value by one, so a mistyped field
        // compiles and silently selects a neighbouring resource.
        services = 2131887229;
        serviciosvarios = 2131887231;
        // visas gets 2131887271, the largest value in the class, one above visa at 2131887270 in
        // the first group.
        visas = 2131887271;
    }
}
