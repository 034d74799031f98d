package com.valsalin;

public final class R {
	public static final class drawable {
		public static final int adv_gallery_mark = 0x7f020000;
		public static final int adv_gallery_mark_selector = 0x7f020001;
		public static final int adv_gallery_unmark = 0x7f020002;
		public static final int file = 0x7f020008;
		public static final int folder = 0x7f020009;
		public static final int ic_launcher = 0x7f02000b;
		public static final int icon = 0x7f02000c;
		public static final int sharp = 0x7f020013;
	}

	public static final class id {
		public static final int fdButtonCancel = 0x7f09000b;
		public static final int fdButtonCreate = 0x7f09000c;
		public static final int fdButtonNew = 0x7f090006;
		public static final int fdButtonSelect = 0x7f090007;
		public static final int fdEditTextFile = 0x7f09000a;
		public static final int fdLinearLayoutCreate = 0x7f090008;
		public static final int fdLinearLayoutList = 0x7f090004;
		public static final int fdLinearLayoutSelect = 0x7f090005;
		public static final int fdrowimage = 0x7f09000e;
		public static final int fdrowtext = 0x7f09000f;
		public static final int home_advs_gallery = 0x7f090012;
		public static final int home_advs_gallery_mark = 0x7f090013;
		public static final int path = 0x7f09000d;
		public static final int relativeLayout01 = 0x7f090003;
		public static final int textViewFilename = 0x7f090009;
	}

	public static final class layout {
		public static final int file_dialog_main = 0x7f030002;
		public static final int file_dialog_row = 0x7f030003;
		public static final int main = 0x7f030005;
	}

	public static final class string {
		public static final int app_name = 0x7f040001;
		public static final int cancel = 0x7f040005;
		public static final int create = 0x7f040006;
		public static final int cant_read_folder = 0x7f040008;
		public static final int file_name = 0x7f040004;
		public static final int hello = 0x7f040000;
		public static final int location = 0x7f040009;
		public static final int nnew = 0x7f040002;
		public static final int no_data = 0x7f040007;
		public static final int select = 0x7f040003;
	}
}
