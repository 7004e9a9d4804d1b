/*
 * Integer resource ids for dimensions used by compat buttons and notification layouts. Most are
 * compile-time constants, which the compiler copies into any class that reads them. The two
 * large-icon maximums are blank finals set in the static initializer, so readers load them from
 * this class at run time, and they cannot serve as switch case labels.
 */
package resources;

public final class DimenIds {

    static {
        compat_notification_large_icon_max_height = 2131165370;  // dimen:compat_notification_large_icon_max_height
        compat_notification_large_icon_max_width = 2131165371;   // dimen:compat_notification_large_icon_max_width
    }

    public static final int compat_button_inset_horizontal_material = 2131165365;
    public static final int compat_button_inset_vertical_material = 2131165366;
    public static final int compat_button_padding_horizontal_material = 2131165367;
    public static final int compat_button_padding_vertical_material = 2131165368;
    public static final int compat_control_corner_material = 2131165369;
    /**
     * Declared without a value. A read from another class first triggers this class's
     * initialization, so other classes never see it unassigned.
     */
    public static final int compat_notification_large_icon_max_height;
    public static final int compat_notification_large_icon_max_width;
    public static final int notification_action_icon_size = 2131165734;
    public static final int notification_action_text_size = 2131165735;
    public static final int notification_big_circle_margin = 2131165736;
    public static final int notification_content_margin_start = 2131165737;
    public static final int notification_large_icon_height = 2131165738;
    public static final int notification_large_icon_width = 2131165739;
    public static final int notification_main_column_padding_top = 2131165740;
    public static final int notification_media_narrow_margin = 2131165741;
    public static final int notification_right_icon_size = 2131165742;
    public static final int notification_right_side_padding_top = 2131165743;
    public static final int notification_small_icon_background_padding = 2131165744;
    public static final int notification_small_icon_size_as_large = 2131165745;
    public static final int notification_subtext_size = 2131165746;
    public static final int notification_top_pad = 2131165747;
    public static final int notification_top_pad_large_text = 2131165748;
}
