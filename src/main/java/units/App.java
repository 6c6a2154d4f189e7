/*
 * Holds app-wide static state (display size, version code, the category list and a parallel list
 * of project lists) together with settings, purchase and ad-timing helpers. prepare must run
 * first, with an Activity as context: it creates secure and preferences, which lockpurchase,
 * saveDialog, commit, incrementLaunchCount and the ad checks read without a null check.
 * readCategories loads categories from DatabaseHelper once and appends each category's sorted
 * projects, so projectList.get(i) holds the projects of categoryList.get(i). Purchase checks
 * compare a category's stored purchase string with the "settings" hash, then "1", then the SKU.
 */
package units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.garvarel.pen.ColoringBookActivity;
import com.fingerpen.easter.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

// Klasa zawierająca parametry i identyfikatory aplikacji, dane o kategoriach i projektach, inicjalizująca m.in. bazę aplikacji
@SuppressLint("CommitPrefEdits")
public class App  {

	/**
	 * Starts at 1 and keeps that value until setNoOfPurchases recounts it.
	 */
	public static int noOfPurchases = 1;
	public static int dispWidth = 0;
	public static int dispHeight = 0;
	/**
	 * A null value also means prepare has not run yet; prepare uses it as its run-once guard.
	 */
	static SharedPreferences preferences = null;
	private static SecurePreferences secure;

	public static int dispWidthDp = 0;
	public static int dispHeightDp = 0;
	public static int version = 0;
	public static ArrayList<Category> categoryList = new ArrayList<Category>();
	public static ArrayList<ArrayList<Project>> projectList = new ArrayList<ArrayList<Project>>();
	public static HashMap<String, String> prices = new HashMap<String, String>();

	// Definiuje kilka własnych, bezpieczniejszych SharedPreferences
	@SuppressLint("NewApi")
	public static void prepare(Context c) {

		// Only the first call does any work, so later calls with other contexts keep the first
		// screen size and version.
		if (preferences == null) {


            secure = new SecurePreferences(c, c.getString(R.string.secPreference),
                    "SECURE_PREFERENCES_KEY", true);

            // Sets the unlock flag to true in the secure store each time this first-call branch
            // runs, which happens once per process.
            secure.put(R.string.app_key_christmas_categories_unlocked,true);


            // firstInstallTime exists only from API 9 (GINGERBREAD); on older devices the field
            // stays 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            	
            	long installed = 0;
            	PackageManager pm = c.getPackageManager();
            	  try {
            		PackageInfo p = pm.getPackageInfo(c.getPackageName(), 0);
            		  
            	    installed = p.firstInstallTime;
            		  
            	  } catch (PackageManager.NameNotFoundException e) {
            	    e.printStackTrace();
            	  }
            	  
            	// Milliseconds since the epoch, or 0 when the package lookup failed.
            	App.firstInstallTime = installed;

            }

			preferences = PreferenceManager.getDefaultSharedPreferences(c);

			// Parametry okna
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) c).getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			// The size comes from the window of the Activity cast above, so passing a Context that
			// is not an Activity throws ClassCastException there.
			dispWidth = displaymetrics.widthPixels;
			dispHeight = displaymetrics.heightPixels;


			// Converts pixels to dp by dividing by density and rounding, for example 1080 px at
			// density 3.0 gives 360 dp.
			dispWidthDp = Math.round(dispWidth
					/ c.getResources().getDisplayMetrics().density);
			dispHeightDp = Math.round(dispHeight
					/ c.getResources().getDisplayMetrics().density);
			

			try {

				PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
				
				// Stays 0 if the package lookup fails.
				version = pInfo.versionCode;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			Log.d("class App", "dispWidthDp "+dispWidthDp);
		}
	}

	// Flag informująca o uruchomieniu muzyki w tle
	public static boolean backgroundMusic() {

		// Defaults to true when the key is unset, and gives false while prepare has not run.
		return (preferences != null && preferences.getBoolean("backgroundMusic", true));
	}

	// Zwraca strumień w formie łańcucha znaków
	public static String convertStreamToString(InputStream is) throws Exception {
		// readLine drops the line breaks and the loop appends lines without them, so a multi-line
		// stream comes back as one line; bytes are decoded with the default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	
	// Sprawdzenie zakupu kategorii o podanym SKU
	public static Boolean checkPurchased(Context c, String sku) {
		// With Config.VERSION equal to 1, every SKU counts as bought.
		if (Config.VERSION == 1) return true;
		if (sku.equals("finger.pen.free_sample"))
			return true;
		DatabaseHelper db = new DatabaseHelper(c);
		Category cat = db.getCategoryBySku(sku);
		// A SKU with no category row gives false.
		if (cat!=null)
		 {
			SharedPreferences settings = c.getSharedPreferences("settings", 0);
			if (cat.getPurchased()==null)
					return false;
			// The expected value is the hash, then "1", then the SKU: hash "abc" and SKU "x.y"
			// give "abc1x.y".
			if (cat.getPurchased().equals(settings.getString("hash", "")+"1"+sku))
					return true;
			else  {
				try {
				// A null purchasedByUpgrade throws NullPointerException here, and the catch turns
				// that into false.
				if (cat.getPurchasedByUpgrade().equals(settings.getString("hash", "")+"1"+sku))
					return true;
				}catch(Exception e){return false;}	
			}
		}
		return false;
	}

	
		// Sprawdzenie zakupu kategorii o podanym SKU - wersja bez sprawdzania zakupu przez upgrade
		public static Boolean checkPurchasedEx(Context c, String sku) {
			// Same as checkPurchased but ignores purchasedByUpgrade, so setNoOfPurchases counts
			// only direct purchases.
			if (Config.VERSION == 1) return true;
			if (sku.equals("finger.pen.free_sample"))
				return true;
			DatabaseHelper db = new DatabaseHelper(c);
			Category cat = db.getCategoryBySku(sku);
			if (cat!=null)
			 {
				SharedPreferences settings = c.getSharedPreferences("settings", 0);
				if (cat.getPurchased()!=null && cat.getPurchased().equals(settings.getString("hash", "")+"1"+sku))
						return true;
				
			}
			return false;
		}
		
	
	/**
	 * Builds the same string that checkPurchased compares against, but the free sample gets the
	 * literal "true".
	 */
	public static String getHashForSku(Context c,String sku) {
		SharedPreferences settings = c.getSharedPreferences("settings", 0);
		if (sku.equals("finger.pen.free_sample"))
			return "true";
		String hash =settings.getString("hash", "")+"1"+sku;		
		return hash;
	}
	
	/**
	 * Each category goes through checkPurchasedEx, which opens its own DatabaseHelper lookup; with
	 * Config.VERSION 1 every category is counted.
	 */
	public static void setNoOfPurchases(Context c) {
		DatabaseHelper db = new DatabaseHelper(c);
		ArrayList<Category> cats = db.getCategories();
		int sum = 0;
		for (int i =0;i<cats.size();i++) {
			if (checkPurchasedEx(c,cats.get(i).getSku()))  sum = sum +1;
		}
		noOfPurchases = sum;
		Log.d("class App", "no of purchases "+sum);
	}
	
	public static Boolean pictureSoundEnabled(Context c) {
		// Reads the default preferences directly, so it works before prepare has run; defaults to
		// true.
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("pictureSound", true);
	}
	
	// Definicja ustawień regionalnych
	public static void setLocale(Context c) {
		SharedPreferences settings = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The choice lives in the "settings" file, not in the default preferences that prepare
		// opens.
		String language = settings.getString("locale", null);
		// Jeżeli locale jest puste
		if (language==null) {
			// Pobierz język kraju
			String currentLanguage = Locale.getDefault().getLanguage();

			String[] languages = c.getResources().getStringArray(
					R.array.languageValues);
			boolean found = false;

			// The device language is stored only if R.array.languageValues lists it, otherwise
			// "en" is stored; once saved, later changes to the device language are not picked up.
			for (String language1 : languages) {

				if (language1.equals(currentLanguage)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("locale", currentLanguage);
					editor.commit();
					language = currentLanguage;
					found = true;
					break;
				}

			}
			// Jeżeli dany język nie został znaleziony, użyj domyślnego (angielskiego)
			if (!found) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("locale", "en");
				language = "en";
				editor.commit();

			}

		}

		// Ustaw odpowiednie locale
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		// Only the locale is set on a fresh Configuration, and updateConfiguration applies it to
		// this context's resources.
		Configuration config = new Configuration();
		config.locale = locale;
		c.getResources().updateConfiguration(config,
				c.getResources().getDisplayMetrics());
	}
	

	// Zwraca listę projektów do kolorowania wg przekazanej kategorii
	public static ArrayList<Project> getListOfProjectsByCategoryName(
			String name, boolean categoryUnlocked,boolean categoryPurchased) {
		int size = categoryList.size();
		ArrayList<Project> arr = new ArrayList<Project>();
		for (int i = 0; i < size; i++) {
			if (categoryList.get(i).getName().equals(name)) {
				// count is set by readCategories to the number of loaded projects, so only that
				// many entries are copied.
				int count = categoryList.get(i).count;
				Log.d("class App", "category List "+name+" "+count);;
				for (int j = 0; j < count; j++) {
					// Relies on index i pointing to the same category in categoryList and
					// projectList.
					arr.add(projectList.get(i).get(j));
				}
				return arr;
			}
		}
		// Returns null when no category has this name.
		return null;
	}


	// Zwraca projekt do kolorowania wg przekazanej kategorii i nazwy
	public static Project getProject(String categoryName, String projectName) {
		// The category name must exist; otherwise the list is null and the loop below throws
		// NullPointerException.
		ArrayList<Project> projects = getListOfProjectsByCategoryName(
				categoryName, false,false);

		for (Project project : projects) {

			if (project.getName().equals(projectName)) {
				return project;
			}
		}
		return null;
	}

	// Zwraca kategorię wg przekazanej nazwy
	public static Category getCategoryByName(String name) {
		int size = categoryList.size();

		for (Category category : categoryList) {
			if (category.getName().equals(name))
				return category;
		}
		return null;
	}

	// Zwraca indeks kategorii wg podanej nazwy
	public static int getCategoryIndex(String name) {
		int size = categoryList.size();
		for (int i = 0; i < size; i++) {
			// Linear search by exact, case-sensitive name.
			if (categoryList.get(i).getName().equals(name))
				return i;
		}
		// Returns 0 when nothing matches, which is also the index of the first category.
		return 0;
	}

    /**
     * Filled by prepare from PackageInfo.firstInstallTime on API 9 and later.
     */
    static long firstInstallTime = 0;

		


	// Flags informujące o blokadzie zakupu
	public static boolean lockpurchase() {
		// This getter and the ones below need prepare to have run, because preferences is null
		// before that.
		return preferences.getBoolean("lockpurchase", false);
	}

	// Flag informująca o wyświetleniu okna zapisu
	public static boolean saveDialog() {
		return preferences.getBoolean("saveDialog", false);
	}

	public static boolean changeFirstOrientation() {
		return preferences.getBoolean("changeFirstOrientation", false);
	}

	public static boolean changeSecondOrientation() {
		return preferences.getBoolean("changeSecondOrientation", false);
	}

	
	// Zapisywanie ustawienia do SharedPreferences
		public static void commit(String name, boolean value) {
			// commit writes synchronously, so the value is on disk when the method returns.
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean(name, value);
			preferencesEditor.commit();
		}


	// Zmiana wybranych fragmentów na linki
	public static void addLinks(TextView t, String linkThis, String toThis) {

		// linkThis is a regular expression; the transform filter gives an empty URL, so Linkify
		// uses toThis alone as the target of every match.
		Pattern pattern = Pattern.compile(linkThis);
		Linkify.addLinks(t, pattern, toThis, new Linkify.MatchFilter() {

			@Override
			public boolean acceptMatch(CharSequence s, int start, int end) {
				return true;
			}

		}, new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				return "";
			}
		});

	}
	
	public static void readCategories(Context context) {


		// Loading happens only while categoryList is empty, so later calls reuse the lists already
		// built.
		if (App.categoryList.size() == 0) {

			DatabaseHelper db = new DatabaseHelper(context);
			SharedPreferences settings = context.getSharedPreferences(
					"settings", 0);
			
			// On the first run a random hash is saved and the free sample is marked purchased in
			// the database, so purchase strings built later use this hash.
			if (settings.getString("hash", "").equals("")) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("hash",ColoringBookActivity.randomString());
				edit.commit();
				db.updatePurchase("finger.pen.free_sample");
			}
			
			db.getWritableDatabase();
			
			
			// Replaces the list with the database rows; projectList is filled below in the same
			// order.
			App.categoryList = db.getCategories();
			
			Log.d("class App", "category list size "+categoryList.size());
			int size = App.categoryList.size();
			ArrayList<Project> categoryProjects;
		
			for (int i = 0; i < size; i++) {
				
				Category c = App.categoryList.get(i);				
			
				boolean categoryLocked = false;
				if (checkPurchased(context, c.getSku()))
					categoryLocked = false;
				c.setBought(categoryLocked);
				
				try {

					categoryProjects = App.readProjects(
							App.categoryList.get(i).getName(), context);
					
					// Sortowani projektu wg atrybutu sort
					Collections.sort(categoryProjects, new Project());
					// Projects are sorted with a Project instance as the comparator before being
					// appended, so list positions follow that sort order.
					App.projectList.add(categoryProjects);
			
					// Stores the project count that getListOfProjectsByCategoryName uses as its
					// copy limit.
					App.categoryList.get(i).count = App.projectList.get(i).size();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		

		// Zamykanie bazy danych
		
		db.close();
			
		}

	}

	// Wczytywanie dostępnych projektów
	private static ArrayList<Project> readProjects(String category,
			Context context) throws XmlPullParserException, Exception {
		AssetManager assetManager = context.getAssets();
		if (category == null)
			return null;
		// Lists the asset folder projects/<category>; the names here are file names without the
		// path.
		String[] tmpfiles = assetManager.list("projects/" + category);

		ArrayList<String> files = new ArrayList<String>();

		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		// With the "upgrade" flag set, every .xml file is taken.
		if (settings.getBoolean("upgrade", false)) {

			for (String tmpfile : tmpfiles) {

				if (tmpfile.contains(".xml")) {
					files.add(tmpfile);
				}
			}

		} else {
			for (String tmpfile : tmpfiles) {
				

					// A name containing one of these fragments fails the first test but still
					// passes the else-if unless the category is "free_sample": "cow.xml" is
					// dropped in "free_sample" and kept in any other category.
					if (tmpfile.contains(".xml") && !tmpfile.contains("cow") && !tmpfile.contains("apple")
						&& !tmpfile.contains("fish") && !tmpfile.contains("z.xml") && !tmpfile.contains("listk")
						&& !tmpfile.contains("drzewo") && !tmpfile.contains("icecream") 
						&&  !tmpfile.contains("9d_3") 
						&& !tmpfile.contains("rhino") && !tmpfile.contains("9c_8")
						&& !tmpfile.contains("rakieta")			
					
					) {
					
					files.add(tmpfile);
				} else if (tmpfile.contains(".xml")
						&& !category.equals("free_sample")) {

					files.add(tmpfile);

				}
			}
		}

		ArrayList<Project> projects = new ArrayList<Project>();

		int size = files.size();
		for (int i = 0; i < size; i++) {
			InputStream is = assetManager.open("projects/" + category + "/"
					+ files.get(i));

			// The whole XML text goes to the Project constructor, and the category name is set
			// afterwards.
			Project p = new Project(convertStreamToString(is));
			p.toLog();
			p.setCategory(category);
			projects.add(p);

		}

		return projects;
	}

	// zwraca link do wyświetlenia wyników w Google Play
	public static String getMarketURI(Context c, String marketURL) {
		// c must be an Activity, or the cast throws ClassCastException.
		PackageManager packageManager = ((Activity) c).getApplication()
				.getPackageManager();
		Uri marketUri = Uri.parse("market://" + marketURL);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		String returnURL;
		if (marketIntent.resolveActivity(packageManager) != null) {
			returnURL = "market://" + marketURL;
		} else {
			returnURL = "https://play.google.com/store/apps/" + marketURL;
		}
		return returnURL;
	}

	//! \brief increments number of app launches and returns current number
	/*!
	 * \return long - number of app launches (initial value 1)
	 */
	public static long incrementLaunchCount() {

		SharedPreferences.Editor editor = preferences.edit();
		// The count starts at 0, so the first call stores and returns 1.
		long currentLaunchesNumber = preferences.getLong("times_app_launched", 0) + 1;
		editor.putLong("times_app_launched", currentLaunchesNumber);
		editor.commit();

		return currentLaunchesNumber;
	}

	public static void resetTimeFromLastAd() {

		// ifShowInterstitialAds measures its interval from this stored time.
		preferences.edit().putLong("last_ad_time", System.currentTimeMillis()).commit();
	}

	public static boolean ifShowInterstitialAds() {

		// Set once by initializeOverallTimer; -1 means it was never set.
		long timeOfFirstLaunch = secure.getLong("first_launch_time", -1);
		boolean ifShowAds = secure.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
		Log.d("class App","ifShowInterstitialAds() - ifShowAds: " + ifShowAds);
		// A Config limit of -1 turns its check off, and a missing first-launch time also passes.
		boolean ifTimeFromFirstStartOK = (Config.INTERSTITIAL_UNLOCKING_TIME_FROM_FIRST_LAUNCH == -1 ||
					timeOfFirstLaunch == -1 ||
					System.currentTimeMillis() - timeOfFirstLaunch > Config.INTERSTITIAL_UNLOCKING_TIME_FROM_FIRST_LAUNCH);

		Log.d("class App","ifShowInterstitialAds() - TimeFromStartOK: " + ifTimeFromFirstStartOK);
		boolean ifLaunchCountOK = (Config.INTERSTITIAL_UNLOCKING_LAUNCH_COUNT == -1 ||
						preferences.getLong("times_app_launched", 0) > Config.INTERSTITIAL_UNLOCKING_LAUNCH_COUNT);

		Log.d("class App","ifShowInterstitialAds() - ifLaunchCountOK: " + ifLaunchCountOK);
		// If last_ad_time was never stored, now minus -1 is larger than any interval, so the check
		// passes.
		boolean ifTimeFromLastOK = (Config.INTERSTITIAL_INTERVAL_IN_MILIS == -1 ||
						System.currentTimeMillis() - preferences.getLong("last_ad_time", -1) > Config.INTERSTITIAL_INTERVAL_IN_MILIS);

		Log.d("class App","ifShowInterstitialAds() - ifTimeFromLastOK: " + ifTimeFromLastOK);
		// An ad is shown only when the ads flag and all three timing checks hold.
		return (ifShowAds && ifTimeFromFirstStartOK && ifLaunchCountOK && ifTimeFromLastOK);
	}

	/**
	 *
	 * Inside this function, we initialize first_launch_time to the current time
	 * But we do this only if it does not already exist (if this is the first time the app is launched)
	 */
	public static boolean initializeOverallTimer() {

		boolean ifDone;
		long timeOfInstall = secure.getLong("first_launch_time", Long.valueOf(-1L));
		// Writes only when the value is missing, so the earliest launch time is kept; the method
		// returns true only on that first write.
		if (timeOfInstall == -1) {
			secure.put("first_launch_time", Long.valueOf(System.currentTimeMillis()));
			ifDone = true;
		} else {
			ifDone = false;
		}
		return ifDone;
	}
}
