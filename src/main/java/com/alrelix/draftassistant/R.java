package com.alrelix.draftassistant;

public final class R {
    private R() {}

    public static final class color {
        public static int alrelix_primary = 0x7f010000;
        public static int alrelix_surface = 0x7f010001;
        public static int alrelix_text = 0x7f010002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        public static int ic_notification = 0x7f020001;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_AlrelixDraft = 0x7f040000;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f030001;
        public static int accessibility_description = 0x7f030000;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f050000;
        public static int data_extraction_rules = 0x7f050001;
        public static int network_security_config = 0x7f050002;
        private xml() {}
    }
}
