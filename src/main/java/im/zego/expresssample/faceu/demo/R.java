package im.zego.expresssample.faceu.demo;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int arc_border_color = 2130968635;
        public static final int arc_border_width = 2130968636;
        public static final int arc_colors = 2130968637;
        public static final int arc_max = 2130968638;
        public static final int arc_min = 2130968639;
        public static final int arc_open_angle = 2130968640;
        public static final int arc_progress = 2130968641;
        public static final int arc_rotate_angle = 2130968642;
        public static final int arc_shadow_radius = 2130968643;
        public static final int arc_thumb_color = 2130968644;
        public static final int arc_thumb_mode = 2130968645;
        public static final int arc_thumb_radius = 2130968646;
        public static final int arc_thumb_shadow_color = 2130968647;
        public static final int arc_thumb_shadow_radius = 2130968648;
        public static final int arc_thumb_width = 2130968649;
        public static final int arc_width = 2130968650;

        public static final int checked = 2130968764;
        public static final int checked_model = 2130968776;

        public static final int current = 2130968917;
        public static final int currentStr = 2130968919;

        public static final int describe = 2130968942;

        public static final int discreteSeekBarStyle = 2130968946;

        public static final int drawable_close_checked = 2130968972;
        public static final int drawable_close_normal = 2130968973;
        public static final int drawable_open_checked = 2130968974;
        public static final int drawable_open_normal = 2130968975;

        public static final int dsb_allowTrackClickToDrag = 2130968981;
        public static final int dsb_indicatorColor = 2130968982;
        public static final int dsb_indicatorElevation = 2130968983;
        public static final int dsb_indicatorFormatter = 2130968984;
        public static final int dsb_indicatorPopupEnabled = 2130968985;
        public static final int dsb_indicatorSeparation = 2130968986;
        public static final int dsb_indicatorTextAppearance = 2130968987;
        public static final int dsb_max = 2130968988;
        public static final int dsb_min = 2130968989;
        public static final int dsb_mirrorForRtl = 2130968990;
        public static final int dsb_progressColor = 2130968991;
        public static final int dsb_rippleColor = 2130968992;
        public static final int dsb_scrubberHeight = 2130968993;
        public static final int dsb_thumbSize = 2130968994;
        public static final int dsb_trackBaseHeight = 2130968995;
        public static final int dsb_trackColor = 2130968996;
        public static final int dsb_trackHeight = 2130968997;
        public static final int dsb_value = 2130968998;

        public static final int key = 2130969202;

        public static final int line = 2130969298;

        public static final int max = 2130969368;
        public static final int maxStr = 2130969377;

        public static final int min = 2130969385;
        public static final int minStr = 2130969389;

        public static final int name = 2130969445;

        public static final int open = 2130969464;

        public static final int textColor_checked = 2130969749;
        public static final int textColor_normal = 2130969750;

        public static final int text_double = 2130969767;
        public static final int text_normal = 2130969768;
        public static final int title = 2130969797;

        private attr() {
        }
    }

    public static final class color {
        public static final int main_color = 2131100087;
        public static final int main_color_c5c5c5 = 2131100088;


        public static final int beauty_control_bottom_radio_color = 2131099681;

        public static final int colorWhite = 2131099694;

        public static final int divider_line_color_75 = 2131099737;

        public static final int dsb_disabled_color = 2131099738;
        public static final int dsb_progress_color = 2131099739;
        public static final int dsb_progress_color_list = 2131099740;
        public static final int dsb_ripple_color_focused = 2131099741;
        public static final int dsb_ripple_color_list = 2131099742;
        public static final int dsb_ripple_color_pressed = 2131099743;
        public static final int dsb_track_color = 2131099744;
        public static final int dsb_track_color_list = 2131099745;

        public static final int transparent = 2131100274;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bailiang2 = 2131230835;
        public static final int beauty_skin_control_all_blur_close_checked = 2131230836;
        public static final int beauty_skin_control_all_blur_close_normal = 2131230837;
        public static final int beauty_skin_control_all_blur_open_checked = 2131230838;
        public static final int beauty_skin_control_all_blur_open_normal = 2131230839;
        public static final int beauty_skin_control_blur_close_checked = 2131230840;
        public static final int beauty_skin_control_blur_close_normal = 2131230841;
        public static final int beauty_skin_control_blur_open_checked = 2131230842;
        public static final int beauty_skin_control_blur_open_normal = 2131230843;
        public static final int beauty_skin_control_bright_eyes_close_checked = 2131230844;
        public static final int beauty_skin_control_bright_eyes_close_normal = 2131230845;
        public static final int beauty_skin_control_bright_eyes_open_checked = 2131230846;
        public static final int beauty_skin_control_bright_eyes_open_normal = 2131230847;
        public static final int beauty_skin_control_color_close_checked = 2131230848;
        public static final int beauty_skin_control_color_close_normal = 2131230849;
        public static final int beauty_skin_control_color_open_checked = 2131230850;
        public static final int beauty_skin_control_color_open_normal = 2131230851;
        public static final int beauty_skin_control_red_close_checked = 2131230852;
        public static final int beauty_skin_control_red_close_normal = 2131230853;
        public static final int beauty_skin_control_red_open_checked = 2131230854;
        public static final int beauty_skin_control_red_open_normal = 2131230855;
        public static final int beauty_skin_control_teeth_close_checked = 2131230856;
        public static final int beauty_skin_control_teeth_close_normal = 2131230857;
        public static final int beauty_skin_control_teeth_open_checked = 2131230858;
        public static final int beauty_skin_control_teeth_open_normal = 2131230859;
        public static final int beauty_skin_control_type_close_checked = 2131230860;
        public static final int beauty_skin_control_type_close_normal = 2131230861;
        public static final int beauty_skin_control_type_open_checked = 2131230862;
        public static final int beauty_skin_control_type_open_normal = 2131230863;
        public static final int beauty_type_control_cheekthin_level_close_checked = 2131230864;
        public static final int beauty_type_control_cheekthin_level_close_normal = 2131230865;
        public static final int beauty_type_control_cheekthin_level_open_checked = 2131230866;
        public static final int beauty_type_control_cheekthin_level_open_normal = 2131230867;
        public static final int beauty_type_control_chin_level_close_checked = 2131230868;
        public static final int beauty_type_control_chin_level_close_normal = 2131230869;
        public static final int beauty_type_control_chin_level_open_checked = 2131230870;
        public static final int beauty_type_control_chin_level_open_normal = 2131230871;
        public static final int beauty_type_control_enlarge_eye_level_close_checked = 2131230872;
        public static final int beauty_type_control_enlarge_eye_level_close_normal = 2131230873;
        public static final int beauty_type_control_enlarge_eye_level_open_checked = 2131230874;
        public static final int beauty_type_control_enlarge_eye_level_open_normal = 2131230875;
        public static final int beauty_type_control_forehead_level_close_checked = 2131230876;
        public static final int beauty_type_control_forehead_level_close_normal = 2131230877;
        public static final int beauty_type_control_forehead_level_open_checked = 2131230878;
        public static final int beauty_type_control_forehead_level_open_normal = 2131230879;
        public static final int beauty_type_control_mouth_shape_close_checked = 2131230880;
        public static final int beauty_type_control_mouth_shape_close_normal = 2131230881;
        public static final int beauty_type_control_mouth_shape_open_checked = 2131230882;
        public static final int beauty_type_control_mouth_shape_open_normal = 2131230883;
        public static final int beauty_type_control_thin_nose_level_close_checked = 2131230884;
        public static final int beauty_type_control_thin_nose_level_close_normal = 2131230885;
        public static final int beauty_type_control_thin_nose_level_open_checked = 2131230886;
        public static final int beauty_type_control_thin_nose_level_open_normal = 2131230887;
        public static final int control_filter_select = 2131230896;
        public static final int demo_icon_little_face_nor = 2131230897;
        public static final int demo_icon_little_face_nor_open = 2131230898;
        public static final int demo_icon_little_face_sel = 2131230899;
        public static final int demo_icon_little_face_sel_open = 2131230900;
        public static final int demo_icon_narrow_face_nor = 2131230901;
        public static final int demo_icon_narrow_face_nor_open = 2131230902;
        public static final int demo_icon_narrow_face_sel = 2131230903;
        public static final int demo_icon_narrow_face_sel_open = 2131230904;
        public static final int demo_icon_recover_open = 2131230905;
        public static final int demo_icon_v_nor = 2131230906;
        public static final int demo_icon_v_nor_open = 2131230907;
        public static final int demo_icon_v_sel = 2131230908;
        public static final int demo_icon_v_sel_open = 2131230909;
        public static final int effect_select = 2131230915;
        public static final int fennen1 = 2131230995;
        public static final int fu_beauty_face_shape_checked_line = 2131230996;

        public static final int ic_delete_all = 2131230998;
        public static final int lengsediao1 = 2131231007;

        public static final int makeup_none_normal = 2131231016;
        public static final int nature = 2131231064;
        public static final int nuansediao1 = 2131231078;
        public static final int xiaoqingxin6 = 2131231104;

        private drawable() {
        }
    }

    public static final class id {
        public static final int FILL = 2131361797;
        public static final int FILL_STROKE = 2131361798;
        public static final int STROKE = 2131361807;
        public static final int beauty_box_blur_level = 2131361926;
        public static final int beauty_box_cheek_narrow = 2131361927;
        public static final int beauty_box_cheek_small = 2131361928;
        public static final int beauty_box_cheek_thinning = 2131361929;
        public static final int beauty_box_cheek_v = 2131361930;
        public static final int beauty_box_color_level = 2131361931;
        public static final int beauty_box_eye_bright = 2131361932;
        public static final int beauty_box_eye_enlarge = 2131361933;
        public static final int beauty_box_heavy_blur = 2131361934;
        public static final int beauty_box_img = 2131361935;
        public static final int beauty_box_intensity_chin = 2131361936;
        public static final int beauty_box_intensity_forehead = 2131361937;
        public static final int beauty_box_intensity_mouth = 2131361938;
        public static final int beauty_box_intensity_nose = 2131361939;
        public static final int beauty_box_red_level = 2131361940;
        public static final int beauty_box_skin_detect = 2131361941;
        public static final int beauty_box_text = 2131361942;
        public static final int beauty_box_tooth_whiten = 2131361943;
        public static final int beauty_face_shape_checked_line = 2131361944;
        public static final int beauty_face_shape_line = 2131361945;
        public static final int beauty_group_face_shape = 2131361946;
        public static final int beauty_group_skin_beauty = 2131361947;
        public static final int beauty_line = 2131361948;
        public static final int beauty_radio_face_beauty = 2131361949;
        public static final int beauty_radio_face_shape = 2131361950;
        public static final int beauty_radio_filter = 2131361951;
        public static final int beauty_radio_group = 2131361952;
        public static final int beauty_radio_skin_beauty = 2131361953;
        public static final int beauty_radio_stickers = 2131361954;
        public static final int beauty_seek_bar = 2131361955;

        public static final int control_recycler_img = 2131362043;
        public static final int control_recycler_text = 2131362044;

        public static final int face_shape_radio_layout = 2131362192;
        public static final int filter_recycle_view = 2131362207;

        public static final int fl_face_shape_items = 2131362217;
        public static final int fu_effect_recycler = 2131362234;

        public static final int iv_recover_face_shape = 2131362305;
        public static final int rv_face_makeup = 2131362641;
        public static final int skin_beauty_select_block = 2131362696;
        public static final int tv_recover_face_shape = 2131362877;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_beauty_box = 2131558515;
        public static final int layout_beauty_control = 2131558516;
        public static final int layout_beauty_control_recycler = 2131558517;

        private layout() {
        }
    }

    public static final class string {
        public static final int bailiang = 2131886110;
        public static final int beauty_box_blur_level = 2131886111;
        public static final int beauty_box_cheek_narrow = 2131886112;
        public static final int beauty_box_cheek_small = 2131886113;
        public static final int beauty_box_cheek_thinning = 2131886114;
        public static final int beauty_box_cheek_v = 2131886115;
        public static final int beauty_box_color_level = 2131886116;
        public static final int beauty_box_eye_bright = 2131886117;
        public static final int beauty_box_eye_enlarge = 2131886118;
        public static final int beauty_box_heavy_blur_double = 2131886119;
        public static final int beauty_box_heavy_blur_double_text = 2131886120;
        public static final int beauty_box_heavy_blur_normal = 2131886121;
        public static final int beauty_box_heavy_blur_normal_text = 2131886122;
        public static final int beauty_box_intensity_chin = 2131886123;
        public static final int beauty_box_intensity_forehead = 2131886124;
        public static final int beauty_box_intensity_mouth = 2131886125;
        public static final int beauty_box_intensity_nose = 2131886126;
        public static final int beauty_box_red_level = 2131886127;
        public static final int beauty_box_skin_detect = 2131886128;
        public static final int beauty_box_skin_detect_close = 2131886129;
        public static final int beauty_box_skin_detect_open = 2131886130;
        public static final int beauty_box_tooth_whiten = 2131886131;
        public static final int beauty_radio_beauty = 2131886132;
        public static final int beauty_radio_face_shape = 2131886133;
        public static final int beauty_radio_filter = 2131886134;
        public static final int beauty_radio_skin_beauty = 2131886135;
        public static final int beauty_radio_stickers = 2131886136;
        public static final int fennen = 2131886204;
        public static final int lengsediao = 2131886209;
        public static final int makeup_boyfriend = 2131886230;
        public static final int makeup_clear = 2131886231;
        public static final int makeup_cream = 2131886232;
        public static final int makeup_grapefruit = 2131886233;
        public static final int makeup_peach_blossom = 2131886234;
        public static final int makeup_radio_remove = 2131886235;
        public static final int makeup_red_tea = 2131886236;
        public static final int makeup_winter = 2131886237;
        public static final int nuansediao = 2131886314;
        public static final int origin = 2131886315;
        public static final int qingxin = 2131886323;
        public static final int recover = 2131886335;

        private string() {
        }
    }

    public static final class style {
        public static final int Widget_DiscreteIndicatorTextAppearance = 2131952441;
        public static final int Widget_DiscreteSeekBar = 2131952442;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ArcSeekBar_arc_border_color = 0;
        public static final int ArcSeekBar_arc_border_width = 1;
        public static final int ArcSeekBar_arc_colors = 2;
        public static final int ArcSeekBar_arc_max = 3;
        public static final int ArcSeekBar_arc_min = 4;
        public static final int ArcSeekBar_arc_open_angle = 5;
        public static final int ArcSeekBar_arc_progress = 6;
        public static final int ArcSeekBar_arc_rotate_angle = 7;
        public static final int ArcSeekBar_arc_shadow_radius = 8;
        public static final int ArcSeekBar_arc_thumb_color = 9;
        public static final int ArcSeekBar_arc_thumb_mode = 10;
        public static final int ArcSeekBar_arc_thumb_radius = 11;
        public static final int ArcSeekBar_arc_thumb_shadow_color = 12;
        public static final int ArcSeekBar_arc_thumb_shadow_radius = 13;
        public static final int ArcSeekBar_arc_thumb_width = 14;
        public static final int ArcSeekBar_arc_width = 15;
        public static final int[] ArcSeekBar = {2130968635, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650};
        public static final int BeautyBox_checked = 0;
        public static final int BeautyBox_checked_model = 1;
        public static final int BeautyBox_drawable_close_checked = 2;
        public static final int BeautyBox_drawable_close_normal = 3;
        public static final int BeautyBox_drawable_open_checked = 4;
        public static final int BeautyBox_drawable_open_normal = 5;
        public static final int BeautyBox_open = 6;
        public static final int BeautyBox_textColor_checked = 7;
        public static final int BeautyBox_textColor_normal = 8;
        public static final int BeautyBox_text_double = 9;
        public static final int BeautyBox_text_normal = 10;
        public static final int[] BeautyBox = {2130968764, 2130968776, 2130968972, 2130968973, 2130968974, 2130968975, 2130969464, 2130969749, 2130969750, 2130969767, 2130969768};
        public static final int DiscreteSeekBar_dsb_allowTrackClickToDrag = 0;
        public static final int DiscreteSeekBar_dsb_indicatorColor = 1;
        public static final int DiscreteSeekBar_dsb_indicatorElevation = 2;
        public static final int DiscreteSeekBar_dsb_indicatorFormatter = 3;
        public static final int DiscreteSeekBar_dsb_indicatorPopupEnabled = 4;
        public static final int DiscreteSeekBar_dsb_indicatorSeparation = 5;
        public static final int DiscreteSeekBar_dsb_indicatorTextAppearance = 6;
        public static final int DiscreteSeekBar_dsb_max = 7;
        public static final int DiscreteSeekBar_dsb_min = 8;
        public static final int DiscreteSeekBar_dsb_mirrorForRtl = 9;
        public static final int DiscreteSeekBar_dsb_progressColor = 10;
        public static final int DiscreteSeekBar_dsb_rippleColor = 11;
        public static final int DiscreteSeekBar_dsb_scrubberHeight = 12;
        public static final int DiscreteSeekBar_dsb_thumbSize = 13;
        public static final int DiscreteSeekBar_dsb_trackBaseHeight = 14;
        public static final int DiscreteSeekBar_dsb_trackColor = 15;
        public static final int DiscreteSeekBar_dsb_trackHeight = 16;
        public static final int DiscreteSeekBar_dsb_value = 17;
        public static final int[] DiscreteSeekBar = {2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998};
        public static final int Theme_discreteSeekBarStyle = 0;
        public static final int[] Theme = {2130968946};
        public static final int customSeekBar_current = 0;
        public static final int customSeekBar_currentStr = 1;
        public static final int customSeekBar_describe = 2;
        public static final int customSeekBar_max = 3;
        public static final int customSeekBar_maxStr = 4;
        public static final int customSeekBar_min = 5;
        public static final int customSeekBar_minStr = 6;
        public static final int customSeekBar_title = 7;
        public static final int[] customSeekBar = {2130968917, 2130968919, 2130968942, 2130969368, 2130969377, 2130969385, 2130969389, 2130969797};
        public static final int customWidgets_key = 0;
        public static final int customWidgets_line = 1;
        public static final int[] customWidgets = {2130969202, 2130969298};
        public static final int title_name = 0;
        public static final int[] title = {2130969445};

        private styleable() {
        }
    }

}
