package giw.joy_hopper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int joy_bg = 0x7f020001;
        public static final int joy_chr = 0x7f020002;
    }

    public static final class id {
        public static final int action_settings = 0x7f090001;
        public static final int view = 0x7f090000;
    }

    public static final class layout {
        public static final int activity_my = 0x7f030000;
    }

    public static final class menu {
        public static final int my = 0x7f080000;
    }

    public static final class raw {
        public static final int bgm = 0x7f040000;
        public static final int high1 = 0x7f040001;
        public static final int high2 = 0x7f040002;
        public static final int high3 = 0x7f040003;
        public static final int sc100 = 0x7f040004;
        public static final int sc150 = 0x7f040005;
        public static final int sc200 = 0x7f040006;
        public static final int sc250 = 0x7f040007;
        public static final int sc300 = 0x7f040008;
        public static final int sc50 = 0x7f040009;
        public static final int se_dmg = 0x7f04000a;
        public static final int se_ok = 0x7f04000b;
        public static final int se_sokun = 0x7f04000c;
        public static final int start1 = 0x7f04000d;
        public static final int start2 = 0x7f04000e;
        public static final int start3 = 0x7f04000f;
        public static final int tc1 = 0x7f040010;
        public static final int tc2 = 0x7f040011;
        public static final int tc3 = 0x7f040012;
        public static final int tc4 = 0x7f040013;
        public static final int tc5 = 0x7f040014;
        public static final int title1 = 0x7f040015;
        public static final int title2 = 0x7f040016;
        public static final int title3 = 0x7f040017;
        public static final int title4 = 0x7f040018;
    }

    public static final class string {
        public static final int action_settings = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int hello_world = 0x7f060002;
        public static final int str_StudioGIW = 0x7f060003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
