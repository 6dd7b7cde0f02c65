package dev.zenbeno.epicai;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        public static int ic_stat_epic = 0x7f04000a;
    }
    public static final class font {
        private font() {}
        public static int google_sans = 0x7f050000;
        public static int google_sans_code = 0x7f050001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }
    public static final class string {
        private string() {}
        public static int a11y_description = 0x7f0b0000;
        public static int app_name = 0x7f0b0002;
        public static int assistant_label = 0x7f0b0003;
    }
    public static final class style {
        private style() {}
        public static int Anim_None = 0x7f0c0000;
        public static int Theme_Assist = 0x7f0c000b;
        public static int Theme_EpicAI = 0x7f0c000c;
    }
    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0003;
        public static int voice_interaction = 0x7f0e0004;
    }
}
