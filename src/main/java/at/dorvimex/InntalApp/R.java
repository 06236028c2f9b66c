package at.dorvimex.InntalApp;

public final class R {

	private R() {
	}

    public static final class array {
        private array() {}

        public static int pref_example_list_titles=0x7f030000;
        public static int pref_example_list_values=0x7f030001;
        public static int pref_sync_frequency_titles=0x7f030002;
        public static int pref_sync_frequency_values=0x7f030003;
    }
    public static final class attr {
        private attr() {}

        public static int abuttonBarButtonStyle=0x7f040000;
        public static int abuttonBarStyle=0x7f040001;
    }
    public static final class color {
        private color() {}

        public static int black_overlay=0x7f060021;
    }
    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin=0x7f070051;
        public static int activity_vertical_margin=0x7f070052;
    }
    public static final class drawable {
        private drawable() {}

        public static int bg_message=0x7f08004f;
        public static int ic_mmmapp=0x7f08006d;
        public static int ic_mmmappx=0x7f08006e;
        public static int notificationicon=0x7f08007a;
        public static int notificationiconl=0x7f08007b;
    }
    public static final class id {
        private id() {}

        public static int MywebView=0x7f090004;
        public static int MywebView1=0x7f090005;
        public static int TextView01=0x7f090008;
        public static int TextView02=0x7f090009;
        public static int TextView03=0x7f09000a;
        public static int TextView04=0x7f09000b;
        public static int TextView05=0x7f09000c;
        public static int TextView06=0x7f09000d;
        public static int TextView07=0x7f09000e;
        public static int action_settings=0x7f090040;
        public static int btn_chsfb=0x7f09004e;
        public static int btn_export=0x7f09004f;
        public static int btn_new=0x7f090050;
        public static int cameraPreview=0x7f090052;
        public static int cardMessageView=0x7f090053;
        public static int et_Datum=0x7f090064;
        public static int et_KZ=0x7f090065;
        public static int et_Strecke=0x7f090066;
        public static int et_Zeit=0x7f090067;
        public static int et_Zustand=0x7f090068;
        public static int et_kmbis=0x7f090069;
        public static int et_kmvon=0x7f09006a;
        public static int ivFooter=0x7f09007f;
        public static int ivHeader=0x7f090080;
        public static int linear1=0x7f090084;
        public static int linear1a=0x7f090085;
        public static int linear1b=0x7f090086;
        public static int linear1c=0x7f090087;
        public static int linear1d=0x7f090088;
        public static int linear1e=0x7f090089;
        public static int linear2=0x7f09008a;
        public static int linear2a=0x7f09008b;
        public static int linear2b=0x7f09008c;
        public static int lnrContent=0x7f09008f;
        public static int msgDate=0x7f090092;
        public static int msgText=0x7f090093;
        public static int rlContent=0x7f0900a4;
        public static int rlMainActivity=0x7f0900a5;
        public static int rlMessagingActivity=0x7f0900a6;
        public static int rlNachrichtenActivity=0x7f0900a7;
        public static int scrvContent=0x7f0900ac;
        public static int tableLayout1=0x7f0900c6;
    }
    public static final class layout {
        private layout() {}

        public static int activity_anhaenger=0x7f0c001c;
        public static int activity_fbuch=0x7f0c001d;
        public static int activity_fbuch_dlg=0x7f0c001e;
        public static int activity_main=0x7f0c001f;
        public static int activity_messaging=0x7f0c0020;
        public static int activity_qrid=0x7f0c0021;
        public static int activity_scan=0x7f0c0022;
        public static int activity_user_form=0x7f0c0023;
        public static int activity_web_view=0x7f0c0024;
        public static int view_cardmessage=0x7f0c0030;
    }
    public static final class menu {
        private menu() {}

        public static int menu_nachrichten=0x7f0d0002;
    }
    public static final class string {
        private string() {}

        public static int action_settings=0x7f0e001b;
        public static int app_name=0x7f0e001d;
        public static int default_notification_channel_id=0x7f0e0030;
        public static int default_notification_channel_name=0x7f0e0031;
        public static int default_web_client_id=0x7f0e0032;
        public static int description_footer=0x7f0e0033;
        public static int description_header=0x7f0e0034;
        public static int dummy_button=0x7f0e0035;
        public static int dummy_content=0x7f0e0036;
        public static int fcm_message=0x7f0e0038;
        public static int firebase_database_url=0x7f0e0039;
        public static int gcm_defaultSenderId=0x7f0e003a;
        public static int google_api_key=0x7f0e003b;
        public static int google_app_id=0x7f0e003c;
        public static int google_crash_reporting_api_key=0x7f0e003d;
        public static int google_storage_bucket=0x7f0e003e;
        public static int hello_world=0x7f0e003f;
        public static int message_camera_unavailable=0x7f0e0040;
        public static int message_request_completed=0x7f0e0041;
        public static int message_request_failed=0x7f0e0042;
        public static int pref_default_display_name=0x7f0e0043;
        public static int pref_description_social_recommendations=0x7f0e0044;
        public static int pref_header_data_sync=0x7f0e0045;
        public static int pref_header_general=0x7f0e0046;
        public static int pref_header_notifications=0x7f0e0047;
        public static int pref_ringtone_silent=0x7f0e0048;
        public static int pref_title_add_friends_to_messages=0x7f0e0049;
        public static int pref_title_display_name=0x7f0e004a;
        public static int pref_title_new_message_notifications=0x7f0e004b;
        public static int pref_title_ringtone=0x7f0e004c;
        public static int pref_title_social_recommendations=0x7f0e004d;
        public static int pref_title_sync_frequency=0x7f0e004e;
        public static int pref_title_system_sync_settings=0x7f0e004f;
        public static int pref_title_vibrate=0x7f0e0050;
        public static int project_id=0x7f0e0051;
        public static int title_activity_anhaenger=0x7f0e0054;
        public static int title_activity_fbuch=0x7f0e0055;
        public static int title_activity_nachrichten=0x7f0e0056;
        public static int title_activity_options=0x7f0e0057;
        public static int title_activity_scan=0x7f0e0058;
        public static int title_activity_user_form=0x7f0e0059;
        public static int title_activity_web_view=0x7f0e005a;
    }
    public static final class style {
        private style() {}

        public static int AppBaseTheme=0x7f0f0005;
        public static int AppTheme=0x7f0f0006;
        public static int ButtonBar=0x7f0f00a4;
        public static int ButtonBarButton=0x7f0f00a5;
        public static int CustomDialog=0x7f0f00a9;
        public static int FullscreenActionBarStyle=0x7f0f00aa;
        public static int FullscreenTheme=0x7f0f00ab;
        public static int MessagingDefault=0x7f0f00ac;
        public static int MessagingSmall=0x7f0f00ad;
        public static int MessagingTitle=0x7f0f00ae;
    }
    public static final class styleable {
        private styleable() {}

        public static int[] ButtonBarContainerTheme={
				at.dorvimex.InntalApp.R.attr.abuttonBarButtonStyle, at.dorvimex.InntalApp.R.attr.abuttonBarStyle
		};
        public static int ButtonBarContainerTheme_abuttonBarButtonStyle=0;
        public static int ButtonBarContainerTheme_abuttonBarStyle=1;
    }
    public static final class xml {
        private xml() {}

        public static int provider_paths=0x7f110000;
    }
}
