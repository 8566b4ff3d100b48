package br.blog.lminformatica.btccontrol;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f060041;
        public static int splash_bg = 0x7f06005e;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f080074;
        public static int ic_stat = 0x7f080075;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_mono = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f0f00f4;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
