package g.app.gl.home;

public final class R {
    public static final class id {
        public static final int action_container = 0x7f0a0016;
        public static final int action_divider = 0x7f0a0018;
        public static final int action_image = 0x7f0a0019;
        public static final int action_text = 0x7f0a001f;
        public static final int actions = 0x7f0a0020;
        public static final int async = 0x7f0a003e;
        public static final int blocking = 0x7f0a0047;
        public static final int bottom = 0x7f0a0048;
        public static final int chronometer = 0x7f0a0064;
        public static final int end = 0x7f0a009a;
        public static final int forever = 0x7f0a00b4;
        public static final int icon = 0x7f0a00fb;
        public static final int icon_group = 0x7f0a0101;
        public static final int info = 0x7f0a010c;
        public static final int italic = 0x7f0a0110;
        public static final int item_touch_helper_previous_elevation = 0x7f0a0115;
        public static final int left = 0x7f0a0119;
        public static final int line1 = 0x7f0a011d;
        public static final int line3 = 0x7f0a011e;
        public static final int none = 0x7f0a015b;
        public static final int normal = 0x7f0a015c;
        public static final int notification_background = 0x7f0a015e;
        public static final int notification_main_column = 0x7f0a015f;
        public static final int notification_main_column_container = 0x7f0a0160;
        public static final int right = 0x7f0a0184;
        public static final int right_icon = 0x7f0a0186;
        public static final int right_side = 0x7f0a0188;
        public static final int start = 0x7f0a01b9;
        public static final int tag_transition_group = 0x7f0a01c3;
        public static final int text = 0x7f0a01c4;
        public static final int text2 = 0x7f0a01c5;
        public static final int time = 0x7f0a01ce;
        public static final int title = 0x7f0a01cf;
        public static final int top = 0x7f0a01d3;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070063;
        public static final int compat_button_inset_vertical_material = 0x7f070064;
        public static final int compat_button_padding_horizontal_material = 0x7f070065;
        public static final int compat_button_padding_vertical_material = 0x7f070066;
        public static final int compat_control_corner_material = 0x7f070067;
        public static final int fastscroll_default_thickness = 0x7f07009e;
        public static final int fastscroll_margin = 0x7f07009f;
        public static final int fastscroll_minimum_range = 0x7f0700a0;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700bc;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700bd;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700be;
        public static final int notification_action_icon_size = 0x7f0700d0;
        public static final int notification_action_text_size = 0x7f0700d1;
        public static final int notification_big_circle_margin = 0x7f0700d2;
        public static final int notification_content_margin_start = 0x7f0700d3;
        public static final int notification_large_icon_height = 0x7f0700d4;
        public static final int notification_large_icon_width = 0x7f0700d5;
        public static final int notification_main_column_padding_top = 0x7f0700d6;
        public static final int notification_media_narrow_margin = 0x7f0700d7;
        public static final int notification_right_icon_size = 0x7f0700d8;
        public static final int notification_right_side_padding_top = 0x7f0700d9;
        public static final int notification_small_icon_background_padding = 0x7f0700da;
        public static final int notification_small_icon_size_as_large = 0x7f0700db;
        public static final int notification_subtext_size = 0x7f0700dc;
        public static final int notification_top_pad = 0x7f0700dd;
        public static final int notification_top_pad_large_text = 0x7f0700de;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130968762, 2130968850};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = new int[]{2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968726, 2130968734, 2130968735};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

        static {
            int[] attrs = new int[11];
            attrs[0] = 16842948;
            attrs[1] = 16842993;
            attrs[2] = 2130968721;
            attrs[3] = 2130968722;
            attrs[4] = 2130968723;
            attrs[5] = 2130968724;
            attrs[6] = 2130968725;
            attrs[7] = 2130968764;
            attrs[8] = 2130968825;
            attrs[9] = 2130968840;
            attrs[10] = 2130968846;
            CoordinatorLayout_Layout = new int[]{16842931, 2130968765, 2130968766, 2130968767, 2130968770, 2130968771, 2130968772};
            RecyclerView = attrs;
        }
    }
}
