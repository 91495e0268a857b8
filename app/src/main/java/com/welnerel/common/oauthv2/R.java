package com.welnerel.common.oauthv2;

public final class R {
    public static final class anim {
        public static final int dialog_enter_anim=0x7f040003;
        public static final int dialog_exit_anim=0x7f040004;
    }
    public static final class drawable {
        public static final int back_button=0x7f020007;
        public static final int ic_launcher=0x7f020030;
        public static final int top=0x7f0200a0;
    }
    public static final class id {
        public static final int back=0x7f0d0033;
        public static final int title_tv=0x7f0d0000;
        public static final int webView=0x7f0d001d;
    }
    public static final class layout {
        public static final int dialog_view=0x7f030010;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        /** Application theme. 	*/
        public static final int AppTheme=0x7f070001;
        public static final int back_button=0x7f070004;
        public static final int dialog_anim=0x7f070002;
        public static final int title_tv_style=0x7f070003;
    }
}
