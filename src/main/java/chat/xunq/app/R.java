package chat.xunq.app;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f020004;

        private color() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f080000;
        public static int ic_launcher = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int share_paths = 0x7f0c0001;

        private xml() {}
    }
}
