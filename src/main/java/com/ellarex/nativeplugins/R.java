package com.ellarex.nativeplugins;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int appIconColor = 2130968605;
        public static int colorAccent = 2130968622;
        public static int colorPrimary = 2130968623;
        public static int colorPrimaryDark = 2130968624;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131099737;
        public static int favicon = 2131099765;
        public static int ic_launcher_background = 2131099770;
    }

    public static final class id {
        private id() {}
        public static int card = 2131165290;
        public static int expend_small_icon = 2131165342;
        public static int gradient_bg = 2131165347;
        public static int m_body = 2131165381;
        public static int m_title = 2131165382;
        public static int notification_img = 2131165407;
        public static int notification_info = 2131165408;
        public static int small_icon = 2131165466;
    }

    public static final class layout {
        private layout() {}
        public static int custom_collapse_notification = 2131361823;
        public static int custom_expanded_notification = 2131361825;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427330;
        public static int ic_launcher_round = 2131427333;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558434;
        public static int notification = 2131558470;
        public static int notification_msg = 2131558471;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2131755010;
    }
}
