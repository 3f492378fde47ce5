package net.londatiga.android.twitter;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a0011;
        public static final int activity_vertical_margin = 0x7f0a0012;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020169;
        public static final int twitter_icon = 0x7f0201d0;
    }

    public static final class id {
        public static final int action_settings = 0x7f070264;
    }

    public static final class layout {
        public static final int activity_main = 0x7f03001d;
    }

    public static final class menu {
        public static final int main = 0x7f0f0002;
    }

    public static final class string {
        public static final int action_settings = 0x7f0d0017;
        public static final int app_name = 0x7f0d0052;
        public static final int hello_world = 0x7f0d0138;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0002;
        public static final int AppTheme = 0x7f0e0003;
    }
}
