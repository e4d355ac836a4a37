package cat.xoriguer.musica;

public final class R {

	private R() {
	}

	public static final class color {

		private color() {
		}

		public static int ic_launcher_background = 2131034168;

		public static int xoriguer_inici_fons = 2131034205;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int ic_anterior = 2131165274;

		public static int ic_launcher_background = 2131165281;

		public static int ic_launcher_foreground = 2131165282;

		public static int ic_pausa = 2131165283;

		public static int ic_play = 2131165284;

		public static int ic_seguent = 2131165285;

		public static int ic_stat_musica = 2131165286;

		public static int ic_tanca = 2131165287;

		public static int splash = 2131165302;

		public static int splash_icona = 2131165303;
	}

	public static final class layout {

		private layout() {
		}

		public static int activity_main = 2131427356;
	}

	public static final class mipmap {

		private mipmap() {
		}

		public static int ic_launcher = 2131492864;

		public static int ic_launcher_background = 2131492865;

		public static int ic_launcher_foreground = 2131492866;

		public static int ic_launcher_round = 2131492867;
	}

	public static final class string {

		private string() {
		}

		public static int app_name = 2131558428;

		/**  URL scheme to be used in the intent filters 
         */
		public static int custom_url_scheme = 2131558436;

		public static int package_name = 2131558438;

		public static int title_activity_main = 2131558441;
	}

	public static final class style {

		private style() {
		}

		/**  Application theme. 
         */
		public static int AppTheme = 2131623941;

		public static int AppTheme_NoActionBar = 2131623942;

		public static int AppTheme_NoActionBarLaunch = 2131623943;
	}

	public static final class xml {

		private xml() {
		}

		public static int config = 2131755008;

		public static int file_paths = 2131755009;
	}
}
