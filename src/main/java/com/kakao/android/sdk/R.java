package com.kakao.android.sdk;

public final class R {
	
    public static final class attr {
    }
    
    public static final class color {
        public static final int bg_login_button = 0x7f0b0000;
        public static final int bg_login_button_highlighted = 0x7f0b0001;
        public static final int com_kakao_account_button_background = 0x7f0b001a;
        public static final int com_kakao_brown = 0x7f0b001b;
        public static final int com_kakao_button_background_press = 0x7f0b001c;
        public static final int com_kakao_button_text_press = 0x7f0b001d;
        public static final int com_kakao_cancel_button_background = 0x7f0b001e;
        
    }
    
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a0000;
        public static final int activity_vertical_margin = 0x7f0a0001;
        public static final int com_kakao_padding = 0x7f0a0015;
        public static final int com_kakao_profile_property_margin = 0x7f0a0016;
        public static final int com_kakao_profile_property_text = 0x7f0a0017;
        
    }
    public static final class drawable {
        public static final int account = 0x7f020005;
        public static final int btn_x = 0x7f020079;
        public static final int kakao_account_button_background = 0x7f02009e;
        public static final int kakao_account_logo = 0x7f02009f;
        public static final int kakao_cancel_button_background = 0x7f0200a0;
        public static final int kakao_default_profile_image = 0x7f0200a1;
        public static final int kakao_editable_profile = 0x7f0200a2;
        public static final int kakao_login_bar = 0x7f0200a3;
        public static final int kakao_login_button_background = 0x7f0200a4;
        public static final int kakao_login_symbol = 0x7f0200a5;
        public static final int kakao_profile_boxbg = 0x7f0200a6;
        public static final int kakaoaccount_icon = 0x7f0200a7;
        public static final int kakaostory_icon = 0x7f0200a8;
        public static final int kakaotalk_icon = 0x7f0200a9;
        public static final int selector_login_button = 0x7f020120;
        public static final int story = 0x7f020121;
        public static final int talk = 0x7f020122;
        
    }
    
    public static final class id {
        public static final int navi_web_view = 0x7f0d0058;
        public static final int none = 0x7f0d0012;
        public static final int standard = 0x7f0d0013;
        public static final int webview = 0x7f0d0059;
        public static final int progress_bar = 0x7f0d005a;
        public static final int login_close_button = 0x7f0d01b0;

        public static final int login_title_text = 0x7f0d01ad;
        public static final int login_method_icon = 0x7f0d01b2;
        public static final int login_method_text = 0x7f0d01b3;
        public static final int kakao_login_activity_progress_bar = 0x7f0d01ac;
        public static final int activity_kakao_navi_web_view = 0x7f0d0057;
        public static final int login_list_view = 0x7f0d01ae;
        public static final int login_close_layout = 0x7f0d01af;
        public static final int login_method_layout = 0x7f0d01b1;
    }
    
    public static final class layout {
        public static final int activity_kakao_navi_web_view = 0x7f040002;
        public static final int activity_kakao_webview = 0x7f040003;
        public static final int kakao_internal_login_activity = 0x7f040037;
        public static final int kakao_login_layout = 0x7f040038;
        public static final int layout_login_dialog = 0x7f040039;
        public static final int layout_login_item = 0x7f04003a;
        
    }
    
    public static final class array {
    	public static final int com_kakao_accounts_array = 0x7f080000;
    }
    
    public static final class string {
        public static final int button_for_ssl_go_back = 0x7f070097;
        public static final int button_for_ssl_go_forward = 0x7f070098;
        public static final int com_kakao_alert_appKey = 0x7f070064;
        public static final int com_kakao_alert_install_kakaotalk = 0x7f070065;
        public static final int com_kakao_alert_uri_too_long = 0x7f070066;
        public static final int com_kakao_account_cancel = 0x7f070062;
        public static final int com_kakao_account_cancel_tts = 0x7f070063;
        public static final int com_kakao_cancel_button = 0x7f070067;
        public static final int com_kakao_confirm_logout = 0x7f070068;
        public static final int com_kakao_confirm_unlink = 0x7f070069;
        public static final int com_kakao_kakaostory_account = 0x7f07006a;
        public static final int com_kakao_kakaostory_account_tts = 0x7f07006b;
        public static final int com_kakao_kakaotalk_account = 0x7f07006c;
        public static final int com_kakao_kakaotalk_account_tts = 0x7f07006d;
        public static final int com_kakao_login_button = 0x7f07006e;
        public static final int com_kakao_login_button_tts = 0x7f07006f;
        public static final int com_kakao_login_image_tts = 0x7f070070;
        public static final int com_kakao_logout_button = 0x7f070071;
        public static final int com_kakao_ok_button = 0x7f070072;
        public static final int com_kakao_other_kakaoaccount = 0x7f070073;
        public static final int com_kakao_profile_nickname = 0x7f07009f;
        public static final int com_kakao_tokeninfo_button = 0x7f070076;
        public static final int com_kakao_unlink_button = 0x7f070077;
        public static final int core_com_kakao_sdk_loading = 0x7f0700a0;	
        public static final int com_kakao_other_kakaoaccount_tts = 0x7f070074;
        public static final int title_for_ssl_warning = 0x7f0700c5;
        public static final int message_for_ssl_warning = 0x7f0700ad;
        
        public static final int permission_error_app_location = 0x7f070082;
        public static final int permission_error_cancel = 0x7f070083;
        public static final int permission_error_location = 0x7f070084;
        public static final int permission_error_okay = 0x7f070085;
        public static final int permission_error_title = 0x7f070086;
        public static final int com_kakao_profile_userId = 0x7f070075;        
        public static final int log_in_text = 0x7f0700ac;
    }
    
    public static final class style{
    	public static final int LoginDialog = 0x7f090005;
    }
	

	public static final class integer {
	}
	public static final class styleable {
	}
	
}
