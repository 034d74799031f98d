package com.valsalin.xlistview;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837515;
		public static final int xlistview_arrow = 2130837524;
	}

	public static final class id {
		public static final int xlistview_footer_content = 2131296287;
		public static final int xlistview_footer_hint_textview = 2131296289;
		public static final int xlistview_footer_progressbar = 2131296288;
		public static final int xlistview_header_arrow = 2131296294;
		public static final int xlistview_header_content = 2131296290;
		public static final int xlistview_header_hint_textview = 2131296292;
		public static final int xlistview_header_progressbar = 2131296295;
		public static final int xlistview_header_text = 2131296291;
		public static final int xlistview_header_time = 2131296293;
	}

	public static final class layout {
		public static final int xlistview_footer = 2130903050;
		public static final int xlistview_header = 2130903051;
	}

	public static final class string {
		public static final int app_name = 2130968577;
		public static final int xlistview_footer_hint_normal = 2130968590;
		public static final int xlistview_footer_hint_ready = 2130968591;
		public static final int xlistview_header_hint_loading = 2130968588;
		public static final int xlistview_header_hint_normal = 2130968586;
		public static final int xlistview_header_hint_ready = 2130968587;
		public static final int xlistview_header_last_time = 2130968589;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131034112;
		public static final int AppTheme = 2131034113;
	}
}
