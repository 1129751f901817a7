package com.valmeza.view;

public final class R {
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0b0025;
		public static final int activity_vertical_margin = 0x7f0b005d;
	}
	public static final class drawable {
		public static final int ic_expandable_view_chevron = 0x7f020131;
		public static final int ic_expandable_view_plus = 0x7f020132;		
	}
	public static final class id {
		public static final int expandable_view_image = 0x7f1000e5;
		public static final int expandable_view_right_icon = 0x7f1000e7;
		public static final int expandable_view_separator = 0x7f1000e8;
		public static final int expandable_view_title = 0x7f1000e6;
		public static final int expandable_view_clickable_content = 0x7f1000e4;
		public static final int expandable_view_content_layout = 0x7f1000e9;
		
	}
	public static final class layout {
		public static final int expandable_view = 0x7f03003c;
		
	}
	public static final class string {
		public static final int app_name = 0x7f070048;
		
	}
	public static final class style {
		public static final int ExpandableView_TextView = 0x7f0c00ff;
	}
}
