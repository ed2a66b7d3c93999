package com.example.maposition;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int brand_blue = 2131034146;
        public static int emergency_red = 2131034214;
        public static int icon_bg = 2131034221;
        public static int white = 2131034870;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_watermark = 2131165305;
        public static int globe_button_bg = 2131165338;
        public static int ic_back = 2131165342;
        public static int ic_close = 2131165351;
        public static int ic_globe = 2131165352;
        public static int ic_pin = 2131165361;
        public static int ic_settings = 2131165363;

        private drawable() {
        }
    }

    public static final class id {
        public static int addGroupButton = 2131230791;
        public static int addManualButton = 2131230792;
        public static int backButton = 2131230811;
        public static int bgGuide = 2131230817;
        public static int bgImage = 2131230818;
        public static int deleteGroupButton = 2131230870;
        public static int editTitle = 2131230900;
        public static int emergencyButton = 2131230904;
        public static int groupChips = 2131230934;
        public static int groupName = 2131230935;
        public static int groupNameInput = 2131230936;
        public static int groupNameLayout = 2131230937;
        public static int groupPhones = 2131230938;
        public static int groupsList = 2131230942;
        public static int nameInput = 2131231037;
        public static int nameLayout = 2131231038;
        public static int pickContactButton = 2131231088;
        public static int progress = 2131231093;
        public static int recipientName = 2131231098;
        public static int recipientNameInput = 2131231099;
        public static int recipientNameLayout = 2131231100;
        public static int recipientPhone = 2131231101;
        public static int recipientPhoneInput = 2131231102;
        public static int recipientPhoneLayout = 2131231103;
        public static int recipientsCard = 2131231104;
        public static int recipientsList = 2131231105;
        public static int recipientsText = 2131231106;
        public static int removeButton = 2131231108;
        public static int saveGroupButton = 2131231117;
        public static int sendButton = 2131231141;
        public static int statusText = 2131231175;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_edit_group = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int dialog_recipient = 2131427375;
        public static int item_group = 2131427376;
        public static int item_recipient = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_from_contacts = 2131689499;
        public static int add_group = 2131689500;
        public static int add_manual = 2131689501;
        public static int app_name = 2131689503;
        public static int back = 2131689505;
        public static int default_group_name = 2131689541;
        public static int delete = 2131689542;
        public static int delete_group = 2131689543;
        public static int delete_group_confirm = 2131689544;
        public static int emergency_call = 2131689545;
        public static int error_bad_phone = 2131689547;
        public static int error_contact_no_phone = 2131689548;
        public static int error_dup_group = 2131689549;
        public static int error_dup_phone = 2131689550;
        public static int error_no_group_name = 2131689552;
        public static int error_no_recipients = 2131689553;
        public static int group_active_suffix = 2131689557;
        public static int group_edit = 2131689558;
        public static int group_name_hint = 2131689559;
        public static int group_new = 2131689560;
        public static int groups_help = 2131689561;
        public static int groups_title = 2131689562;
        public static int msg_body = 2131689604;
        public static int msg_default_name = 2131689605;
        public static int msg_stale_suffix = 2131689606;
        public static int name_helper = 2131689669;
        public static int name_hint = 2131689670;
        public static int no_groups = 2131689671;
        public static int no_recipients_yet = 2131689672;
        public static int recipient_edit = 2131689678;
        public static int recipient_name_hint = 2131689679;
        public static int recipient_new = 2131689680;
        public static int recipient_phone_hint = 2131689681;
        public static int recipients_label = 2131689682;
        public static int recipients_none = 2131689683;
        public static int recipients_title = 2131689684;
        public static int save = 2131689685;
        public static int send_button = 2131689690;
        public static int settings_title = 2131689691;
        public static int status_fallback = 2131689695;
        public static int status_locating = 2131689696;
        public static int status_need_permissions = 2131689697;
        public static int status_no_location = 2131689698;
        public static int status_no_recipients = 2131689699;
        public static int status_sending_progress = 2131689700;
        public static int status_sent_ok = 2131689701;
        public static int status_sent_partial = 2131689702;
        public static int status_sent_unconfirmed = 2131689703;
        public static int unnamed_recipient = 2131689704;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MaPosition = 2131755097;
        public static int Theme_MaPosition = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
