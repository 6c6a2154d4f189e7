/*
 * Runs the app's main menu screen. onCreate reads the ad flag from SecurePreferences and sets up
 * analytics, the market client held in the static marketUI, the background bitmap, the optional ad
 * banner and the button listeners, and on first run it stores a random hash and records one SKU as
 * purchased. The buttons lead to the project list, the gallery (after a storage permission
 * request), settings, a social page, or a no-ads purchase through marketUI. Purchase results come
 * back through onActivityResult (request codes 9 and 1001) or the BuyActivity callbacks, and each
 * success path updates stored state and then relaunches this activity so onCreate rebuilds the
 * menu. Pressing back opens an exit dialog that offers rating, the full version or exit.
 */
package com.garvarel.pen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fingerpen.easter.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import payments.BuyActivity;
import payments.PaymentsInterface;
import payments.SamsungStore;

import units.App;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.ClickSound;
import units.Config;
import units.DatabaseHelper;
import units.MarketFactory;
import units.SecurePreferences;

/**
 * Silences the lint warning about editors; the code calls commit(), which writes the preferences
 * synchronously before going on.
 */
@SuppressLint("CommitPrefEdits")
public class ColoringBookActivity extends Activity implements BuyActivity  {
	private Context 					mContext;			
	/**
	 * The market client is static and is created in onCreate. onStart, onResume, onStop and
	 * onDestroy all connect or disconnect it.
	 */
	public static PaymentsInterface 			marketUI;
	private AdView 						mAdView;
	/**
	 * Blocks a second tap on the category button before the next screen opens. Every navigating
	 * click sets it, and onResume clears it.
	 */
	private boolean						menuClicked = false;

	/**
	 * The decoded background bitmap is kept in a field so that onDestroy can detach it from the
	 * layout and recycle it.
	 */
	private Bitmap 						bMainLayout;
	private RelativeLayout				mainLayout;
	private Dialog confirmationDialog, confirmationDialog2;
	private long mLastClickTime=0;
	private Tracker _tracker;
	
	protected 							SQLiteDatabase db;
	
	/**
	 * Static ad flag read from secure preferences. When true, the banner and the no-ads button are
	 * shown; every successful purchase path sets it to false.
	 */
	public static boolean showAds;
	private SecurePreferences secure;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences are opened under the secPreference name with a fixed key name. The flag
		// falls back to Config.SHOW_ADS_DEFAULT when nothing is stored.
		this.secure = new SecurePreferences(this, getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true);
		this.showAds = this.secure.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
	    super.onCreate(savedInstanceState);
	    _tracker = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerName.APP_TRACKER);
	    _tracker.enableAdvertisingIdCollection(true);
	    _tracker.enableExceptionReporting(true);
	    _tracker.setScreenName("com.garvarel.pen.ColoringBookActivity");
	    _tracker.send(new  HitBuilders.AppViewBuilder().build());
	    		
		App.prepare(this);
		App.readCategories(this);
		System.gc();
		mContext = this; 
		
		// MarketFactory picks the store implementation. connect(true) is also called from onStart
		// and onResume, so one launch connects more than once.
		marketUI = MarketFactory.createMarket(this);
		marketUI.connect(true);
	
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// The locale is set before the layout is inflated and before any of the getString calls
		// below.
		App.setLocale(this);
		setContentView(R.layout.main);
		
		App.setNoOfPurchases(mContext);

		// ustawianie tla
		mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
		// The background is decoded in ARGB_8888 and wrapped by hand, so the field holds the very
		// bitmap the view draws.
		bMainLayout = BitmapLoader.getBitmapFromDrawable(this, R.drawable.main_bg, Bitmap.Config.ARGB_8888);
		Drawable drawable = new BitmapDrawable(bMainLayout);
		mainLayout.setBackgroundDrawable(drawable);
		
		// The banner is looked up only when ads are on. Otherwise mAdView stays null, and the
		// pause, resume and destroy hooks skip it.
		if(this.showAds) {
			Log.d("ColoringBookActivity", "creating ad request");
			mAdView = (AdView) findViewById(R.id.ad_view);
			AdRequest.Builder mAdRequestBuilder = new AdRequest.Builder();
			Log.d("ColoringBookActivity", "loading ad request");
			if(mAdView != null) mAdView.loadAd(mAdRequestBuilder.build());
		}
 
		// An empty hash marks the first launch. A random hash is stored and a fixed SKU is
		// recorded as purchased, so this block runs once unless the settings are cleared.
		if (settings.getString("hash", "").equals("")) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("hash", randomString());
			edit.commit();

			//open game
			DatabaseHelper dbc = new DatabaseHelper(this);
			dbc.updatePurchase("color.it.water_animals");
		}
 
		// The database is opened once and closed at once, so it is not held open while the menu is
		// shown.
		db = new DatabaseHelper(this).getWritableDatabase();
		db.close();

		Log.d("TAG", "categoryList size = " + App.categoryList.size());
		// Stores the smallest screen side in dp under "swdp" for other screens to read.
		setDpWidth(); 

		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();
		Log.v("onCreate", "maxMemory:" + Long.toString(maxMemory) + " "
				+ rt.freeMemory());

		// buttons
		Button btnColoringSheets = (Button) findViewById(R.id.btnColoringSheets);
		Button btnGallery = (Button) findViewById(R.id.btnGallery);

 
		Button btnNoAds = (Button) findViewById(R.id.btnNoads);
		// After ads have been removed, the purchase button is hidden and never shown again.
		if (!this.showAds) 
			btnNoAds.setVisibility(View.GONE);
		
		ImageView btnSettings  = (ImageButton) findViewById(R.id.btnSettings);
		ImageButton btnLike = (ImageButton) findViewById(R.id.like);
		
		// If a font asset is missing or cannot be read, the exception is swallowed and the buttons
		// keep the default typeface.
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");

			btnColoringSheets.setTypeface(tf);
			btnGallery.setTypeface(tf);
			btnNoAds.setTypeface(tf);

		} catch (Exception e) {

		}
		
		btnColoringSheets.setText(getResources().getString(R.string.cRANDOM_COLORING_SHEET));
		btnColoringSheets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// While menuClicked is true, a tap only logs, so the project list cannot be
				// started twice before onResume resets the flag.
				if (ColoringBookActivity.this.menuClicked == true) 
					Log.d("ColoringBookActivity", "menucliked kategorie" + ColoringBookActivity.this.menuClicked);
				else {
					//Google analytics
					_tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Menu")
				    .setAction("button_press")
				    .setLabel("select_category_button_v3")
				    .setValue(0)
				    .build());
				    
					ClickSound.play(mContext, R.raw.button);
					ColoringBookActivity.this.menuClicked = true;
 
					// start project activity
					startProjectsListActivity(); 
				}
			}
		});

		btnGallery.setText(getResources().getString(R.string.cGALLERY));
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				_tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Menu")
			    .setAction("button_press")
			    .setLabel("gallery_button")
			    .setValue(0)
			    .build());
			    
				ClickSound.play(mContext, R.raw.button);
				ColoringBookActivity.this.menuClicked = true;
				// The gallery opens only through the permission check; without write access it is
				// not started from here.
				startGalleryActivitySafe();
			}
		}); 

		try {
			btnNoAds.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					ClickSound.play(mContext, R.raw.button);
					// While App.lockpurchase() is true, a toast is shown instead of sending a new
					// buy request.
					if (App.lockpurchase()) {
						Toast toast = Toast
								.makeText(mContext,
										getResources().getString(R.string.lockPurcharseAlert),
										Toast.LENGTH_SHORT);
						toast.show();
					} else {
 
						// The purchase finishes asynchronously through onActivityResult or the
						// BuyActivity callbacks, so showAds still holds its old value when it is
						// logged below.
						ColoringBookActivity.this.sendBuyRequest("itss.fingerpen.easter.noads");  
						
						Log.d("ColoringBookActivity", "reklamy full czy odblokowane" + ColoringBookActivity.this.showAds);
						Log.d("ColoringBookActivity", "reklamy male czy odblokowane" + ColoringBookActivity.this.showAds);
						
					}
				}
			});
		} catch (NullPointerException e) { 
			e.printStackTrace(); 
		}
		
		btnSettings.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.d("ColoringBookActivity", "Settings button clicked");
				
				
				_tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Menu")
			    .setAction("button_press")
			    .setLabel("settings_button")
			    .setValue(0)
			    .build());
			    
				ClickSound.play(mContext, R.raw.button);
				ColoringBookActivity.this.menuClicked = true;
				
				Log.d("ColoringBookActivity", "Launching settings activity");
				
				// Settings replaces this screen; finish() drops the menu from the back stack.
				Intent i = new Intent(ColoringBookActivity.this,  SettingsActivity.class);
			    startActivity(i);
			    finish();
				
				
				
			} 
		});
        
		btnLike.setBackgroundColor(getResources().getColor(R.color.Transparent));
		
		btnLike.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				// The native app scheme is tried first. If no app handles it, the same intent is
				// sent again with the web address.
				i.setData(Uri.parse("fb://page/100000000000001"));  
				try {
				    startActivity(i);
				} catch (ActivityNotFoundException e) {
					i.setData(Uri.parse("https://www.facebook.com/example.page"));
				    startActivity(i);
 				}
				
				
				_tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("UX")
			    .setAction("click")
			    .setLabel("facebookButton")
			    .setValue(1)
			    .build());
			    
				ClickSound.play(mContext, R.raw.button);
				 
			} 
		}); 
	}
	/**
	 * Example of the stored value: 1080x1920 pixels at density 3.0 gives 360x640 dp, so 360 is
	 * saved. Taking the minimum gives the same value in either orientation.
	 */
	public void setDpWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		float dpHeight = outMetrics.heightPixels / density;
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("swdp", Math.round(Math.min(dpHeight, dpWidth)));
		editor.commit();

		Log.d("swdp", "" + Math.round(Math.min(dpHeight, dpWidth)));

	}

	/**
	 * The length comes from nextInt(31)+1, which gives 1 to 31 characters. Each character is
	 * nextInt(78)+48, a char code from 48 to 125, which is '0' through '}'.
	 */
	public static String randomString() {
		Random generator = new Random();
		StringBuilder randomStringBuilder = new StringBuilder();
		char tempChar;
		int randomLength = generator.nextInt(31) + 1;
		for (int i = 0; i < randomLength; i++) {
			tempChar = (char) (generator.nextInt(78) + 48);
			randomStringBuilder.append(tempChar);
		}
		return randomStringBuilder.toString();
	}

	@Override
	public void onDestroy() {
		Log.d("ColoringBookActivity", "onDestroy");
	    

		// The background is detached from the layout before the bitmap is recycled, so the view is
		// never left holding a recycled bitmap.
		if (mainLayout != null)
			mainLayout.setBackgroundResource(0);


		if (bMainLayout != null)
			if (!bMainLayout.isRecycled())
				bMainLayout.recycle();
		
		bMainLayout = null;

		// Dialogs that are still showing are dismissed so they do not outlive the activity window.
		if (confirmationDialog != null)
			confirmationDialog.dismiss();
		confirmationDialog = null;


		if (confirmationDialog2 != null)
			confirmationDialog2.dismiss();
			confirmationDialog2 = null;

		

		if (mAdView != null)
			mAdView.destroy();
 
	 super.onDestroy();
	 db.close();
	 
	 if (!this.showAds) 
		 mContext = null;
	 
	  // onStop has already disconnected, so a normal teardown calls disconnect twice.
	  marketUI.disconnect();
  
	}

	@Override
	public void onPause() {
		Log.d("ColoringBookActivity", "pausing activity");
		// The banner and the music are paused together, and onResume resumes both.
		if(mAdView != null) mAdView.pause();
		BackgroundMusic.onPause(this);
		super.onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		marketUI.disconnect();
	}
	
	@Override
	public void onResume() {

		Log.d("ColoringBookActivity", "resuming activity");
		super.onResume();
		// Resetting the flag on return lets the category button work again.
		menuClicked = false;
		if(mAdView != null) mAdView.resume();
		BackgroundMusic.onResume(this);
 
		 marketUI.connect(true);
		 
		Log.d("ColoringbookActivity", "onresume");
 
	}

	/**
	 * Opens the gallery if write storage permission is held. Otherwise it requests the permission
	 * with code 42, and after a grant onRequestPermissionsResult calls this method again, which
	 * then finds the permission and goes on.
	 */
	private void startGalleryActivitySafe() {
		int permissionCheck = ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						42);
			}
		} else {
			startGalleryActivity();
		} 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // Only code 42 is handled. An empty result array, which comes from a cancelled request,
	    // falls through to the explanatory toast.
	    switch (requestCode) {
	        case 42: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startGalleryActivitySafe();
	            } else {
                    Toast.makeText(this, getString(R.string.cPERMISSION_REQUIRED_STORAGE, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
	            }
	            return;
	        }
	    }
	}
	
	/**
	 * finish() removes the menu, so pressing back in the gallery does not return here.
	 */
	private void startGalleryActivity() {
		Log.d("ColoringBookActivity", "starting GalleryActivity");
		Intent i = new Intent(ColoringBookActivity.this, GalleryActivity.class);

		startActivity(i);
		finish();
	}

	private void startProjectsListActivity() {
		Log.d("ColoringBookActivity", "starting ProjectListActivity");
		Intent i = new Intent(ColoringBookActivity.this,
				ProjectListActivity.class);

		// The project list always receives the fixed category "easter".
		i.putExtra("category", "easter");
		startActivity(i);
		finish();
	}
	
	@Override
	   public void onStart(){
		   super.onStart();
		   
		   marketUI.connect(true);
		}
	
	@Override
	public void onBackPressed() {
		// Back never closes the menu directly; only the exit dialog's exit button calls finish().
		this.showExitDialog();
	}
	
	public void showExitDialog() {

		confirmationDialog = new Dialog(this) {
			// Holds the dialog itself for the button listeners, because this inside a listener
			// refers to the listener.
			private Dialog dial = this;

			@Override
			public void onCreate(Bundle SaveInstanceState) {
				setContentView(R.layout.exit_dalog);
				// A transparent window background lets the shape of the exit_dalog layout show
				// without the default frame.
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				Typeface tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(), "fonts/segoeprb.ttf");

					  
				} catch (Exception e) {

				}

				TextView tv1 = (TextView) findViewById(R.id.buy_dialog_tv1);
				tv1.setText(getResources().getString(R.string.cEXIT_INFO, getResources().getString(R.string.app_name)));

				if (tf != null) {
					tv1.setTypeface(tf);

				}  
				// tf is reset so that if the second font fails to load, the buttons keep the
				// default typeface rather than the first font.
				tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(),
							"fonts/comicbd.ttf");
				} catch (Exception e) {

				}

				Button btnYes = (Button) findViewById(R.id.buy_button_yes);
				btnYes.setText(R.string.cRATE);
		 
			    Button btnNo = (Button) findViewById(R.id.buy_button_no);
				btnNo.setText(R.string.cFULL_VERSION);


				Button btnCancel = (Button) findViewById(R.id.buy_button_cancel);
				btnCancel.setText(R.string.cEXIT); 


				if (tf != null) {
					btnYes.setTypeface(tf);
				    btnNo.setTypeface(tf);
				 
					btnCancel.setTypeface(tf);
				}  	

				// The full-version button is hidden once App.noOfPurchases is greater than one.
				if ("com.fingerpen.easter".equals("com.garvarel.pen.full") ||   App.noOfPurchases > 1) 
					
					btnNo.setVisibility(View.GONE);

 
				btnYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d("ColoringBookActivity", "btnYes clicked");
						
						
						// CLICK_RATE in the ExitDialog preferences records that the user chose to
						// rate.
						SharedPreferences exitDialogPrefs = ColoringBookActivity.this
								.getSharedPreferences("ExitDialog", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = exitDialogPrefs.edit();

						e.putBoolean("CLICK_RATE", true);
						e.commit();

						dial.dismiss();
						confirmationDialog = null;
						
						//Google analytics
						_tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Exit game")
					    .setAction("Show Dialog")
					    .setLabel("Rate")
					    .setValue(0)
					    .build());

						Log.d("NM", "Ocenianie");

						// The Play Store app scheme is tried first, with the web store address as
						// the fallback when nothing handles it.
						try { // if google is installed
							//Google analytics
							_tracker.send(new HitBuilders.EventBuilder()
						    .setCategory("Google Play")
						    .setAction("Review")
						    .setLabel(null)
						    .setValue(0)
						    .build());
						    
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ getPackageName())));
						}

						catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
					}
				});

				btnNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d("ColoringBookActivity", "btnNo clicked");
						
						ClickSound.play(mContext, R.raw.button);
						dial.dismiss();
						confirmationDialog = null;
						
						//Google analytics
						_tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Exit game")
					    .setAction("Show Dialog")
					    .setLabel("Full Version")
					    .setValue(0)
					    .build());
					    
						try {
							//Google analytics
							_tracker.send(new HitBuilders.EventBuilder()
						    .setCategory("Google Play")
						    .setAction("Full Version")
						    .setLabel(null)
						    .setValue(0)
						    .build());
						    
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.garvarel.pen.full")));

						}

						catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=com.garvarel.pen.full")));
						}

					}
				});
 
				// button click event

				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d("ColoringBookActivity", "btnCancel clicked");
						//Google analytics
						_tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Exit game")
					    .setAction("Show Dialog")
					    .setLabel("Exit")
					    .setValue(0)
					    .build());
					    
						ClickSound.play(mContext, R.raw.button);

						dial.dismiss();
						confirmationDialog = null;
						// Exit is the only path on this screen that calls BackgroundMusic.stop;
						// onPause only pauses the music.
						BackgroundMusic.stop(true);
						finish();
					}
				});

			}
		};
		// The title feature has to be requested before show(), because show() runs the dialog's
		// onCreate, which sets the content view.
		confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		confirmationDialog.show();
	}
	/**
	 * Hands the SKU to the current market client; its outcome arrives later through the result
	 * callbacks.
	 */
	public void sendBuyRequest(String sku)
	{
		marketUI.buy(sku);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("ColoringBookActivity", "onActivityResult  " + requestCode + " " + resultCode );

        // Code 9 returns an itemId, which SamsungStore.getSku maps to a SKU. On RESULT_OK the SKU
        // is recorded, the purchase count is refreshed and the screen is relaunched.
        if (requestCode == 9) 
        {
            if (resultCode == Activity.RESULT_OK) 
            {
                DatabaseHelper db = new DatabaseHelper(mContext);

                String sku = SamsungStore.getSku(data.getStringExtra("itemId"));

                db.updatePurchase(sku);
                App.setNoOfPurchases(mContext);
                finish();
				// finish() followed by startActivity(getIntent()) relaunches this screen, so
				// onCreate reads the purchase and ad state again.
				startActivity(getIntent());
                Log.d("ColoringBooktActivity", "sku: " + sku);

            }
            Log.d("ColoringBookActivity", "onActivityResult " + resultCode);
        }
    	
         
         // Code 1001 carries in-app billing extras. INAPP_PURCHASE_DATA is JSON whose productId
         // holds the SKU, and INAPP_DATA_SIGNATURE comes with it.
         if (requestCode == 1001) {
         
    		    if (data != null){
    		    	
    		    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            
    		    Log.d("PURCHASE", "Activity result.");
    		    
    		    // Whatever SKU productId names, this success path clears the ad flag. If the JSON
    		    // cannot be parsed, the error is only logged and ads stay on.
    		    if (resultCode == RESULT_OK && purchaseData != null & dataSignature != null) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						
	
						Log.d("PURCHASE", "You have bought the " + sku + ". Excellent choice, adventurer!. Data signature: " + dataSignature + " purchase data: " + purchaseData);
						String skuTest = "inapp:" + getPackageName() + ":android.test.purchased";

						//Google analytics
						_tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("Google Play")
					    .setAction("Purchase success")
					    .setLabel("no ads")
					    .setValue(0)
					    .build());
  
						//unlock ads
						secure.put(R.string.coloringbook_key_show_ads, false);
						// The flag is read back from storage instead of being set directly, so
						// showAds matches what was saved.
						showAds = secure.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
						App.setNoOfPurchases(mContext);
						finish();
						startActivity(getIntent());
					} catch (JSONException je)  {
							Log.d("PURCHASE", "Failed to parse purchase data.");
							je.printStackTrace();
						
					} 
						 
    		    }
						
						else if (resultCode == RESULT_CANCELED)
							Log.d("ColoringBookActivity", "odblokowanie reklam: transakcja cancel");
 
				} else {
					Log.d("PURCHASE", "Error buying."); 

				} 
    		    
 	      }  
   	    
          
    } 

	@Override
	public void buyResult(int result) { 
		
			
		// 100 relaunches the screen and then refreshes the purchase count; 101 shows the
		// purchase-failed toast; any other value does nothing.
		if(result == 100) {
			finish();
			startActivity(getIntent());
				Log.d("ColoringBookActivity", "buy result");
					App.setNoOfPurchases(mContext);
				} else if(result == 101){
					Toast.makeText(mContext,
							getResources().getString(R.string.cPURCHASE_FAILED),
							Toast.LENGTH_SHORT).show();
				}

	}
	@Override
	public void purchaseFailed() {
		//komunikat dla clienta
		Toast.makeText(
				mContext,
				getResources().getString(
						R.string.cPURCHASE_FAILED),
				Toast.LENGTH_SHORT).show();
		
	}
	/**
	 * BuyActivity callback that saves the ad flag as false, reads it back, relaunches the screen
	 * and then refreshes the purchase count, in the same order as buyResult.
	 */
	@Override
	public void unlock() {
	
		//unlock
		secure.put(R.string.coloringbook_key_show_ads, false);
			
		this.showAds = secure.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
		Log.d("CorolringBookActivity", "czy reklamy amazon unlock" + this.showAds);
			
		finish();
		startActivity(getIntent());    
		
		App.setNoOfPurchases(mContext);
		
	} 

}
