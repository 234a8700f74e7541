package com.s4d.utils;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f020091;
		//Border drawn around each image item of the assets image grid
		public static final int listitem_border = 0x7f0200aa;
	
	}
	public static final class string {
		public static final int app_name=0x7f050020;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f04000a;
		public static final int AppTheme=0x7f04000b;
	}
}
