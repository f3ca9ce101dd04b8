package com.liulishuo.havok.huawei;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int keep = 0x7f130001;
    }

    public static final class style {
        private style() {}

        public static final int Base_Translucent = 0x7f1100cc;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f100049;
        public static final int hms_apk_not_installed_hints = 0x7f10013f;
        public static final int hms_bindfaildlg_message = 0x7f100140;
        public static final int hms_bindfaildlg_title = 0x7f100141;
        public static final int hms_confirm = 0x7f100142;
        public static final int hms_is_spoof = 0x7f100143;
        public static final int hms_push_channel = 0x7f100144;
        public static final int hms_push_google = 0x7f100145;
        public static final int hms_push_vmall = 0x7f100146;
        public static final int hms_spoof_hints = 0x7f100147;
        public static final int push_cat_body = 0x7f1001c2;
        public static final int push_cat_head = 0x7f1001c3;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_endisable_service = 0x7f0c0027;
        public static final int hwpush_trans_activity = 0x7f0c00b2;
    }

    public static final class id {
        private id() {}

        public static final int enable_service_text = 0x7f0900f9;
    }

    public static final class color {
        private color() {}

        public static final int emui_color_gray_1 = 0x7f05004e;
        public static final int emui_color_gray_10 = 0x7f05004f;
        public static final int emui_color_gray_7 = 0x7f050050;
    }
}
