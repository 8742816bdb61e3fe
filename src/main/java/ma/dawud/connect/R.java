package ma.dawud.connect;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }

    public static final class id {
        private id() {}
        public static int acceptButton = 0x7f080006;
        public static int allowButton = 0x7f08003d;
        public static int codeInput = 0x7f080048;
        public static int codeView = 0x7f080049;
        public static int dataText = 0x7f08004f;
        public static int dataWarn = 0x7f080050;
        public static int helpButton = 0x7f08005d;
        public static int licenseText = 0x7f080067;
        public static int pairButton = 0x7f080077;
        public static int portalWeb = 0x7f080079;
        public static int stateText = 0x7f080099;
        public static int status = 0x7f08009a;
        public static int stepsContainer = 0x7f08009b;
        public static int submit = 0x7f08009d;
        public static int updateButton = 0x7f0800ba;
    }

    public static final class layout {
        private layout() {}
        public static int activity_battery_guide = 0x7f0b001c;
        public static int activity_consent = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_pair = 0x7f0b001f;
        public static int activity_portal = 0x7f0b0020;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class raw {
        private raw() {}
        public static int license_fr = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0021;
        public static int alert_internet_title = 0x7f0e001c;
        public static int alert_internet_text = 0x7f0e001b;
        public static int alert_relink_title = 0x7f0e001e;
        public static int alert_relink_text = 0x7f0e001d;
        public static int alerts_channel = 0x7f0e001f;
        public static int battery_allow = 0x7f0e0022;
        public static int battery_open = 0x7f0e0023;
        public static int battery_steps_title = 0x7f0e0024;
        public static int battery_text = 0x7f0e0025;
        public static int battery_title = 0x7f0e0026;
        public static int connect_active = 0x7f0e002e;
        public static int connect_channel = 0x7f0e002f;
        public static int connect_phone = 0x7f0e0030;
        public static int consent_accept = 0x7f0e0031;
        public static int data_today = 0x7f0e0032;
        public static int data_warn = 0x7f0e0033;
        public static int dialog_cancel = 0x7f0e0034;
        public static int help = 0x7f0e0035;
        public static int not_paired = 0x7f0e0036;
        public static int open_failed = 0x7f0e0037;
        public static int pair_cancel = 0x7f0e0038;
        public static int pair_code_hint = 0x7f0e0039;
        public static int pair_done = 0x7f0e003a;
        public static int pair_expired = 0x7f0e003b;
        public static int pair_failed = 0x7f0e003c;
        public static int pair_invalid = 0x7f0e003d;
        public static int pair_rate_limited = 0x7f0e003e;
        public static int pair_reconnect_title = 0x7f0e003f;
        public static int pair_submit = 0x7f0e0040;
        public static int pair_title = 0x7f0e0041;
        public static int pair_used = 0x7f0e0042;
        public static int pair_yes = 0x7f0e0043;
        public static int state_clock_wrong = 0x7f0e0045;
        public static int state_connected = 0x7f0e0046;
        public static int state_offline = 0x7f0e0047;
        public static int state_revoked = 0x7f0e0048;
        public static int state_standby = 0x7f0e0049;
        public static int state_update_required = 0x7f0e004a;
        public static int todo_owner_line_standby = 0x7f0e004c;
        public static int todo_owner_phone_off_24h = 0x7f0e004d;
        public static int update_app = 0x7f0e004e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int network_security_config = 0x7f110002;
    }
}
