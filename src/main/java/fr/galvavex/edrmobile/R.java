package fr.galvavex.edrmobile;

/**
 * Build-time resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int app_short_name = 0x7f0a0002;
        public static int perm_query_packages_rationale = 0x7f0a004f;
        public static int perm_notifications_rationale = 0x7f0a004e;
        public static int perm_vpn_rationale = 0x7f0a0050;
        public static int vpn_active_message = 0x7f0a0064;
        public static int vpn_inactive_message = 0x7f0a0065;
        public static int vpn_action_disable = 0x7f0a0061;
        public static int vpn_action_enable = 0x7f0a0062;
        public static int vpn_permission_denied = 0x7f0a0066;
        public static int vpn_action_stop = 0x7f0a0063;
        public static int apps_loading = 0x7f0a0004;
        public static int apps_empty = 0x7f0a0003;
        public static int verdict_trusted = 0x7f0a0060;
        public static int verdict_caution = 0x7f0a005d;
        public static int verdict_suspicious = 0x7f0a005f;
        public static int verdict_dangerous = 0x7f0a005e;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_GalvavexEdrMobile = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f0d0002;
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
