package com.privotix.unityplugin;

public final class R {
    private R() {}

    public static final class anim {
        public static final int fade_in = 2130771985;
        public static final int fade_out = 2130771986;
        public static final int fade_out_long = 2130771987;
        public static final int position_animation = 2130771988;

        private anim() {}
    }

    public static final class color {
        public static final int color_dialog_gray = 2130968624;
        public static final int color_type_help = 2130968626;
        public static final int color_type_info = 2130968627;
        public static final int color_type_success = 2130968628;
        public static final int color_type_wrong = 2130968630;
        public static final int colorAccent = 2130968616;
        public static final int colorBlack = 2130968617;
        public static final int colorPrimary = 2130968618;
        public static final int colorPrimaryDark = 2130968619;
        public static final int colorText = 2130968620;
        public static final int colorWhite = 2130968621;
        public static final int color_dialog_content = 2130968622;
        public static final int color_dialog_content_prompt = 2130968623;
        public static final int color_dialog_title = 2130968625;
        public static final int color_type_warning = 2130968629;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034183;
        public static final int activity_vertical_margin = 2131034184;

        private dimen() {}
    }

    public static final class drawable {
        public static final int blackgrad = 2131099738;
        public static final int blackscreen = 2131099739;
        public static final int dialog_bg = 2131099806;
        public static final int label_black = 2131099817;
        public static final int loadingpic00 = 2131099830;
        public static final int loadingpic01 = 2131099831;
        public static final int loadingpic02 = 2131099832;
        public static final int loadingpic03 = 2131099833;
        public static final int loadingpic04 = 2131099834;
        public static final int loadingpic05 = 2131099835;
        public static final int loadingpic_dot = 2131099836;
        public static final int logo = 2131099837;
        public static final int mainbg = 2131099838;
        public static final int progressbar = 2131099842;
        public static final int progressbg = 2131099843;
        public static final int progressfront = 2131099844;
        public static final int sel_btn = 2131099845;
        public static final int sel_btn_help = 2131099846;
        public static final int sel_btn_info = 2131099847;
        public static final int sel_btn_success = 2131099848;
        public static final int sel_btn_warning = 2131099849;
        public static final int sel_btn_wrong = 2131099850;
        public static final int sel_def_gray = 2131099851;
        public static final int sel_def_gray_left = 2131099852;
        public static final int sel_def_gray_right = 2131099853;
        public static final int shape_corners_bottom = 2131099854;
        public static final int shape_corners_bottom_normal = 2131099855;
        public static final int shape_left_bottom = 2131099856;
        public static final int shape_left_bottom_normal = 2131099857;
        public static final int shape_right_bottom = 2131099858;
        public static final int shape_right_bottom_normal = 2131099859;
        public static final int shape_top = 2131099860;
        public static final int slogo = 2131099861;

        private drawable() {}
    }

    public static final class id {
        public static final int btnPositive = 2131165289;
        public static final int extrator_parent = 2131165345;
        public static final int llBtnGroup = 2131165383;
        public static final int llTop = 2131165384;
        public static final int loading = 2131165393;
        public static final int logoIv = 2131165394;
        public static final int my_relative_layout_id = 2131165401;
        public static final int progress_bar = 2131165416;
        public static final int progress_bar_label = 2131165417;
        public static final int progress_number_label = 2131165420;
        public static final int topLayout = 2131165488;
        public static final int tvContent = 2131165491;
        public static final int tvTitle = 2131165492;

        private id() {}
    }

    public static final class layout {
        public static final int extrat_screen = 2131296314;
        public static final int layout_promptdialog = 2131296315;
        public static final int splash_screen = 2131296328;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_help = 2131361792;
        public static final int ic_info = 2131361793;
        public static final int ic_success = 2131361795;
        public static final int ic_wrong = 2131361796;
        public static final int icon_warning = 2131361797;

        private mipmap() {}
    }

    public static final class string {
        public static final int SpaceTips = 2131427328;
        public static final int action_settings = 2131427370;
        public static final int button_ok = 2131427375;
        public static final int desc_img = 2131427418;
        public static final int loading = 2131427431;
        public static final int loading_up = 2131427432;
        public static final int loading_up2 = 2131427433;
        public static final int percent = 2131427442;
        public static final int resource_unpack_finished_push = 2131427445;

        private string() {}
    }

    public static final class style {
        public static final int color_dialog = 2131493233;

        private style() {}
    }

}
