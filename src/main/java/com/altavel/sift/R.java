package com.altavel.sift;

/**
 * Resource ids.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 2130968583;
        public static int ic_launcher_bg = 2130968582;

        public static int wordmark = 2130968597;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int Theme_Sift = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131492864;
    }
}
