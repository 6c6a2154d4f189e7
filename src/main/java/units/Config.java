/*
 * Holds app-wide settings as static fields: debug switches, ad unit IDs, ad timing values and the
 * palette color strings. Two lookups turn a category name into a small index and a color name into
 * one of the color strings, each falling back to a default when nothing matches.
 */
package units;

public class Config {
	// set global debug to TRUE or FALSE
	public static final Boolean DEBUG = false;
	
	// debug drawing will enable debug drawing
	public static final Boolean DEBUG_DRAWING = false;

	// Ad Mob ad unit IDs
	public static final String[] AD_MOB_PUBLISHER_IDS = new String[] { "ca-app-pub-0000000000000000/0000000000" };
	// Ad Mob ad unit IDs for easter
	public static final String[] AD_MOB_PUBLISHER_IDS_EASTER = new String[] { "ca-app-pub-0000000000000000/0000000000" };
	// Ad Mob ad unit IDs for christmas
	public static final String[] AD_MOB_PUBLISHER_IDS_CHRISTMAS = new String[] { "ca-app-pub-0000000000000000/0000000000", "ca-app-pub-0000000000000000/0000000000" };
	public static final Boolean AD_MOB_TEST_MODE_ENABLED = false;

	// ads are shown by default when VERSION is 2
	public static int VERSION = 2;
	/**
	 * Computed once when the class loads, from VERSION as declared above; assigning VERSION at
	 * runtime later leaves this value unchanged.
	 */
	public static final boolean SHOW_ADS_DEFAULT = VERSION == 2 ? true : false;

	// Ads
	public static final Integer ADS_MENU_CLICK_COUNT = 3;
	public static final Integer ADS_MENU_APP_START_DELAY = 60000;
	public static final Integer ADS_MENU_DELAY = 20000;
	/**
	 * The int literal is cast to long before boxing, since a plain int cannot be boxed to Long. By
	 * its name the value is in milliseconds, so 120000 is two minutes.
	 */
	public static final Long INTERSTITIAL_INTERVAL_IN_MILIS = (long) 120000;  
	public static final Integer INTERSTITIAL_UNLOCKING_LAUNCH_COUNT = 1;
	public static final Integer INTERSTITIAL_UNLOCKING_TIME_FROM_FIRST_LAUNCH = -1;

	// rubber color
	public static String COLOR_RUBBER = "#ffffff";
	// color palette
	public static String COLOR_f30600 = "#f30600";
	/**
	 * These color fields are public and not final, so any code may reassign them, and getColor
	 * returns whatever they hold when it is called.
	 */
	public static String COLOR_f34d00 = "#f34d00";
	public static String COLOR_e73747 = "#e73747";
	public static String COLOR_f3009e = "#f3009e";
	public static String COLOR_ea5297 = "#ea5297";
	public static String COLOR_f39200 = "#f39200";
	public static String COLOR_006a0a = "#006a0a";
	public static String COLOR_00a14d = "#00a14d";
	public static String COLOR_00ffff = "#00ffff";
	public static String COLOR_9445c2 = "#9445c2";
	public static String COLOR_f9ec23 = "#f9ec23";
	public static String COLOR_2e3192 = "#2e3192";
	public static String COLOR_1975c5 = "#1975c5";
	public static String COLOR_3ce69a = "#3ce69a";
	public static String COLOR_9cb7ff = "#9cb7ff";
	public static String COLOR_0acd1c = "#0acd1c";
	public static String COLOR_000000 = "#000000";
	public static String COLOR_efcaa6 = "#efcaa6";
	public static String COLOR_ffffff = "#ffffff";
	public static String COLOR_603813 = "#603813";
	public static String COLOR_aa7536 = "#aa7536";
	/**
	 * Not a hex color but the keyword the palette sends for the rainbow choice.
	 */
	public static String COLOR_rainbow = "rainbow";

	// get category target color by category name
	public static int getCategoryColor(String category) {
		// Unknown names return 0, the same as 'magic' and 'space'. A null name throws
		// NullPointerException, since equals is called on it. Several names share an index:
		// 'for_kids' and 'christmas' both give 3, and 'animals' and 'easter' both give 1.
		int index = 0;
		if (category.equals("magic"))
			index = 0;
		else if (category.equals("animals"))
			index = 1;
		else if (category.equals("numbers_and_letters"))
			index = 6;
		else if (category.equals("for_kids"))
			index = 3;
		else if (category.equals("for_boys"))
			index = 4;
		else if (category.equals("for_girls"))
			index = 5;
		else if (category.equals("christmas"))
			index = 3;
		else if (category.equals("shapes"))
			index = 7;
		else if (category.equals("space"))
			index = 0;
		else if (category.equals("easter"))
			index = 1;
		else if (category.equals("halloween"))
			index = 4;

		return index;
	}

	// get color value by color name
	public static String getColor(String color) {
		// Any string not listed returns this default, so '#abcdef' gives '#f30600'; a null
		// argument throws NullPointerException. A match returns the stored field value, so
		// '#ffffff' gives whatever COLOR_ffffff holds.
		String selectedColor = COLOR_f30600; // default

		// This first branch matches the name without a '#'; '#f30600' matches no branch and gets
		// the default, which is the same string, so both forms give '#f30600'.
		if (color.equals("f30600"))
			selectedColor = COLOR_f30600;
		else if (color.equals("#f34d00"))
			selectedColor = COLOR_f34d00;
		else if (color.equals("#e73747"))
			selectedColor = COLOR_e73747;
		else if (color.equals("#efcaa6"))
			selectedColor = COLOR_efcaa6;
		else if (color.equals("#ffffff"))
			selectedColor = COLOR_ffffff;

		else if (color.equals("#603813"))
			selectedColor = COLOR_603813;
		else if (color.equals("#aa7536"))
			selectedColor = COLOR_aa7536;

		else if (color.equals("#9cb7ff"))
			selectedColor = COLOR_9cb7ff;
		else if (color.equals("#000000"))
			selectedColor = COLOR_000000;
		else if (color.equals("#0acd1c"))
			selectedColor = COLOR_0acd1c;

		else if (color.equals("#9445c2"))
			selectedColor = COLOR_9445c2;
		else if (color.equals("#00ffff"))
			selectedColor = COLOR_00ffff;
		else if (color.equals("#1975c5"))
			selectedColor = COLOR_1975c5;

		else if (color.equals("#3ce69a"))
			selectedColor = COLOR_3ce69a;
		else if (color.equals("#f3009e"))
			selectedColor = COLOR_f3009e;
		else if (color.equals("#f9ec23"))
			selectedColor = COLOR_f9ec23;

		else if (color.equals("#2e3192"))
			selectedColor = COLOR_2e3192;
		else if (color.equals("#ea5297"))
			selectedColor = COLOR_ea5297;
		else if (color.equals("#f39200"))
			selectedColor = COLOR_f39200;
		else if (color.equals("#006a0a"))
			selectedColor = COLOR_006a0a;
		else if (color.equals("#00a14d"))
			selectedColor = COLOR_00a14d;
		else if (color.equals("rainbow"))
			selectedColor = COLOR_rainbow;

		return selectedColor;
	}
}
