package cyvivel.plugin.evertec;

public final class R {
    private R() {}
    public static final class anim {
        public static int slide_in_left = 0x7f01002a;
        public static int slide_in_right = 0x7f01002b;
        public static int slide_out_left = 0x7f01002c;
        public static int slide_out_right = 0x7f01002d;
        private anim() {}
    }
    public static final class attr {
        public static int layout_constraintGuide_percent = 0x7f03023a;
        private attr() {}
    }
    public static final class color {
        public static int colorBlack = 0x7f050031;
        public static int failure_red = 0x7f050060;
        public static int success_green = 0x7f05027f;
        private color() {}
    }
    public static final class drawable {
        public static int failure_icon = 0x7f070089;
        public static int submit_button = 0x7f0700ea;
        public static int success_icon = 0x7f0700eb;
        public static int vfdl_dark_spinner_default = 0x7f0700ef;
        public static int vfdl_progress = 0x7f0700f0;
        private drawable() {}
    }
    public static final class id {
        public static int cancel = 0x7f080059;
        public static int confirm_failure_response = 0x7f08006d;
        public static int confirm_success_response = 0x7f08006e;
        public static int failed_message = 0x7f0800a1;
        public static int force_duplicate_message = 0x7f0800ae;
        public static int guideline_center = 0x7f0800b9;
        public static int linearLayout = 0x7f0800d5;
        public static int linearLayout2 = 0x7f0800d6;
        public static int main = 0x7f0800da;
        public static int progressBar = 0x7f080137;
        public static int success_icon = 0x7f08018c;
        public static int success_message = 0x7f08018d;
        public static int textView = 0x7f0801a3;
        public static int transaction_message = 0x7f0801b5;
        public static int yes = 0x7f0801d0;
        private id() {}
    }
    public static final class layout {
        public static int activity_loading_ui = 0x7f0b001c;
        public static int activity_payment_failed = 0x7f0b001e;
        public static int activity_payment_force_duplicate = 0x7f0b001f;
        public static int activity_payment_loading = 0x7f0b0020;
        public static int activity_payment_success = 0x7f0b0021;
        private layout() {}
    }
    public static final class string {
        public static int confirm = 0x7f100032;
        public static int failed = 0x7f10003b;
        public static int force_duplicate = 0x7f10003c;
        public static int force_duplicate_text_message = 0x7f10003d;
        public static int success = 0x7f1000bf;
        public static int vfdl_please_wait = 0x7f1000c2;
        public static int void_transaction = 0x7f1000c3;
        private string() {}
    }
}
