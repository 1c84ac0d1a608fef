package com.quanora.kepler;

public final class R {

    public static final class style {
        public static final int Custom_Progress = 2131362010;
        public static final int Theme_Transparent = 2131362092;
    }

    public static final class string {
        public static final int app_name = 2131230755;
    }

    public static final class layout {
        public static final int kepler_loading = 2130968641;
    }

    public static final class id {
        public static final int lv_playball = 2131624189;
        public static final int tv_text = 2131624190;
    }

    public static final class drawable {
        public static final int kepler_loading_bg = 2130837636;
    }


}
