package androidx.core;

public final class R {
  private R() {}

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 0x7f070080;

    public static final int compat_button_inset_vertical_material = 0x7f070081;

    public static final int compat_button_padding_horizontal_material = 0x7f070082;

    public static final int compat_button_padding_vertical_material = 0x7f070083;

    public static final int compat_control_corner_material = 0x7f070084;

    public static final int compat_notification_large_icon_max_height = 0x7f070085;

    public static final int compat_notification_large_icon_max_width = 0x7f070086;

    public static final int notification_action_icon_size = 0x7f07013e;

    public static final int notification_action_text_size = 0x7f07013f;

    public static final int notification_big_circle_margin = 0x7f070140;

    public static final int notification_content_margin_start = 0x7f070141;

    public static final int notification_large_icon_height = 0x7f070142;

    public static final int notification_large_icon_width = 0x7f070143;

    public static final int notification_main_column_padding_top = 0x7f070144;

    public static final int notification_media_narrow_margin = 0x7f070145;

    public static final int notification_right_icon_size = 0x7f070146;

    public static final int notification_right_side_padding_top = 0x7f070147;

    public static final int notification_small_icon_background_padding = 0x7f070148;

    public static final int notification_small_icon_size_as_large = 0x7f070149;

    public static final int notification_subtext_size = 0x7f07014a;

    public static final int notification_top_pad = 0x7f07014b;

    public static final int notification_top_pad_large_text = 0x7f07014c;

    private dimen() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f0600e9;

    public static final int notification_icon_bg_color = 0x7f0600ea;

    public static final int ripple_material_light = 0x7f060100;

    public static final int secondary_text_default_material_light = 0x7f060102;

    private color() {}
  }

  public static final class id {
    public static final int action_container = 0x7f090015;

    public static final int action_divider = 0x7f090019;

    public static final int action_image = 0x7f09001b;

    public static final int action_text = 0x7f09002f;

    public static final int actions = 0x7f090034;

    public static final int async = 0x7f0900c5;

    public static final int blocking = 0x7f0900cd;

    public static final int chronometer = 0x7f090103;

    public static final int forever = 0x7f090180;

    public static final int icon = 0x7f090195;

    public static final int icon_group = 0x7f090196;

    public static final int info = 0x7f0901a2;

    public static final int italic = 0x7f0901a8;

    public static final int line1 = 0x7f0901b5;

    public static final int line3 = 0x7f0901b6;

    public static final int normal = 0x7f090212;

    public static final int notification_background = 0x7f090214;

    public static final int notification_main_column = 0x7f090215;

    public static final int notification_main_column_container = 0x7f090216;

    public static final int right_icon = 0x7f090284;

    public static final int right_side = 0x7f090286;

    public static final int tag_transition_group = 0x7f0902ec;

    public static final int tag_unhandled_key_event_manager = 0x7f0902ed;

    public static final int tag_unhandled_key_listeners = 0x7f0902ee;

    public static final int text = 0x7f0902f1;

    public static final int text2 = 0x7f0902f2;

    public static final int time = 0x7f0902f8;

    public static final int title = 0x7f090300;

    private id() {}
  }

  public static final class integer {
    /**
     * The number that is used to represent a count greater than it, which should be used for display directly.
     */
    public static final int status_bar_notification_info_maxnum = 0x7f0a0012;

    private integer() {}
  }

  public static final class string {
    /**
     * Content description for the <code>+</code> ("overflow") icon
     * in the status bar, which actually represents the number of
     * additional unseen notifications beyond the ones currently
     * being shown.
     */
    public static final int status_bar_notification_info_overflow = 0x7f100312;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 0x7f110118;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f110119;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f11011b;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f11011e;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f110120;

    /**
     * Default styling for the notification action buttons, with additional constraints such as a maximum width and
     * alignment suitable for showing 3 buttons in a row.
     */
    public static final int Widget_Compat_NotificationActionContainer = 0x7f110199;

    /**
     * Default styling for the notification action buttons, with additional constraints such as a maximum width and
     * alignment suitable for showing 3 buttons in a row.
     */
    public static final int Widget_Compat_NotificationActionText = 0x7f11019a;

    private style() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 0x7f0801d3;

    public static final int notification_bg = 0x7f0801d4;

    public static final int notification_bg_low = 0x7f0801d5;

    public static final int notification_bg_low_normal = 0x7f0801d6;

    public static final int notification_bg_low_pressed = 0x7f0801d7;

    public static final int notification_bg_normal = 0x7f0801d8;

    public static final int notification_bg_normal_pressed = 0x7f0801d9;

    public static final int notification_icon_background = 0x7f0801da;

    public static final int notification_template_icon_bg = 0x7f0801db;

    public static final int notification_template_icon_low_bg = 0x7f0801dc;

    public static final int notification_tile_bg = 0x7f0801dd;

    public static final int notify_panel_notification_icon_bg = 0x7f0801de;

    private drawable() {}
  }

  public static final class layout {
    public static final int notification_action = 0x7f0b00b8;

    public static final int notification_action_tombstone = 0x7f0b00b9;

    public static final int notification_template_custom_big = 0x7f0b00c0;

    public static final int notification_template_icon_group = 0x7f0b00c1;

    public static final int notification_template_part_chronometer = 0x7f0b00c5;

    public static final int notification_template_part_time = 0x7f0b00c6;

    private layout() {}
  }

  public static final class attr {
    public static final int alpha = 0x7f040028;

    public static final int font = 0x7f040084;

    public static final int fontProviderAuthority = 0x7f040087;

    public static final int fontProviderCerts = 0x7f040088;

    public static final int fontProviderFetchStrategy = 0x7f040089;

    public static final int fontProviderFetchTimeout = 0x7f04008a;

    public static final int fontProviderPackage = 0x7f04008b;

    public static final int fontProviderQuery = 0x7f04008c;

    public static final int fontStyle = 0x7f04008d;

    public static final int fontVariationSettings = 0x7f04008e;

    public static final int fontWeight = 0x7f04008f;

    public static final int ttcIndex = 0x7f040178;

    private attr() {}
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x7f040028 };

    public static final int ColorStateListItem_alpha = 2;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int[] FontFamily = { 0x7f040087, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f04008b, 0x7f04008c };

    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040084, 0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f040178 };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int[] GradientColorItem = { 0x010101a5, 0x01010514 };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    private styleable() {}
  }
}
