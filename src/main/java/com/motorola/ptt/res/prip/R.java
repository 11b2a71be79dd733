package com.motorola.ptt.res.prip;

public final class R {
    public static final class drawable {
        public static final int ccr_bg_welcome = 0x7f02007b;
        public static final int ccr_ic_launcher_mlink = 0x7f02007c;
        public static final int ccr_ic_launcher_mlink_gray = 0x7f02007d;
    }
    
    public static final class string {
        public static final int Exit_Warning = 0x7f070010;
        
        public static final int app_name = 0x7f070001;
        
        public static final int app_name_content_description = 0x7f070000;
        
        public static final int ccr_eula_url_override = 0x7f070018;
        
        public static final int ccr_login_help_label = 0x7f070016;
        
        public static final int ccr_login_help_url_override = 0x7f070017;
        
        public static final int contactSavedWithoutPttToast = 0x7f070013;
        
        public static final int edit_number = 0x7f070011;
        
        public static final int eula_description_span_2 = 0x7f070019;
        
        public static final int invitation = 0x7f070012;
        
        public static final int invite_registration_dialog_message = 0x7f07001a;
        
        public static final int login_activity_loginfail_disabled = 0x7f07000e;
        
        public static final int login_activity_loginfail_text_too_many_accounts = 0x7f07000d;
        
        public static final int login_activity_newaccount_text = 0x7f07000c;
        
        public static final int missed_items = 0x7f070015;
        
        public static final int native_contact_omega_title = 0x7f070014;
        
        public static final int notif_sw_update_info_title = 0x7f070002;
        
        public static final int notif_sw_update_warn_title = 0x7f070003;
        
        public static final int omega_server_download = 0x7f07001b;
        
        public static final int preferences_disabled_summary = 0x7f070008;
        
        public static final int preferences_enabled_summary = 0x7f070007;
        
        public static final int preferences_enabled_title = 0x7f070006;
        
        public static final int service_offline = 0x7f07000a;
        
        public static final int service_online = 0x7f070009;
        
        public static final int setup_wifi = 0x7f070005;
        
        public static final int sim_blocked_message = 0x7f07000f;
        
        public static final int sub_title = 0x7f07000b;
        
        public static final int welcome_message = 0x7f070004;
    }

}
