package com.valsalin.film_search;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f060002;
        public static final int black=0x7f060009;
        public static final int bluedark=0x7f060004;
        public static final int bluelight=0x7f060003;
        public static final int greendark=0x7f060006;
        public static final int greenlight=0x7f060005;
        public static final int grey=0x7f060001;
        public static final int orangedark=0x7f060008;
        public static final int orangelight=0x7f060007;
        public static final int white=0x7f060000;
    }
    public static final class drawable {
        public static final int adv_gallery_mark=0x7f020000;
        public static final int adv_gallery_mark_selector=0x7f020001;
        public static final int adv_gallery_unmark=0x7f020002;
        public static final int button_background=0x7f020003;
        public static final int button_normal=0x7f020004;
        public static final int button_pressed=0x7f020005;
        public static final int close=0x7f020006;
        public static final int fav_selector=0x7f020007;
        public static final int file=0x7f020008;
        public static final int folder=0x7f020009;
        public static final int gray_shadow=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int logo2=0x7f02000d;
        public static final int play_bg=0x7f02000e;
        public static final int play_logo=0x7f02000f;
        public static final int preview=0x7f020010;
        public static final int search_bar=0x7f020011;
        public static final int search_icon=0x7f020012;
        public static final int sharp=0x7f020013;
        public static final int xlistview_arrow=0x7f020014;
    }
    public static final class id {
        public static final int action_settings=0x7f090028;
        public static final int ads_text=0x7f09001a;
        public static final int bg=0x7f090014;
        public static final int close=0x7f090015;
        public static final int close_btn=0x7f09001c;
        public static final int fav_btn=0x7f09001e;
        public static final int fdButtonCancel=0x7f09000b;
        public static final int fdButtonCreate=0x7f09000c;
        public static final int fdButtonNew=0x7f090006;
        public static final int fdButtonSelect=0x7f090007;
        public static final int fdEditTextFile=0x7f09000a;
        public static final int fdLinearLayoutCreate=0x7f090008;
        public static final int fdLinearLayoutList=0x7f090004;
        public static final int fdLinearLayoutSelect=0x7f090005;
        public static final int fdrowimage=0x7f09000e;
        public static final int fdrowtext=0x7f09000f;
        public static final int goback_btn=0x7f09001d;
        public static final int home_advs_gallery=0x7f090012;
        public static final int home_advs_gallery_mark=0x7f090013;
        public static final int icon=0x7f090000;
        public static final int image=0x7f090016;
        public static final int nav_bar=0x7f090010;
        public static final int path=0x7f09000d;
        public static final int relativeLayout01=0x7f090003;
        public static final int search_bar=0x7f090019;
        public static final int search_icon=0x7f090018;
        public static final int search_list=0x7f09001b;
        public static final int size=0x7f090002;
        public static final int text=0x7f090017;
        public static final int textViewFilename=0x7f090009;
        public static final int title=0x7f090001;
        public static final int webView=0x7f090011;
        public static final int xlistview_footer_content=0x7f09001f;
        public static final int xlistview_footer_hint_textview=0x7f090021;
        public static final int xlistview_footer_progressbar=0x7f090020;
        public static final int xlistview_header_arrow=0x7f090026;
        public static final int xlistview_header_content=0x7f090022;
        public static final int xlistview_header_hint_textview=0x7f090024;
        public static final int xlistview_header_progressbar=0x7f090027;
        public static final int xlistview_header_text=0x7f090023;
        public static final int xlistview_header_time=0x7f090025;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int collection_item=0x7f030001;
        public static final int file_dialog_main=0x7f030002;
        public static final int file_dialog_row=0x7f030003;
        public static final int film_webview=0x7f030004;
        public static final int main=0x7f030005;
        public static final int preview_layout=0x7f030006;
        public static final int search_bar=0x7f030007;
        public static final int search_layout=0x7f030008;
        public static final int web_nav_bar=0x7f030009;
        public static final int xlistview_footer=0x7f03000a;
        public static final int xlistview_header=0x7f03000b;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f040010;
        public static final int app_name=0x7f040001;
        public static final int cancel=0x7f040005;
        public static final int cant_read_folder=0x7f040008;
        public static final int create=0x7f040006;
        public static final int file_name=0x7f040004;
        public static final int hello=0x7f040000;
        public static final int hello_world=0x7f040011;
        public static final int location=0x7f040009;
        public static final int nnew=0x7f040002;
        public static final int no_data=0x7f040007;
        public static final int search=0x7f040012;
        public static final int select=0x7f040003;
        public static final int xlistview_footer_hint_normal=0x7f04000e;
        public static final int xlistview_footer_hint_ready=0x7f04000f;
        public static final int xlistview_header_hint_loading=0x7f04000c;
        public static final int xlistview_header_hint_normal=0x7f04000a;
        public static final int xlistview_header_hint_ready=0x7f04000b;
        public static final int xlistview_header_last_time=0x7f04000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
}
