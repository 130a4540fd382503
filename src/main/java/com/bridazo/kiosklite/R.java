package com.bridazo.kiosklite;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int logo = 2130903045;
        public static int logo_symbol = 2130903046;
        public static int chip_bg = 2130903042;
        public static int option_card = 2130903047;
        public static int primary_button = 2130903048;
        public static int input_bg = 2130903043;
        public static int avatar_bg = 2130903040;
        public static int candidate_bg = 2130903041;
        public static int key_bg = 2130903044;
        public static int result_circle = 2130903049;
        public static int slot_bg = 2130903050;
        public static int slot_bg_error = 2130903051;
        public static int slot_bg_filled = 2130903052;

        private drawable() {
        }
    }

    public static final class layout {
        public static int screen_setup = 2131034123;
        public static int screen_login = 2131034120;
        public static int screen_home = 2131034118;
        public static int part_home_top = 2131034115;
        public static int part_home_title = 2131034114;
        public static int screen_keypad = 2131034119;
        public static int part_keypad_prompt = 2131034117;
        public static int part_keypad_pad = 2131034116;
        public static int screen_select = 2131034122;
        public static int item_candidate = 2131034112;
        public static int screen_result = 2131034121;
        public static int part_header = 2131034113;

        private layout() {
        }
    }

    public static final class id {
        // 세팅 화면
        public static int setup_start = 2130968611;
        public static int setup_home = 2130968609;
        public static int setup_keypad = 2130968610;

        // 로그인 화면
        public static int login_id = 2130968601;
        public static int login_pw = 2130968602;
        public static int login_error = 2130968600;
        public static int login_button = 2130968599;

        // 대기 화면
        public static int home_clock = 2130968581;
        public static int home_date = 2130968582;
        public static int home_hint = 2130968583;
        public static int home_academy = 2130968580;
        public static int home_start = 2130968584;

        // 키패드 화면
        public static int keypad_prompt = 2130968598;
        public static int keypad_error = 2130968597;
        public static int keypad_busy = 2130968596;
        public static int pad = 2130968603;
        public static int slot1 = 2130968612;
        public static int slot2 = 2130968613;
        public static int slot3 = 2130968614;
        public static int slot4 = 2130968615;
        public static int key1 = 2130968586;
        public static int key2 = 2130968587;
        public static int key3 = 2130968588;
        public static int key4 = 2130968589;
        public static int key5 = 2130968590;
        public static int key6 = 2130968591;
        public static int key7 = 2130968592;
        public static int key8 = 2130968593;
        public static int key9 = 2130968594;
        public static int key_back = 2130968595;
        public static int key0 = 2130968585;

        // 다중 매칭 선택 화면
        public static int select_list = 2130968608;

        // 결과 화면
        public static int result_root = 2130968605;
        public static int result_title = 2130968607;
        public static int result_icon = 2130968604;
        public static int result_sub = 2130968606;

        // 공통 헤더
        public static int header_back = 2130968579;

        // 후보자 카드 (item_candidate)
        public static int candidate_name = 2130968577;
        public static int candidate_phone = 2130968578;
        public static int candidate_avatar = 2130968576;

        private id() {
        }
    }

    public static final class color {
        public static int blue = 2131296259;
        public static int red = 2131296264;
        public static int birthday = 2131296258;
        public static int green = 2131296262;
        public static int text = 2131296266;
        public static int text_sub = 2131296268;
        public static int text_muted = 2131296267;
        public static int line = 2131296263;
        public static int bg = 2131296256;
        public static int bg_soft = 2131296257;
        public static int blue_soft = 2131296261;
        public static int white = 2131296269;
        public static int red_soft = 2131296265;
        public static int blue_pressed = 2131296260;

        private color() {
        }
    }

    public static final class dimen {
        public static int text_clock = 2130837519;
        public static int page_padding = 2130837512;
        public static int text_slot = 2130837524;
        public static int pad_width = 2130837511;
        public static int text_result_icon = 2130837523;
        public static int key_height = 2130837509;
        public static int text_hero = 2130837520;
        public static int text_key = 2130837521;
        public static int text_button = 2130837518;
        public static int slot_width = 2130837516;
        public static int key_gap = 2130837508;
        public static int avatar = 2130837504;
        public static int text_result = 2130837522;
        public static int slot_height = 2130837515;
        public static int corner = 2130837506;
        public static int slot_gap = 2130837514;
        public static int input_height = 2130837507;
        public static int login_width = 2130837510;
        public static int text_title = 2130837526;
        public static int text_small = 2130837525;
        public static int result_circle = 2130837513;
        public static int text_body = 2130837517;
        public static int button_height = 2130837505;

        private dimen() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131099648;
        public static int ic_launcher_round = 2131099649;

        private mipmap() {
        }
    }

    public static final class string {
        public static int setup_start = 2131165227;
        public static int login_button = 2131165199;
        public static int setup_title = 2131165229;
        public static int header_title = 2131165189;
        public static int tts_checkout = 2131165232;
        public static int home_line1 = 2131165193;
        public static int home_line2 = 2131165194;
        public static int result_no_class = 2131165217;
        public static int result_success = 2131165219;
        public static int login_id = 2131165201;
        public static int setup_sub = 2131165228;
        public static int home_hint_student = 2131165192;
        public static int result_birthday = 2131165212;
        public static int result_already = 2131165208;
        public static int keypad_prompt = 2131165197;
        public static int setup_home = 2131165223;
        public static int tts_checkin = 2131165231;
        public static int select_title = 2131165222;
        public static int home_hint = 2131165191;
        public static int result_checkout_sub = 2131165215;
        public static int result_already_left_sub = 2131165210;
        public static int result_fail = 2131165216;
        public static int result_success_sub = 2131165220;
        public static int login_empty = 2131165200;
        public static int home_line3 = 2131165195;
        public static int home_button = 2131165190;
        public static int logout_message = 2131165205;
        public static int result_already_left = 2131165209;
        public static int cancel = 2131165185;
        public static int setup_home_desc = 2131165224;
        public static int select_sub = 2131165221;
        public static int result_birthday_sub = 2131165213;
        public static int tts_birthday = 2131165230;
        public static int error_generic = 2131165187;
        public static int app_name = 2131165184;
        public static int menu_after_checkin = 2131165207;
        public static int error_expired = 2131165186;
        public static int error_network = 2131165188;
        public static int result_checkout = 2131165214;
        public static int login_title = 2131165204;
        public static int logout_title = 2131165206;
        public static int setup_keypad = 2131165225;
        public static int login_pw = 2131165202;
        public static int result_no_class_sub = 2131165218;
        public static int setup_keypad_desc = 2131165226;
        public static int keypad_no_match = 2131165196;
        public static int login_sub = 2131165203;
        public static int result_already_sub = 2131165211;
        public static int keypad_prompt_student = 2131165198;

        private string() {
        }
    }

    public static final class style {
        public static int Key = 2131230721;
        public static int KioskTheme = 2131230722;
        public static int Slot = 2131230723;
        public static int Input = 2131230720;

        private style() {
        }
    }

}
