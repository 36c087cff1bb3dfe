package kr.braronex.altplusmediaplayer.widget;

public final class R {
    public static final class drawable {
        public static final int _scrubber_control_normal_holo = 2130837504;
        public static final int _scrubber_control_pressed_holo = 2130837505;
        public static final int _scrubber_primary_holo = 2130837506;
        public static final int _scrubber_secondary_holo = 2130837507;
        public static final int _scrubber_track_holo_dark = 2130837508;
        public static final int bookmark_01 = 2130837526;
        public static final int bookmark_02 = 2130837527;
        public static final int bookmark_bg = 2130837528;
        public static final int bookmark_bg_large = 2130837529;
        public static final int bt_webview_back_dis = 2130837532;
        public static final int btn_arrow_left_d = 2130837544;
        public static final int btn_menu = 2130837594;
        public static final int mediacontroller_backward01 = 2130837685;
        public static final int mediacontroller_backward02 = 2130837686;
        public static final int mediacontroller_backward_button = 2130837687;
        public static final int mediacontroller_bg = 2130837688;
        public static final int mediacontroller_bookmark_button = 2130837689;
        public static final int mediacontroller_forward01 = 2130837690;
        public static final int mediacontroller_forward02 = 2130837691;
        public static final int mediacontroller_forward_button = 2130837692;
        public static final int mediacontroller_lock1 = 2130837693;
        public static final int mediacontroller_lock2 = 2130837694;
        public static final int mediacontroller_lock_button = 2130837695;
        public static final int mediacontroller_lock_button_portrait = 2130837696;
        public static final int mediacontroller_lock_toggle = 2130837697;
        public static final int mediacontroller_lock_toggle_portrait = 2130837698;
        public static final int mediacontroller_next1 = 2130837699;
        public static final int mediacontroller_next2 = 2130837700;
        public static final int mediacontroller_next_button = 2130837701;
        public static final int mediacontroller_pause01 = 2130837702;
        public static final int mediacontroller_pause02 = 2130837703;
        public static final int mediacontroller_pause_button = 2130837704;
        public static final int mediacontroller_play01 = 2130837705;
        public static final int mediacontroller_play02 = 2130837706;
        public static final int mediacontroller_play_button = 2130837707;
        public static final int mediacontroller_prev1 = 2130837708;
        public static final int mediacontroller_prev2 = 2130837709;
        public static final int mediacontroller_prev_button = 2130837710;
        public static final int mediacontroller_replay1 = 2130837711;
        public static final int mediacontroller_replay2 = 2130837712;
        public static final int mediacontroller_replay_button = 2130837713;
        public static final int mediacontroller_search1 = 2130837714;
        public static final int mediacontroller_search2 = 2130837715;
        public static final int mediacontroller_search_button = 2130837716;
        public static final int mediacontroller_seekbar01 = 2130837717;
        public static final int mediacontroller_seekbar02 = 2130837718;
        public static final int mediacontroller_unlock1 = 2130837719;
        public static final int mediacontroller_unlock2 = 2130837720;
        public static final int mediacontroller_unlock_button = 2130837721;
        public static final int mediacontroller_unlock_button_portrait = 2130837722;
        public static final int mediacontroller_video_next = 2130837723;
        public static final int mediacontroller_video_prev = 2130837724;
        public static final int mediacontroller_video_replay = 2130837725;
        public static final int repeat = 2130837773;
        public static final int repeat_a = 2130837774;
        public static final int repeat_b = 2130837775;
        public static final int repeat_n = 2130837776;
        public static final int screenlock1 = 2130837778;
        public static final int screenlock2 = 2130837779;
        public static final int screenunlock1 = 2130837780;
        public static final int screenunlock2 = 2130837781;
        public static final int scrubber_control_disabled_holo = 2130837782;
        public static final int scrubber_control_focused_holo = 2130837783;
        public static final int scrubber_control_normal_holo = 2130837784;
        public static final int scrubber_control_pressed_holo = 2130837785;
        public static final int scrubber_control_selector_holo = 2130837786;
        public static final int scrubber_control_selector_holo2 = 2130837787;
        public static final int scrubber_primary_holo = 2130837788;
        public static final int scrubber_progress_horizontal_holo_dark = 2130837789;
        public static final int scrubber_secondary_holo = 2130837790;
        public static final int scrubber_track_holo_dark = 2130837791;
    }

    public static final class id {
        public static final int backButton = 2131558878;
        public static final int bookmark_edit_title = 2131558589;
        public static final int bookmark_layout = 2131558590;
        public static final int bookmark_listview = 2131558591;
        public static final int bookmark_time = 2131558588;
        public static final int bookmark_title = 2131558593;
        public static final int btn_menu = 2131558877;
        public static final int mediacontroller_backward = 2131558885;
        public static final int mediacontroller_bookmark = 2131558888;
        public static final int mediacontroller_forward = 2131558887;
        public static final int mediacontroller_lock = 2131558892;
        public static final int mediacontroller_lock_toggle = 2131558891;
        public static final int mediacontroller_lock_toggle_portrait = 2131558879;
        public static final int mediacontroller_play_pause = 2131558884;
        public static final int mediacontroller_repeat = 2131558886;
        public static final int mediacontroller_search = 2131558890;
        public static final int mediacontroller_searchbar = 2131558889;
        public static final int mediacontroller_seekbar = 2131558897;
        public static final int mediacontroller_speed = 2131558894;
        public static final int mediacontroller_time_current = 2131558895;
        public static final int mediacontroller_time_total = 2131558896;
        public static final int mediacontroller_unlock = 2131558893;
        public static final int playlist = 2131558592;
        public static final int prev_replay_next_btn_layer = 2131558880;
        public static final int video_next = 2131558883;
        public static final int video_prev = 2131558881;
        public static final int video_replay = 2131558882;
    }

    public static final class layout {
        public static final int bookmark_edit = 2130968595;
        public static final int bookmark_edit2 = 2130968596;
        public static final int bookmark_list = 2130968597;
        public static final int bookmark_list_item = 2130968598;
        public static final int mediacontroller = 2130968643;
        public static final int mediacontroller2 = 2130968644;
    }

    public static final class string {
        public static final int bookmark_add = 2131165275;
        public static final int bookmark_empty = 2131165276;
        public static final int bookmark_modify = 2131165277;
        public static final int bookmark_time = 2131165278;
        public static final int bookmark_title_input = 2131165279;
        public static final int btn_bookmark_delete = 2131165280;
        public static final int btn_bookmark_modify = 2131165281;
        public static final int details_hms = 2131165304;
        public static final int details_ms = 2131165305;
        public static final int mediacontroller_backward = 2131165306;
        public static final int mediacontroller_bookmark = 2131165307;
        public static final int mediacontroller_forward = 2131165308;
        public static final int mediacontroller_play_pause = 2131165309;
        public static final int mediacontroller_repeat = 2131165310;
        public static final int mediacontroller_repeat_a = 2131165311;
        public static final int mediacontroller_repeat_b = 2131165312;
        public static final int mediacontroller_repeat_end = 2131165313;
        public static final int resume_playing_message = 2131165319;
        public static final int resume_playing_restart = 2131165320;
        public static final int resume_playing_resume = 2131165321;
        public static final int resume_playing_title = 2131165322;
        public static final int vitamio_init_decoders = 2131165323;
        public static final int vitamio_name = 2131165324;
        public static final int vitamio_videoview_error_button = 2131165325;
        public static final int vitamio_videoview_error_text_invalid_progressive_playback = 2131165326;
        public static final int vitamio_videoview_error_text_unknown = 2131165327;
        public static final int vitamio_videoview_error_title = 2131165328;
        public static final int warning = 2131165329;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int MediaController_SeekBar = 2131296262;
        public static final int MediaController_Text = 2131296263;
    }
}
