package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130969071;
        public static int fastScrollHorizontalThumbDrawable = 2130969072;
        public static int fastScrollHorizontalTrackDrawable = 2130969073;
        public static int fastScrollVerticalThumbDrawable = 2130969074;
        public static int fastScrollVerticalTrackDrawable = 2130969075;
        public static int layoutManager = 2130969241;
        public static int recyclerViewStyle = 2130969578;
        public static int reverseLayout = 2130969589;
        public static int spanCount = 2130969665;
        public static int stackFromEnd = 2130969676;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131166125;
        public static int fastscroll_margin = 2131166126;
        public static int fastscroll_minimum_range = 2131166127;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131166135;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131166136;
        public static int item_touch_helper_swipe_escape_velocity = 2131166137;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131362282;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        static {
            int[] iArr = new int[12];
            iArr[0] = 16842948;
            iArr[1] = 16842987;
            iArr[2] = 16842993;
            iArr[3] = 2130969071;
            iArr[4] = 2130969072;
            iArr[5] = 2130969073;
            iArr[6] = 2130969074;
            iArr[7] = 2130969075;
            iArr[8] = 2130969241;
            iArr[9] = 2130969589;
            iArr[10] = 2130969665;
            iArr[11] = 2130969676;
            RecyclerView = iArr;
        }

        private styleable() {
        }
    }
}
