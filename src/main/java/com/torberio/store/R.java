package com.torberio.store;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int kalyan_icon_background = 0x7f050061;
        public static int white = 0x7f050308;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f070078;
        public static int dpboss_launcher_icon = 0x7f070088;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int kalyan_icon = 0x7f07009e;
        public static int lux_launcher_icon = 0x7f07009f;
        public static int luxmatka = 0x7f0700a0;
        public static int mama7_icon = 0x7f0700ac;
    }

    public static final class id {
        private id() {}
        public static int main = 0x7f0800f6;
        public static int splash_progress = 0x7f08019c;
        public static int swipeRefresh = 0x7f0801b2;
        public static int webView = 0x7f0801f4;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int kalyan_launcher = 0x7f0d0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_Gama567 = 0x7f100059;
        public static int Theme_Gama567 = 0x7f100228;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }

}
