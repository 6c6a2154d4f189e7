/*
 * Builds the app's settings screen from one of two preference XML resources, chosen by
 * Config.VERSION, and attaches listeners only to the preferences that the chosen resource
 * contains. Each settings change and each about-dialog action is reported as an analytics event
 * through the Tracker that onCreate fetches. A language change is saved under "locale" in the
 * private "settings" preferences and the screen is relaunched; a music toggle either relaunches
 * the screen or stops the music. A market connection is opened in onCreate, serves the restore
 * entry and is closed in onDestroy. restoreInfo turns a restore response code and
 * App.noOfPurchases into a message dialog.
 */
package com.garvarel.pen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fingerpen.easter.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import payments.PaymentsInterface;

import units.App;
import units.BackgroundMusic;
import units.Config;
import units.DatabaseHelper;
import units.MarketFactory;
import units.OrientationManager;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Connected in onCreate and disconnected in onDestroy, so it is usable for the whole life of
	 * the activity.
	 */
	private PaymentsInterface marketUI;
	private DatabaseHelper db;
	private String appName = "Coloring Book";
	/**
	 * Field initializers run after the superclass constructor, so this holds the activity itself;
	 * restoreInfo builds its dialog and strings from it.
	 */
	private Context mContext = this;
	/**
	 * Assigned at the start of onCreate, and every listener and createDialog send through it, so
	 * none of them may run before onCreate.
	 */
	private Tracker track;


	/**
	 * Maps the new value to "on" or "off" for the log line and the event label, then returns true
	 * so the preference stores the new value.
	 */
	public OnPreferenceChangeListener lockPurchaseChangeListener = new OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The cast expects the preference to report a Boolean; any other value type throws
			// ClassCastException.
			boolean value = (Boolean) newValue;
			String child_purchase_lock;
			if(value) 
				child_purchase_lock = "on";
			else 
				child_purchase_lock = "off";
				
			Log.d("SettingsActivity", "purchase lock" + child_purchase_lock);		
			
			track.send(new HitBuilders.EventBuilder()
		      .setCategory("Settings")
		      .setAction("settings change")
		      .setLabel("lockpurchase: " + child_purchase_lock)
		      .setValue(0)
		      .build());
			
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object must be a ColoringBook or this cast fails; the tracker is fetched
		// before any listener below can fire.
		track = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerName.APP_TRACKER);
		track.enableAdvertisingIdCollection(true);
		track.setScreenName("com.garvarel.pen.SettingsActivity");
		track.send(new HitBuilders.AppViewBuilder().build());
		
		App.prepare(this);
		db = new DatabaseHelper(this);
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		marketUI = MarketFactory.createMarket(this);
		marketUI.connect(true);
		
		App.setLocale(this);

		// A VERSION of 1 loads fullpref and any other value loads pref; entries may be absent from
		// one of them, which is why most lookups below are null-checked.
		if (Config.VERSION == 1) {
			addPreferencesFromResource(R.xml.fullpref);
		} else {
			addPreferencesFromResource(R.xml.pref);
		}

		Preference about = findPreference("about");
		
		Preference restore = findPreference("restore");


		ListPreference language = (ListPreference) findPreference("language");
		Preference translate = findPreference("translate");
		translate.setSummary(getResources().getString(R.string.cTRANSLATE_INFO, getResources().getString(R.string.app_name)));
		
		CheckBoxPreference save_dialog = (CheckBoxPreference) findPreference("savedialog");
		if (save_dialog != null) {
			save_dialog.setOnPreferenceChangeListener(this.saveDialogChangeListener);
		}
		Preference lockpurchase = findPreference("lockpurchase");
		if (lockpurchase != null) {
			lockpurchase.setOnPreferenceChangeListener(this.lockPurchaseChangeListener);
			
		}
		
		translate = findPreference("translate");

		// The translation offer is kept only when the device language is English; otherwise the
		// entry is removed from the "other" category.
		if(Locale.getDefault().getLanguage().equals("en")) {
			translate.setOnPreferenceClickListener(translateListener);
		} else {
			PreferenceCategory pc = (PreferenceCategory) findPreference("other");
			pc.removePreference(translate);
		}
		
		Preference backgroundMusic = findPreference("backgroundMusic");
		if (backgroundMusic != null) {
			backgroundMusic.setOnPreferenceChangeListener(this.musicChangeListener);
		}

		// -1 means no matching entry; it is clamped to 0 below, so the summary falls back to the
		// first option.
		int languageId = -1;
		if (language != null) {
			// On the first visit the device language is preselected when it is offered, and the
			// flag is cleared so that later visits read the stored value instead.
			boolean isFirstTime = settings.getBoolean("firstTimeInSettings", true);
			if (isFirstTime) {
				languageId = language.findIndexOfValue(Locale.getDefault().getLanguage());
				editor.putBoolean("firstTimeInSettings", false);
				editor.commit();
				// the device language may not be one of the offered options
				if (languageId >= 0) {
					language.setValueIndex(languageId);
				}
			} else {
				// On later visits this is the position of the stored value among the entry values,
				// or -1 if that value is not among them.
				languageId = language.findIndexOfValue(language.getValue());
			}
		}
		if (languageId < 0) {
			languageId = 0;
		}
		// The label is taken from languageOptions at the same index as the entry values, so both
		// arrays must list languages in the same order; a stored value at index 2 shows the third
		// label.
		language.setSummary(getResources().getStringArray(R.array.languageOptions)[languageId]);
		language.setOnPreferenceChangeListener(languageChangeListener);

		if (about != null) {
			about.setOnPreferenceClickListener(aboutClickListener);
		}
		if(restore != null) {
			restore.setOnPreferenceClickListener(restoreClickListener);
		}
	}

	/**
	 * Opens a chooser to send an email to the support address from resources, with a subject built
	 * from the app name and a fixed opening line, then returns false.
	 */
	public OnPreferenceClickListener translateListener = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {

			// Report translation
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "support@mail.example", null));
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.support_mail) });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.translatesubject, getResources().getString(R.string.app_name)));
			sendIntent.putExtra("body", "I speak english and I can translate to:");
			SettingsActivity.this.startActivity(Intent.createChooser(sendIntent, ""));

			return false;
		}
	};

	/**
	 * Reports the toggle, then branches on App.backgroundMusic() as it reads at this moment, not
	 * on newValue.
	 */
	public OnPreferenceChangeListener musicChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean value = (Boolean) newValue;
			String newV;
			if(value) 
				newV = "on";
			else 
				newV = "off";
			
			track.send(new HitBuilders.EventBuilder()
		      .setCategory("Settings")
		      .setAction("settings change")
		      .setLabel("sound: " + newV)
		      .setValue(0)
		      .build());
		    
			
			if (!App.backgroundMusic()) {
				Log.d("BG MUSIC","START");
				// Finishing and restarting with the same intent recreates the screen, and the new
				// instance's onResume calls BackgroundMusic.onResume.
				SettingsActivity.this.finish();
				SettingsActivity.this.startActivity(SettingsActivity.this.getIntent());
			} else {
				Log.d("BG MUSIC","STOP");
				BackgroundMusic.stop(true); 
			}
			return true;
		}


	};

	/**
	 * Reports the change, then writes the inverse of what App.saveDialog() currently returns
	 * rather than newValue: true becomes false and false becomes true.
	 */
	public OnPreferenceChangeListener saveDialogChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean dialog_enabled = (Boolean) newValue;
			String trackInfo;
			if(dialog_enabled) {
				trackInfo = "Enabled";
			} else {
				trackInfo = "Disabled";
			}
			track.send(new HitBuilders.EventBuilder()
		      .setCategory("Settings")
		      .setAction("settings change")
		      .setLabel("save dialog: " + trackInfo)
		      .setValue(0)
		      .build());

			if (App.saveDialog()) {
				App.commit("saveDialog", false);
			} else {
				App.commit("saveDialog", true);
			}
			return true;
		}
	};


	public OnPreferenceClickListener aboutClickListener = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
			createDialog();
			return true;
		}
	};
	/**
	 * Starts a restore through the market connection opened in onCreate.
	 */
	public OnPreferenceClickListener restoreClickListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			Log.d("SettingsActivity", "restore");
			marketUI.restoreTransactions(null);
			return true;
		}
	};

	/**
	 * Sets the process-wide default locale from the chosen value, saves it synchronously under
	 * "locale", then relaunches the screen; for example, "de" becomes Locale("de") and is stored
	 * as "locale"="de".
	 */
	public OnPreferenceChangeListener languageChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.d("SETTINGS",newValue + "");
			
			track.send(new HitBuilders.EventBuilder()
		      .setCategory("Settings")
		      .setAction("settings change")
		      .setLabel("language: " + (String) newValue)
		      .setValue(0)
		      .build());
			
			Locale locale = new Locale((String) newValue);
			Locale.setDefault(locale);
			
			Configuration config = new Configuration();
			config.locale = locale;
			
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("locale", (String) newValue);
			editor.commit();
			
			// The relaunch runs onCreate again, so App.setLocale and the preference XML are
			// applied afresh with the new language.
			SettingsActivity.this.finish();
			SettingsActivity.this.startActivity(getIntent());
			
			return true;
		}
	};

	/**
	 * Reports the view, then inflates the about layout in the popup theme, turns textView5's text
	 * into links and puts the version name into textView3. The positive button shares a store
	 * link, and the negative button opens the store app or falls back to the store web page.
	 */
	public void createDialog() {
		track.send(new HitBuilders.EventBuilder()
	      .setCategory("About Application")
	      .setAction("Show About")
	      .setLabel("View About")
	      .setValue(0)
	      .build());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, R.style.popup_theme));
		LayoutInflater inflater = getLayoutInflater();
		View lay = inflater.inflate(R.layout.about, null);
		
		TextView www = (TextView) lay.findViewById(R.id.textView5);
		Linkify.addLinks(www, Linkify.ALL);
		www.setLinkTextColor(Color.BLUE);
		
		
		PackageInfo pInfo = null;
		try {
			// The checked exception has to be caught; if the lookup fails, pInfo stays null and
			// the version text keeps its layout value.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			TextView version = (TextView) lay.findViewById(R.id.textView3);
			version.setText("Version " + pInfo.versionName);
			version.setTextSize(15);	
		}
		
		
		
		builder.setView(lay)
			.setPositiveButton(R.string.tellFriend,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					track.send(new HitBuilders.EventBuilder()
				      .setCategory("About Application")
				      .setAction("Show About")
				      .setLabel("Tell a friend")
				      .setValue(0)
				      .build());
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_a_friend) + " http://play.google.com/store/apps/details?id=" + getPackageName());
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
					sendIntent.setType("text/plain");
					SettingsActivity.this.startActivity(sendIntent);
				}
			})
			.setNegativeButton(R.string.writeComment, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					track.send(new HitBuilders.EventBuilder()
				      .setCategory("About Application")
				      .setAction("Show About")
				      .setLabel("Write a comment")
				      .setValue(0)
				      .build());
					
					try {
						
						track.send(new HitBuilders.EventBuilder()
					      .setCategory("Google Play")
					      .setAction("Review")
					      .setLabel(null)
					      .setValue(0)
					      .build());
					    
						// The market: scheme needs an installed store app; when none handles it,
						// ActivityNotFoundException leads to the web URL.
						SettingsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					} catch (ActivityNotFoundException ex) {
						SettingsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
				}
			});
		builder.setTitle(getResources().getString(R.string.cABOUT));
		AlertDialog alert = builder.create();
		alert.show();
		
		alert.getWindow().getAttributes();

		// The buttons only exist after show().
		Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button btn2 = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
		Button btn3 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Only portrait screens whose smaller side is under 400 dp get 12 sp button text; for
		// example, 360 x 640 dp gives a minimum of 360, so the text shrinks.
		if(OrientationManager.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)  {
			if (Math.min(App.dispWidthDp, App.dispHeightDp) < 400) {
				btn1.setTextSize(12);
				btn2.setTextSize(12);
				btn3.setTextSize(12);
			}
		}
		
	}

	/**
	 * Back always opens ColoringBookActivity and finishes this screen, whatever activity launched
	 * the settings.
	 */
	public void onBackPressed() {
		this.startActivity(new Intent(this, ColoringBookActivity.class));
		this.finish();
	}

	/**
	 * Closes the market connection that onCreate opened.
	 */
	public void onDestroy() {
		super.onDestroy();
		marketUI.disconnect();
	}
	
	/**
	 * Notifies BackgroundMusic on resume and on pause so that the music follows this screen's
	 * visibility.
	 */
	@Override
	public void onResume() {
		super.onResume();
		BackgroundMusic.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BackgroundMusic.onPause(this);
	}
	
	public void onStop(){
		super.onStop();

	}
	
	@Override
	public void onStart(){
		super.onStart();
		
	}
	public void buyResult() {
	}

	/**
	 * A res of 0 picks the message from App.noOfPurchases: 1 gives the singular text, more than 1
	 * the plural text with the count, and 0 the no-transactions text; any other res gives the
	 * failure text.
	 */
	public void restoreInfo(int res) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		Log.d("APP", "resp " +res);
		
		if(res == 0) {
			if(App.noOfPurchases == 1)
			{
				builder.setMessage(mContext.getString(R.string.cRESTORE_SUCCEEDED_SINGULAR, App.noOfPurchases));	
			} else if(App.noOfPurchases > 1){
				builder.setMessage(mContext.getString(R.string.cRESTORE_SUCCEEDED, App.noOfPurchases));
			} else if(App.noOfPurchases == 0){
				builder.setMessage(mContext.getString(R.string.cRESTORE_NO_TRANSACTIONS, res));
				Log.d("SettingsActivity", "nic jeszcze nie kupiles");
			}
		} else {
			builder.setMessage(mContext.getString(R.string.cRESTORE_FAILED));
		}
		builder.setNeutralButton(mContext.getString(R.string.cOK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}); //end setNeutralButton
		
		builder.create();
		
		// A count of -1 suppresses the dialog entirely, even when res reports a failure.
		if(App.noOfPurchases != -1)
			builder.show();
	}
}
