package com.jalvovo.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080001;
        public static int back = 0x7f080002;
        public static int err_bad_nets = 0x7f08000f;
        public static int err_broadcast = 0x7f080010;
        public static int err_empty_message = 0x7f080011;
        public static int err_empty_nickname = 0x7f080012;
        public static int err_listen = 0x7f080013;
        public static int err_message_too_long = 0x7f080014;
        public static int err_peer_offline = 0x7f080015;
        public static int extra_nets_apply = 0x7f080016;
        public static int extra_nets_hint = 0x7f080017;
        public static int extra_nets_label = 0x7f080018;
        public static int lobby = 0x7f08001b;
        public static int lobby_everyone = 0x7f08001c;
        public static int lobby_subtitle = 0x7f08001d;
        public static int me = 0x7f080057;
        public static int message_hint = 0x7f080058;
        public static int nickname_hint = 0x7f08005a;
        public static int nickname_label = 0x7f08005b;
        public static int searching_peers = 0x7f08005f;
        public static int send = 0x7f080061;
        public static int send_failed = 0x7f080062;
        public static int start_chat = 0x7f080063;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040006;
    }

    public static final class style {
        private style() {}

        public static int Theme_SimpleChat = 0x7f09000a;
    }
}
