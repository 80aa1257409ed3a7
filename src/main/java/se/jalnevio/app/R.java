package se.jalnevio.app;

public final class R {
	private R() {}

	public static final class anim {
		public static int bottom_slide_in=0x7f01000c;
		public static int bottom_slide_out=0x7f01000d;
		public static int stay_animation=0x7f01001b;

		private anim() {}
	}
	public static final class color {
		public static int black=0x7f050021;
		public static int card_bg_color=0x7f05002c;
		public static int colorPrimaryDark=0x7f05002d;
		public static int content_bg_color=0x7f050039;
		public static int dark_grey=0x7f05003a;
		public static int ic_jalnevio_logo_background=0x7f050045;
		public static int jalnevio_topbar_color=0x7f050052;
		public static int jalnevio_topbar_color_dark=0x7f050053;
		public static int navigation_bar_bg_color=0x7f050054;
		public static int white=0x7f05006e;

		private color() {}
	}
	public static final class dimen {
		public static int shadow_width=0x7f06007d;
		public static int sliding_menu_offset=0x7f06007e;

		private dimen() {}
	}
	public static final class drawable {
		public static int dropshadow=0x7f07006a;
		public static int ic_close_win=0x7f070074;
		public static int ic_floating_card=0x7f070075;
		public static int ic_logotype_jalnevio=0x7f070076;
		public static int ic_no_connection=0x7f070077;
		public static int ic_show_card=0x7f070078;
		public static int ic_stat_notify=0x7f070079;

		private drawable() {}
	}
	public static final class id {
		public static int cardButton=0x7f080047;
		public static int cardButtonGfx=0x7f080048;
		public static int cardLayout=0x7f080049;
		public static int connErrorButtonGfx=0x7f080053;
		public static int dummy3=0x7f08005d;
		public static int errorText=0x7f080060;
		public static int exitButton=0x7f080061;
		public static int exitButtonGfx=0x7f080062;
		public static int floatingCardButton=0x7f080068;
		public static int navigationButton=0x7f080085;
		public static int navigationButtonGfx=0x7f080086;
		public static int navigationTopBar=0x7f080087;
		public static int profileSwitcher=0x7f080095;
		public static int retryButton=0x7f08009a;
		public static int webParent=0x7f0800e9;
		public static int webTitle=0x7f0800ea;
		public static int webViewContent=0x7f0800eb;

		private id() {}
	}
	public static final class layout {
		public static int activity_card=0x7f0b001c;
		public static int activity_main=0x7f0b001d;

		private layout() {}
	}
	public static final class mipmap {
		public static int ic_jalnevio_logo=0x7f0c0000;
		public static int ic_jalnevio_logo_foreground=0x7f0c0001;
		public static int ic_jalnevio_logo_round=0x7f0c0002;

		private mipmap() {}
	}
	public static final class raw {
		public static int awsconfiguration=0x7f0d0000;

		private raw() {}
	}
	public static final class string {
		public static int app_name=0x7f0e001c;
		public static int channel_all_description=0x7f0e0024;
		public static int channel_all_name=0x7f0e0025;
		public static int close=0x7f0e0026;
		public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0e0027;
		public static int connection_error=0x7f0e003a;
		public static int default_web_client_id=0x7f0e003c;
		public static int firebase_database_url=0x7f0e003f;
		public static int gcm_defaultSenderId=0x7f0e0040;
		public static int google_api_key=0x7f0e0041;
		public static int google_app_id=0x7f0e0042;
		public static int google_crash_reporting_api_key=0x7f0e0043;
		public static int location_permission=0x7f0e0044;
		public static int login=0x7f0e0045;
		public static int login_cancelled=0x7f0e0046;
		public static int login_failed=0x7f0e0047;
		public static int login_in_progress=0x7f0e0048;
		public static int menu=0x7f0e0049;
		public static int project_id=0x7f0e004d;
		public static int retry=0x7f0e004e;
		public static int showcard=0x7f0e0050;

		private string() {}
	}
	public static final class style {
		public static int bar_imagebutton=0x7f0f0181;
		public static int bar_text=0x7f0f0182;
		public static int jalnevio_black_theme_noanim=0x7f0f0183;
		public static int jalnevio_theme=0x7f0f0184;

		private style() {}
	}
}
