package com.dalteto.f100;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int f100buttons=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int progtextroundedcorners=0x7f020002;
    }
    public static final class id {
        public static final int batteryInfo=0x7f08000b;
        public static final int chanADuty=0x7f08000d;
        public static final int chanAFreq=0x7f08000c;
        public static final int chanBDuty=0x7f08000f;
        public static final int chanBFreq=0x7f08000e;
        public static final int consoleText=0x7f080003;
        public static final int errorText=0x7f080009;
        public static final int holdButton=0x7f080007;
        public static final int mainLayout=0x7f080000;
        public static final int menu_connect=0x7f08001c;
        public static final int menu_delete=0x7f080014;
        public static final int menu_disconnect=0x7f08001d;
        public static final int menu_help=0x7f080018;
        public static final int menu_help_about=0x7f08001a;
        public static final int menu_help_help=0x7f080019;
        public static final int menu_new=0x7f080010;
        public static final int menu_open=0x7f080011;
        public static final int menu_save=0x7f080012;
        public static final int menu_saveas=0x7f080013;
        public static final int menu_test_bt=0x7f08001f;
        public static final int menu_tools=0x7f08001b;
        public static final int menu_update_fpga=0x7f08001e;
        public static final int menu_view=0x7f080015;
        public static final int menu_view_editor=0x7f080016;
        public static final int menu_view_manual=0x7f080017;
        public static final int msgText=0x7f080008;
        public static final int pauseButton=0x7f080005;
        public static final int progText=0x7f080001;
        public static final int runButton=0x7f080002;
        public static final int skipButton=0x7f080006;
        public static final int stopButton=0x7f080004;
        public static final int timeText=0x7f08000a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int manual=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
