package com.telvivo.moling;

public final class R {
    private R() {}

    public static final class anim {
        public static final int delay_in=0x7f010000;
        public static final int delay_out=0x7f010001;

        private anim() {}
    }
    public static final class color {
        public static final int colorAccent=0x7f020000;
        public static final int colorPrimary=0x7f020001;
        public static final int colorPrimaryDark=0x7f020002;

        private color() {}
    }
    public static final class drawable {
        public static final int dtl_dddt=0x7f030000;
        public static final int icon=0x7f030001;
        public static final int jpush_notification_icon=0x7f030002;
        public static final int kuan=0x7f030003;
        public static final int progress_load=0x7f030004;
        public static final int progress_load_shap1=0x7f030005;
        public static final int test_float=0x7f030006;
        public static final int test_loading_bg=0x7f030007;

        private drawable() {}
    }
    public static final class id {
        public static final int progressBar=0x7f040000;
        public static final int test_float_icon=0x7f040001;
        public static final int textView=0x7f040002;
        public static final int textViewBg=0x7f040003;

        private id() {}
    }
    public static final class layout {
        public static final int activity_launch=0x7f050000;
        public static final int activity_main2=0x7f050001;
        public static final int test_float_view=0x7f050002;

        private layout() {}
    }
    public static final class string {
        public static final int JPUSH_APPKEY=0x7f060000;
        public static final int OPPO_APPID=0x7f060001;
        public static final int OPPO_APPKEY=0x7f060002;
        public static final int OPPO_APPSECRET=0x7f060003;
        public static final int VIVO_APPID=0x7f060004;
        public static final int VIVO_APPKEY=0x7f060005;
        public static final int app_name=0x7f060006;

        private string() {}
    }
    public static final class style {
        public static final int progressLoad=0x7f070000;

        private style() {}
    }
    public static final class xml {
        public static final int file_paths=0x7f080000;

        private xml() {}
    }
}
