/*
 * Gives names to int identifiers as public static final fields of Ids, read as Ids.name; Ids holds
 * no instance state and declares no methods. Most fields take an int literal in their declaration,
 * which makes them constant variables. The rest are blank finals that the static initializer at
 * the end assigns once. Constant variables can label switch cases and take part in other constant
 * expressions; the blank finals cannot, and reading one first runs that initializer. Values rise
 * strictly down the list, so each is distinct, from 2131296303 to 2131297412 with gaps.
 */
package app.gallery;

/**
 * Recursos de tipo Id
 */
public final class Ids {
    /**
     * Lowest value in Ids. Every value here lies within about 16.2 million of Integer.MAX_VALUE
     * (2147483647), so adding two of them overflows int: 2131296303 + 2131296304 wraps to
     * -32374689.
     */
    public static final int action_bar = 2131296303;
    /**
     * As a constant variable, this value is fixed into any code compiled against it, so changing
     * the literal reaches that code only once it is recompiled. Blank finals set in the static
     * block are read at run time instead.
     */
    public static final int action_bar_activity_content = 2131296304;
    public static final int action_bar_container = 2131296305;
    public static final int action_bar_root = 2131296306;
    public static final int action_bar_spinner = 2131296307;
    public static final int action_bar_subtitle = 2131296308;
    public static final int action_bar_title = 2131296309;
    public static final int action_container = 2131296310;
    public static final int action_context_bar = 2131296311;
    /**
     * The values jump from 2131296311 to 2131296314, so code that indexes or iterates by these
     * numbers cannot assume they are consecutive.
     */
    public static final int action_divider = 2131296314;
    public static final int action_image = 2131296317;
    public static final int action_menu_divider = 2131296320;
    public static final int action_menu_presenter = 2131296321;
    public static final int action_mode_bar = 2131296322;
    public static final int action_mode_bar_stub = 2131296323;
    public static final int action_mode_close_button = 2131296324;
    public static final int action_text = 2131296327;
    public static final int actions = 2131296328;
    public static final int activity_chooser_view_content = 2131296329;
    public static final int add = 2131296331;
    /**
     * Declared without a value, so Java's definite-assignment rule forces exactly one assignment
     * in the static block, which gives 2131296333; dropping or repeating that assignment fails to
     * compile.
     */
    public static final int addImage;
    public static final int add_text_color_picker_recycler_view;
    /**
     * Its inline 2131296335 falls between the static-block values of its neighbours, 2131296334
     * and 2131296336, so the ascending order runs across both kinds of field rather than within
     * each kind.
     */
    public static final int add_text_color_picker_relative_layout = 2131296335;
    public static final int add_text_done_tv;
    public static final int add_text_edit_text;
    public static final int album = 2131296342;
    public static final int alertTitle = 2131296343;
    public static final int async = 2131296351;
    public static final int auto = 2131296355;
    public static final int blocking = 2131296376;
    public static final int bottom = 2131296377;
    /**
     * The button fields from here to buttonShowCircleButCropAsSquare are blank finals, except
     * buttonPanel. The static block gives them 2131296398 up to 2131296424, still in list order.
     */
    public static final int button16_9;
    public static final int button1_1;
    public static final int button3_4;
    public static final int button4_3;
    public static final int button9_16;
    public static final int buttonCircle;
    public static final int buttonCustom;
    public static final int buttonDone;
    public static final int buttonFitImage;
    public static final int buttonFree;
    /**
     * Unlike the button fields around it, this one is a constant variable, so only it in this run
     * can be a switch case label; moving its value into the static block would stop it compiling
     * in such a case.
     */
    public static final int buttonPanel = 2131296420;
    public static final int buttonRotateLeft;
    public static final int buttonRotateRight;
    public static final int buttonShowCircleButCropAsSquare;
    public static final int center = 2131296473;
    public static final int checkSelect;
    public static final int checkbox = 2131296485;
    public static final int chronometer = 2131296492;
    public static final int circle = 2131296493;
    public static final int circle_square = 2131296500;
    public static final int cleanLinear = 2131296507;
    public static final int color_picker_view;
    /**
     * Assigned 2131296533 in the static block, one below the inline 2131296534 of containerCrop,
     * so neighbouring numbers can belong to fields of either kind.
     */
    public static final int container;
    public static final int containerCrop = 2131296534;
    public static final int content = 2131296536;
    public static final int contentPanel = 2131296537;
    public static final int coordinator = 2131296541;
    public static final int cropImageView;
    public static final int custom = 2131296547;
    public static final int customPanel = 2131296548;
    public static final int decor_content_parent = 2131296558;
    public static final int default_activity_button = 2131296559;
    public static final int delete_file_multimedia;
    public static final int design_bottom_sheet = 2131296570;
    public static final int design_menu_item_action_area = 2131296571;
    public static final int design_menu_item_action_area_stub = 2131296572;
    public static final int design_menu_item_text = 2131296573;
    public static final int design_navigation_view = 2131296574;
    public static final int edit_file_multimedia;
    public static final int edit_query = 2131296615;
    public static final int end = 2131296621;
    public static final int expand_activities_button = 2131296649;
    public static final int expanded_menu = 2131296650;
    /**
     * After Ids is initialized this field keeps 2131296658 for good; it differs from an inline
     * field such as fill only in where it may appear, not in the value code reads.
     */
    public static final int fab;
    public static final int fill = 2131296663;
    public static final int filled = 2131296666;
    public static final int fit_image = 2131296681;
    public static final int fixed = 2131296682;
    public static final int forever = 2131296687;
    public static final int forward_media_button;
    public static final int forward_multimedia;
    public static final int free = 2131296701;
    public static final int frmBorder;
    public static final int fullscreenVideoView;
    public static final int fullscreen_media_button;
    public static final int ghost_view = 2131296710;
    public static final int glide_custom_view_target_tag = 2131296712;
    public static final int gone = 2131296713;
    public static final int group_divider = 2131296716;
    public static final int home = 2131296732;
    public static final int horizontalScrollView = 2131296735;
    public static final int icon = 2131296738;
    public static final int iconVideo = 2131296739;
    public static final int icon_group = 2131296742;
    /**
     * Blank final set to 2131296746; any read of it, as of any blank final here, first runs the
     * static initializer if Ids is not yet initialized.
     */
    public static final int image;
    public static final int image_view_pager;
    public static final int imgCamera = 2131296766;
    public static final int imgDisplay;
    public static final int imgFilterView;
    public static final int imgGallery = 2131296769;
    public static final int imgPhotoEditorClose;
    public static final int imgPhotoEditorImage;
    public static final int imgRedo;
    public static final int imgSave;
    public static final int imgSticker;
    public static final int imgToolIcon;
    public static final int imgUndo;
    public static final int img_thumb;
    public static final int info = 2131296787;
    public static final int invisible = 2131296831;
    public static final int italic = 2131296832;
    public static final int item_touch_helper_previous_elevation = 2131296838;
    public static final int labeled = 2131296850;
    public static final int largeLabel = 2131296851;
    /**
     * Blank final on 2131296856, placed after the inline largeLabel at 2131296851 and before
     * layout_root at 2131296863.
     */
    public static final int layoutElement;
    public static final int layout_root = 2131296863;
    public static final int left = 2131296867;
    public static final int line1 = 2131296873;
    public static final int line3 = 2131296874;
    public static final int lineView = 2131296881;
    public static final int listMode = 2131296897;
    public static final int list_item = 2131296900;
    public static final int masked = 2131296915;
    public static final int media_card_layout = 2131296917;
    public static final int message = 2131296919;
    public static final int mini = 2131296927;
    public static final int mtrl_child_content_container = 2131296945;
    public static final int mtrl_internal_children_alpha_tag = 2131296946;
    public static final int multiply = 2131296958;
    public static final int navigation_header_container = 2131296977;
    public static final int new_game = 2131296983;
    public static final int none = 2131296991;
    public static final int normal = 2131296992;
    public static final int not_show = 2131296993;
    public static final int notification_background = 2131296996;
    public static final int notification_main_column = 2131296997;
    public static final int notification_main_column_container = 2131296998;
    public static final int outline = 2131297013;
    public static final int packed = 2131297014;
    public static final int parallax = 2131297017;
    public static final int parent = 2131297018;
    public static final int parentPanel = 2131297019;
    public static final int parent_matrix = 2131297020;
    public static final int percent = 2131297033;
    /**
     * The three photo fields from here to photo_preview are blank finals on the consecutive values
     * 2131297036 to 2131297038, all set in the static block.
     */
    public static final int photoDescription;
    public static final int photoEditorView;
    public static final int photo_preview;
    public static final int pin = 2131297039;
    public static final int placeholderTextView;
    public static final int playback_speed_button;
    public static final int progress_bar;
    public static final int progress_circular = 2131297084;
    public static final int progress_horizontal = 2131297085;
    public static final int progress_seek_bar;
    public static final int radio = 2131297090;
    /**
     * The four ratio_ fields are constant variables on the consecutive values 2131297091 to
     * 2131297094, while the button fields with matching suffixes above are blank finals; a switch
     * can match these four but not those.
     */
    public static final int ratio_16_9 = 2131297091;
    public static final int ratio_3_4 = 2131297092;
    public static final int ratio_4_3 = 2131297093;
    public static final int ratio_9_16 = 2131297094;
    /**
     * Blank final set to 2131297104, between the inline values 2131297094 of ratio_9_16 and
     * 2131297116 of right.
     */
    public static final int recyclerView;
    public static final int rewind_media_button;
    public static final int right = 2131297116;
    public static final int right_icon = 2131297117;
    public static final int right_side = 2131297118;
    public static final int rootView;
    public static final int root_layout = 2131297124;
    public static final int rvColors;
    public static final int rvConstraintTools;
    public static final int rvEmoji;
    public static final int rvFilterView;
    public static final int save_non_transition_alpha = 2131297132;
    public static final int sbOpacity;
    public static final int sbSize;
    public static final int screen = 2131297138;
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
    /**
     * Blank final set to 2131297158; the inline select_dialog_listview that follows takes
     * 2131297161.
     */
    public static final int seekBar;
    public static final int select_dialog_listview = 2131297161;
    public static final int selected = 2131297163;
    public static final int send_file_multimedia_profile;
    public static final int shortcut = 2131297173;
    public static final int show_always = 2131297178;
    public static final int show_on_touch = 2131297180;
    public static final int smallLabel = 2131297190;
    public static final int snackbar_action = 2131297192;
    public static final int snackbar_text = 2131297193;
    public static final int spacer = 2131297197;
    public static final int split_action_bar = 2131297202;
    public static final int spread = 2131297203;
    public static final int spread_inside = 2131297204;
    public static final int square = 2131297205;
    public static final int src_atop = 2131297207;
    public static final int src_in = 2131297208;
    public static final int src_over = 2131297209;
    public static final int start = 2131297211;
    /**
     * Blank final on 2131297214, set in the static block, between start at 2131297211 and stretch
     * at 2131297222.
     */
    public static final int start_pause_media_button;
    public static final int stretch = 2131297222;
    public static final int submenuarrow = 2131297223;
    public static final int submit_area = 2131297224;
    public static final int surface_view;
    public static final int swipeLeft = 2131297230;
    public static final int swipeRight = 2131297231;
    public static final int tabMode = 2131297245;
    public static final int tab_bar = 2131297246;
    public static final int tab_layout = 2131297247;
    public static final int tag_transition_group = 2131297254;
    public static final int tag_unhandled_key_event_manager = 2131297255;
    public static final int tag_unhandled_key_listeners = 2131297256;
    public static final int text = 2131297263;
    public static final int text2 = 2131297264;
    public static final int textSpacerNoButtons = 2131297270;
    public static final int textSpacerNoTitle = 2131297271;
    public static final int textinput_counter = 2131297302;
    public static final int textinput_error = 2131297303;
    public static final int textinput_helper_text = 2131297304;
    /**
     * Blank final set to 2131297310; time_current, also a blank final, takes 2131297317, and the
     * inline title follows at 2131297321.
     */
    public static final int time;
    public static final int time_current;
    public static final int title = 2131297321;
    public static final int titleDividerNoCustom = 2131297322;
    public static final int title_template = 2131297324;
    public static final int toolbar;
    public static final int top = 2131297332;
    public static final int topPanel = 2131297333;
    public static final int touch_outside = 2131297334;
    public static final int transition_current_scene = 2131297335;
    public static final int transition_layout_save = 2131297336;
    public static final int transition_position = 2131297337;
    public static final int transition_scene_layoutid_cache = 2131297338;
    public static final int transition_transform = 2131297339;
    public static final int tvPhotoEditorText;
    public static final int tv_name;
    public static final int tv_number;
    public static final int txtBrushSize = 2131297343;
    public static final int txtClose = 2131297344;
    public static final int txtDone = 2131297345;
    public static final int txtEmoji;
    public static final int txtFilterName;
    public static final int txtOpacity = 2131297352;
    public static final int txtTool;
    public static final int uniform = 2131297363;
    public static final int unlabeled = 2131297364;
    public static final int up = 2131297371;
    /**
     * The three video fields and viewMediaVideo are blank finals, taking 2131297387, 2131297388
     * and 2131297391 in the static block.
     */
    public static final int video_controller;
    public static final int video_duration;
    public static final int viewMediaVideo;
    public static final int view_offset_helper = 2131297394;
    public static final int visible = 2131297396;
    /**
     * The three watermark fields are blank finals on the consecutive values 2131297400 to
     * 2131297402.
     */
    public static final int watermark_configs;
    public static final int watermark_gallery;
    public static final int watermark_sample;
    public static final int wrap = 2131297411;
    /**
     * Highest value in Ids. The span from action_bar is 1109 numbers, well above the number of
     * fields, which leaves the gaps seen throughout.
     */
    public static final int wrap_content = 2131297412;

    static {
        // Runs once, when Ids is initialized, which the first read of any blank final triggers;
        // reading only inline constants does not trigger it. Each assignment targets a different
        // blank final, as definite assignment requires.
        addImage = 2131296333;
        add_text_color_picker_recycler_view = 2131296334;
        add_text_done_tv = 2131296336;
        add_text_edit_text = 2131296337;
        button16_9 = 2131296398;
        button1_1 = 2131296399;
        button3_4 = 2131296402;
        button4_3 = 2131296404;
        button9_16 = 2131296410;
        buttonCircle = 2131296412;
        buttonCustom = 2131296413;
        buttonDone = 2131296415;
        buttonFitImage = 2131296416;
        buttonFree = 2131296417;
        buttonRotateLeft = 2131296421;
        buttonRotateRight = 2131296422;
        // Largest value among the button blank finals; the inline center that follows holds
        // 2131296473.
        buttonShowCircleButCropAsSquare = 2131296424;
        checkSelect = 2131296484;
        color_picker_view = 2131296518;
        container = 2131296533;
        cropImageView = 2131296543;
        delete_file_multimedia = 2131296561;
        edit_file_multimedia = 2131296610;
        fab = 2131296658;
        forward_media_button = 2131296693;
        forward_multimedia = 2131296694;
        frmBorder = 2131296702;
        fullscreenVideoView = 2131296704;
        fullscreen_media_button = 2131296705;
        // The jump from 2131296705 above to 2131296746 here skips inline fields such as ghost_view
        // and icon, which are not assigned in this block.
        image = 2131296746;
        image_view_pager = 2131296765;
        imgDisplay = 2131296767;
        imgFilterView = 2131296768;
        imgPhotoEditorClose = 2131296770;
        imgPhotoEditorImage = 2131296771;
        imgRedo = 2131296772;
        imgSave = 2131296773;
        imgSticker = 2131296774;
        imgToolIcon = 2131296775;
        imgUndo = 2131296776;
        img_thumb = 2131296786;
        layoutElement = 2131296856;
        photoDescription = 2131297036;
        photoEditorView = 2131297037;
        photo_preview = 2131297038;
        placeholderTextView = 2131297043;
        playback_speed_button = 2131297071;
        // progress_bar and progress_seek_bar take 2131297080 and 2131297087, straddling the inline
        // progress_circular and progress_horizontal values.
        progress_bar = 2131297080;
        progress_seek_bar = 2131297087;
        recyclerView = 2131297104;
        rewind_media_button = 2131297115;
        rootView = 2131297123;
        rvColors = 2131297127;
        rvConstraintTools = 2131297128;
        rvEmoji = 2131297129;
        rvFilterView = 2131297130;
        sbOpacity = 2131297134;
        sbSize = 2131297135;
        seekBar = 2131297158;
        send_file_multimedia_profile = 2131297168;
        start_pause_media_button = 2131297214;
        surface_view = 2131297227;
        // Statements run in text order, but none reads another field, so reordering them leaves
        // every value unchanged.
        time = 2131297310;
        time_current = 2131297317;
        toolbar = 2131297328;
        tvPhotoEditorText = 2131297340;
        tv_name = 2131297341;
        tv_number = 2131297342;
        txtEmoji = 2131297346;
        txtFilterName = 2131297349;
        txtTool = 2131297353;
        video_controller = 2131297387;
        video_duration = 2131297388;
        viewMediaVideo = 2131297391;
        watermark_configs = 2131297400;
        watermark_gallery = 2131297401;
        // Last assignment and highest blank-final value; after it Ids is fully initialized.
        watermark_sample = 2131297402;
    }
}
