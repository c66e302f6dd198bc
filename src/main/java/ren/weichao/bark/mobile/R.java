package ren.weichao.bark.mobile;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {
        }
    }

    public static final class color {
        public static int bark_green = 0x7f020002;
        public static int icon_background = 0x7f020005;
        public static int icon_dot = 0x7f020006;
        public static int icon_ink = 0x7f020007;
        public static int icon_paper = 0x7f020008;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_BarkMobile = 0x7f0a000a;
        private style() {
        }
    }
}
