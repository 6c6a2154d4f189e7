/*
 * Runs the coloring screen. It loads a picture from assets, or an edited photo, or a cached
 * bitmap. A background thread scales that picture onto a DrawingSurface and maps each picture
 * element's outline into the same canvas coordinates. Touch events then become pencil strokes,
 * rainbow segments, a zoom-area choice or a flood fill, selected by the int field tool. Pencil and
 * fill colors and the last tool persist in the "settings" preferences; back navigation clears
 * them, and the save dialog's back and cancel paths write them again. A touch inside an element
 * outline plays that element's sound. nextPicture and prevPicture tear the surface down and run
 * initializeSurface again for a neighbouring project.
 */
package com.garvarel.pen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fingerpen.easter.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import units.App;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.ClickSound;
import units.ColorPalette;
import units.Config;
import units.InterstitialAdManager;
import units.OrientationManager;
import units.PictureElement;
import units.Project;
import units.SecurePreferences;
import units.SoundsDrawing;

@SuppressLint("CommitPrefEdits")
public class DrawingActivity extends Activity implements OnTouchListener{

	private RelativeLayout layout;
	private String category;
	
	private Dialog confirmationDialog;
	private Bitmap bmp;
	private Bitmap EditBitmap;
	
	private DrawingSurface surface;
	private Paint paint;
	private Paint cachePaint;
	/**
	 * Hex color strings such as "#f30600" for the pencil and the fill tube; changeColor keeps them
	 * in sync with the preferences keys below.
	 */
	private String pencilColor;
	private String fillColor;
	/**
	 * Tool code: 1 draws in the surface's current color (pencil or rubber), 2 draws rainbow
	 * segments, 3 waits for a zoom area to be chosen, and 4 fills on release.
	 */
	private int tool = 1;
	
	/**
	 * The active color, either a hex string or the word "rainbow"; the tool buttons call equals on
	 * it, so it must be set before they are tapped.
	 */
	private String color;
	public Button save;
	public Button zoom;
	public Button next;
	public Button prev;
	
	private Context context = this;
	/**
	 * Set by any stroke or fill and cleared by a save. It decides whether back navigation offers
	 * the save dialog.
	 */
	private boolean isSurfaceChanged = false;
	
	private ImageButton buttonPencil;
	private ImageButton buttonRubber;
	private ImageButton buttonTube;
	
	public  ColorPalette Palette;

	private Bitmap zoomedBmp;
	private Project project;
	/**
	 * Five hex colors without the '#'. One of them, picked at random, is used for any pencil or
	 * fill color that is stored as "null".
	 */
	private String[] staticColors;
	private int rndColor;
	/**
	 * The last touch point in unzoomed canvas coordinates. It is the control point of the next
	 * quadratic segment and the start of the next rainbow segment.
	 */
	private float lastX=0;
	private float lastY=0;
	private InterstitialAdManager mInterstitialAdManager;
	
	/**
	 * Picture-to-canvas factor, computed by the scale thread and also applied to the picture
	 * element outlines.
	 */
	private float scale;
	private Bitmap scaledBmp;
	/**
	 * Set in onPause only when the activity is finishing, so that the scale thread stops waiting
	 * for a surface size that will never arrive.
	 */
	private boolean destroyed = false;

	private int bmpWidth;

	private Boolean sound;

	private SharedPreferences settings;

	private final String SETTINGS_TAG_COLOR_PENCIL="pencilColor";
	private final String SETTINGS_TAG_COLOR_FILL="fillColor";
	private final String SETTINGS_TAG_LAST_TOOL="lastTool";

	/**
	 * The tool to return to once a zoom area is chosen or zoom ends.
	 */
	private int lastTool;

	private Tracker track;
	private MediaPlayer mp;
	private long lastTimeSound; 
	private Project tmpProject;
	private boolean showAds;
	/**
	 * A reused buffer for the zoom matrix values read in onTouch.
	 */
	private float[] values = new float[9];

	private Thread t = null;

    private Bitmap bLayout;
	private int bmpHeight;
	/**
	 * Advanced on each stroke start and each rainbow segment; it is the phase of the rainbow
	 * color. It is reset to zero on release once it passes 1000000.
	 */
	private int counter = 0;
	/**
	 * A bitmap handed in under the "CacheBitmap" extra. When present, it decides the orientation
	 * and is given to the surface for editing.
	 */
	private Bitmap cacheBitmap;
	
	private AdView mAdView;

	private SoundsDrawing mSoundsDrawing;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DrawingActivity","onCreate");
		// Sends a screen-view hit with exception reporting enabled before anything else is set up.
		track = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerName.APP_TRACKER);
		track.setScreenName("com.garvarel.pen.DrawingActivity");
		track.enableAdvertisingIdCollection(true);
		track.enableExceptionReporting(true);
		track.send(new HitBuilders.AppViewBuilder().build());
		
		App.prepare(this);
		App.readCategories(this);
		OrientationManager.orientationChangeDisable(this);
		super.onCreate(savedInstanceState);

		App.setLocale(this);
		
		// The same preferences file is read and written by changeColor, setToolAndColor, the back
		// handler and the dialog, under the three SETTINGS_TAG keys.
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

		setContentView(R.layout.drawing_activity_new);
		
		buttonPencil = (ImageButton) findViewById(R.id.buttonPencil);
		buttonRubber = (ImageButton) findViewById(R.id.buttonRubber);
		ImageButton buttonPalete = (ImageButton) findViewById(R.id.buttonPalete);
		buttonTube = (ImageButton) findViewById(R.id.buttonTube);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Palette = new ColorPalette(context, R.style.DialogSlideAnim);

		SecurePreferences securePreferences = new SecurePreferences(this,
				getString(R.string.secPreference),
				"SECURE_PREFERENCES_KEY", true);

		// Whether ads are shown comes from the secure preferences and falls back to
		// Config.SHOW_ADS_DEFAULT. It picks the banner, the background image and the surface
		// layout below.
		showAds = securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
		
		if (showAds){
			
			// The banner is loaded only when ads are on, with a network extras bundle marking the
			// request as designed for families.
			mAdView = (AdView) findViewById(R.id.ad_view);
			AdRequest.Builder mAdRequestBuilder = new AdRequest.Builder();
	
			Bundle extras = new Bundle();
			extras.putBoolean("is_designed_for_families", true);
			mAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
	
		    if (mAdView != null)
				mAdView.loadAd(mAdRequestBuilder.build());
				}
			
			// The interstitial manager is set up whether or not ads are on. When an interstitial
			// closes, the next one is requested and the screen leaves through goBack, so
			// onBackPressed only calls goBack itself when no ad was shown.
			mInterstitialAdManager = InterstitialAdManager.getInstance(getApplicationContext());
	        mInterstitialAdManager.requestAd();
		
	        mInterstitialAdManager.setOnAdClosedListener(new AdListener() {

	            @Override
	            public void onAdClosed() {
	                //request the next ad
	                mInterstitialAdManager.requestAd();
	                goBack();
	            }
	        });
	    		
		layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		
		layout.invalidate();
		int drawableId;
		// The plain background is used when ads are off, and the lite one when they are on.
		if (showAds)
			drawableId = R.drawable.drawing_activity_bg_lite;
		else
			drawableId = R.drawable.drawing_activity_bg;
		
		bLayout = BitmapLoader.getBitmapFromDrawable(this, 
				drawableId, Bitmap.Config.RGB_565);
		
		BitmapDrawable drawable =  new BitmapDrawable(context.getResources(), bLayout);
		// setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN)
			layout.setBackground(drawable);
		else layout.setBackgroundDrawable(drawable);   
		 
		
		save=(Button) findViewById(R.id.saveButton);
		zoom=(Button) findViewById(R.id.zoomButton);
		prev=(Button) findViewById(R.id.prevButton);

		
		next=(Button) findViewById(R.id.nextButton);

		// If the font cannot be loaded, the button keeps its default typeface and the error is
		// only printed.
		try {
			save.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/comic.ttf"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveImage();
				}
           
		});

		zoom.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
			
				// A non-null surface matrix means zoom is active, so a tap here ends it. Otherwise
				// zoom mode starts: the current tool is remembered (unless it is already 3) and a
				// half-size rectangle is centred. For an 800x600 canvas that rectangle is
				// (200,150)-(600,450). The zoom itself is applied in onTouch on ACTION_UP.
				if(!((surface.matrix == null))){
					// RESET ZOOM
					surface.matrix = null;
					zoom.setBackgroundResource(R.drawable.button_zoom_in);
				}else{
					// SET ZOOM
					if(tool!=3) lastTool=tool;
				tool=3;
				int x1 = (surface.canvasWidth / 4);
				int y1 = (surface.canvasHeight / 4);

				int x2 = x1 + (surface.canvasWidth / 2);
				int y2 = y1 + (surface.canvasHeight / 2);

				RectF rect = new RectF(x1, y1, x2, y2);

				surface.setRect(rect);
				}
			}
			
			
		});
		
		prev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Prevent from double Clicking
				if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
			        return;
			    }
			    mLastClickTime = SystemClock.elapsedRealtime();
				
				prevPicture(context);
				}
		});
		
		
		next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Prevent from double Clicking
				if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
			        return;
			    }
			    mLastClickTime = SystemClock.elapsedRealtime();
				
				nextPicture(context);
			}
		});

		// Random start color for the pencil and the tube

		staticColors=new String[5];
		staticColors[0] = "f30600";
		staticColors[1] = "f9ec23";
		staticColors[2] = "1975c5";
		staticColors[3] = "9445c2";
		staticColors[4] = "006a0a";

		Random rand = new Random();
		// nextInt(5) yields 0 to 4, an index into staticColors.
		rndColor = rand.nextInt(5);
		if (rndColor>4){
			rndColor = 4;
		}


		buttonPencil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("DrawingActivity","buttonPencil onClick");
				// Leaving zoom mode drops the matrix and the preview rectangle before the new tool
				// takes over; the rubber and tube buttons do the same.
				if(tool==3){
					surface.matrix=null;
					zoom.setBackgroundResource(R.drawable.button_zoom_in);
					surface.removeRect();
				}
				


				tool=1;
				
				// If the palette's last choice was the rainbow, the pencil button resumes rainbow
				// drawing (tool 2) instead of a plain stroke.
				if (color.equals("rainbow")) tool=2;


				v.setBackgroundResource(R.drawable.pencil_bg);
				buttonRubber.setBackgroundResource(R.drawable.rubber_bg_clear);
				buttonTube.setBackgroundResource(R.drawable.tube_bg_clear);
				
				ClickSound.play(context, R.raw.drop);
				
												
				if (color.equals("rainbow")) surface.setColor(pencilColor);
				else {
					color = pencilColor;
					surface.setColor(pencilColor);
				}
				
				// The pencil and tube buttons store their tool id so setToolAndColor can restore
				// it. The rubber button stores nothing.
				settings.edit().putInt(SETTINGS_TAG_LAST_TOOL, 1).apply();
				
			}
		});


		buttonRubber.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("DrawingActivity","buttonRubber onClick");
				if(tool==3){
					surface.matrix=null;
					zoom.setBackgroundResource(R.drawable.button_zoom_in);
					surface.removeRect();
				}
				
				
				// The rubber is a normal stroke (tool 1) in Config.COLOR_RUBBER. onTouch compares
				// the surface color with that value to choose the rubber sound loop.
				tool=1;


				v.setBackgroundResource(R.drawable.rubber_bg);
				
				
				buttonPencil.setBackgroundResource(R.drawable.pencil_bg_clear);
				buttonTube.setBackgroundResource(R.drawable.tube_bg_clear);
				
				ClickSound.play(context, R.raw.drop);

				// Only the surface color changes here, so color and pencilColor still hold the
				// pencil's color for the next pencil tap.
				surface.setColor(Config.COLOR_RUBBER);
				
			}
		});

		buttonTube.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("DrawingActivity","buttonTube onClick");
				if(tool==3){
					surface.matrix=null;
					zoom.setBackgroundResource(R.drawable.button_zoom_in);
					surface.removeRect();
				}
				
				tool=4;


				v.setBackgroundResource(R.drawable.tube_bg);
				
				
				buttonPencil.setBackgroundResource(R.drawable.pencil_bg_clear);
				buttonRubber.setBackgroundResource(R.drawable.rubber_bg_clear);
				

				// While the rainbow is selected, the tube fills with fillColor but leaves color as
				// "rainbow".
				if (color.equals("rainbow")) surface.setColor(fillColor);
				else {
					color = fillColor;
					surface.setColor(fillColor);
				}
				
				ClickSound.play(context, R.raw.drop);
				
				settings.edit().putInt(SETTINGS_TAG_LAST_TOOL, 4).apply();
		
			}
		});

		buttonPalete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				track.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("pallete show").setLabel("pallete show").setValue(0).build());
				Palette.show();
			}
		});

		Bundle extras = getIntent().getExtras();
		// initializeSurface returns early, before the surface is set up, when the screen
		// orientation first has to change. For that reason the surface and paint can still be null
		// in the calls that follow.
		initializeSurface(extras);

		// Restores the last tool and both colors from preferences. Here surface and paint may be
		// null, which changeColor checks for.
		setToolAndColor(settings);
		
		sound = App.pictureSoundEnabled(context);

		// Save stays disabled until the first stroke or fill in onTouch enables it.
		save.setEnabled(false);

		App.commit("showTips", false);

		mp = new MediaPlayer();

		this.mSoundsDrawing = new SoundsDrawing(this);
	}

	public void initializeSurface(Bundle extras){
		

		// Recycles the bitmaps of any picture shown before, since nextPicture and prevPicture
		// reuse this method on the same activity.
		clearSurface();

		cacheBitmap = null;
		
		if(extras!=null){

			cacheBitmap = extras.getParcelable("CacheBitmap");
		}

		lastTimeSound = 0;

		// With no extras, the lookup throws and the exception is swallowed, which leaves
		// tmpProject as it was. A project that is not found leaves it null, and an empty Project
		// is used.
		try {
			tmpProject = App.getProject(
					extras.getString("category"),extras.getString("name")); 
		} catch (NullPointerException e) {}

		// tmpProject keeps the project as App holds it; nextPicture and prevPicture search the
		// category list by its name.
		if (tmpProject != null)
			project = new Project(tmpProject);
		else
			project = new Project();

		String editBitmapName = extras.getString("photo");
		if (editBitmapName!=null){

			InputStream is = null;

			// Edited photos are read from a folder under external storage when it is mounted, and
			// under the app's files directory otherwise.
			String root_sd;
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				root_sd = Environment.getExternalStorageDirectory().toString();
			} else {
				root_sd = context.getFilesDir().toString();
			}

			File f = null;

			try {

				f = new File(root_sd + "/" + "FingerPenEaster" + "/" + editBitmapName);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// A missing file only prints the error, so the loader then receives a null stream.
			try {
				is = new BufferedInputStream(new FileInputStream(f));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			EditBitmap = BitmapLoader.getBitmapFromInputStream(context, is);
		}
		else
			EditBitmap = null;

		// Stops here when the orientation has to change first
		if (EditBitmap != null) {
			// A picture taller than it is wide asks for portrait, any other shape for landscape. A
			// project's orientation 1 means portrait and 0 landscape; any other value leaves the
			// orientation alone.
			if (EditBitmap.getWidth() < EditBitmap.getHeight()) {
				if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) return;
			} else {
				if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) return;
			}
		}
		else if (cacheBitmap != null) {
			if (cacheBitmap.getWidth() < cacheBitmap.getHeight()) {
				if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) return;
			} else {
				if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) return;
			}
		}
		else {
			if (project.getOrientation() == 1) {
				if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) return;
			} else {
				if (project.getOrientation() == 0) {
					if (OrientationManager.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) return;
				}
			}
		}

		category = extras.getString("category");

		AssetManager am = getAssets();
		InputStream ims = null;
		
		// Marks this project as seen under the key category+name whenever the app version is at
		// least the project's version.
		if (App.version >= project.getVersion()){
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(project.getCategory() + project.getName(), true);
			edit.commit();
		}
		
		// For example "projects/<category>/<image file name>" inside the APK assets.
		String imageFilePath = "projects/" + category + "/" + project.getImageFileName();
		Log.d("DrawingActivity", "opening file " + imageFilePath + " from assets");
		try {
			ims = am.open(imageFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		bmp = null;
		// Retries the decode every 20 ms from the start of the stream until a bitmap comes back,
		// because the sizes below and the scaling thread need it non-null. A picture that can't
		// be opened, or isn't decoded in 50 tries, closes the screen.
		int tries = 0;
		while (bmp == null) {
			if (ims == null || tries++ == 50) {
				finish();
				return;
			}
			bmp = BitmapLoader.getBitmapFromInputStream(context, ims, Bitmap.Config.ARGB_8888);
			try {
				ims.reset();
				Thread.sleep(20);
			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
			}
		}
						
		// The sizes are copied now because the scale thread recycles bmp after scaling it.
		bmpWidth = bmp.getWidth();
		bmpHeight = bmp.getHeight();
				
		Log.e("DrawingActivity", "" + bmpWidth);

		surface = (DrawingSurface) findViewById(R.id.surfaceView);

		if (Config.DEBUG_DRAWING) surface.setProject(project);
		// An edited photo is passed with its file name. A cached bitmap is passed without a name,
		// and if both exist it is the later call.
		if (EditBitmap != null) surface.setBitmapToEdit(EditBitmap,editBitmapName);
		if (cacheBitmap != null) surface.setBitmapToEdit(cacheBitmap);
		
		surface.setCategory(project.getCategory());
		surface.setName(project.getName());

		surface.setZOrderOnTop(true);
		surface.drawingActivity = this;

		// Display size is published in App in pixels and in dp; at density 3, a 1920 px side is
		// 640 dp.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		App.dispWidth = displaymetrics.widthPixels;
		App.dispHeight = displaymetrics.heightPixels;
		App.dispWidthDp = Math.round(App.dispWidth/getResources().getDisplayMetrics().density);
		App.dispHeightDp = Math.round(App.dispHeight/getResources().getDisplayMetrics().density);

		// The landscape layout is chosen when the surface_width dimension exceeds surface_height.
		if (getResources().getDimensionPixelSize(R.dimen.surface_width) > 
		getResources().getDimensionPixelSize(R.dimen.surface_height)) {

			// Landscape: height is 94% of the short display side and width is 70.5% of the long
			// side. On 1280x720 that gives 677 x 902 px. The top margin is the banner height plus
			// a correction, or just the landscape correction when ads are off.
			int surfaceHeight = Math.round(Math.min(App.dispWidth, App.dispHeight)*0.94f);
			int correction = getResources().getInteger(R.integer.surface_margin_correction_landscape_lite);
			int surfaceMarginTop = AdSize.BANNER.getHeightInPixels(this) + correction;
			if (!showAds) surfaceMarginTop = getResources().getInteger(R.integer.surface_margin_correction_landscape);
			
			// The allowance is 10.625% of the short side, 77 px on a 720 px side. If the top
			// margin minus the landscape correction exceeds it (say a margin of 120 and a
			// correction of 10 give 110), the height shrinks by margin minus allowance, here 43
			// px. Otherwise it does not shrink.
			int surfaceBannerCorrection = Math.round(Math.min(App.dispWidth, App.dispHeight)*0.10625f);
			if (surfaceMarginTop-getResources().getInteger(R.integer.surface_margin_correction_landscape) > surfaceBannerCorrection) 
				surfaceBannerCorrection = surfaceMarginTop-surfaceBannerCorrection;
			else surfaceBannerCorrection = 0;
			int surfaceWidth = Math.round(Math.max(App.dispWidth, App.dispHeight)*0.705f);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth,surfaceHeight-surfaceBannerCorrection);
			params.setMargins(Math.round(Math.max(App.dispWidth, App.dispHeight)*0.012f), surfaceMarginTop, 0, 5);
			surface.setLayoutParams(params);
			
			// The ad container is kept 10 px wider than the surface.
			ViewGroup.LayoutParams adParams = ((LinearLayout)findViewById(R.id.AdContainer)).getLayoutParams();
			adParams.width = surfaceWidth+10;
		} else {
			TypedValue typedValue = new TypedValue();
			// Portrait: the height factor is read as a float resource, one value without ads and
			// one with ads. Width is 94.9% of the short side, with a 2.7% left margin.
			if(!showAds) getResources().getValue(R.dimen.surface_height_correction, typedValue, true);
			else getResources().getValue(R.dimen.surface_height_correction_lite, typedValue, true);
			float surfaceHeightCorrection = typedValue.getFloat();
			int surfaceHeight = Math.round(Math.max(App.dispWidth, App.dispHeight)*surfaceHeightCorrection);
			int surfaceMarginTop = AdSize.BANNER.getHeightInPixels(this) + getResources().getInteger(R.integer.surface_margin_correction_portrait_lite);			
			if (!showAds) surfaceMarginTop = getResources().getInteger(R.integer.surface_margin_correction_portrait);
			
			// The same shrink rule as in landscape, with an allowance of 6.25% of the long side,
			// compared against the portrait lite correction.
			int surfaceBannerCorrection = Math.round(Math.max(App.dispWidth, App.dispHeight)*0.0625f);			
			if (surfaceMarginTop-getResources().getInteger(R.integer.surface_margin_correction_portrait_lite) 
					> surfaceBannerCorrection) 
				surfaceBannerCorrection = surfaceMarginTop-surfaceBannerCorrection;
			else surfaceBannerCorrection = 0;
			
			int surfaceLayoutHeight = surfaceHeight-surfaceBannerCorrection;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(Math.min(App.dispWidth, App.dispHeight)*0.949f),
					surfaceLayoutHeight);			
			params.setMargins(Math.round(Math.min(App.dispWidth, App.dispHeight)*0.027f), surfaceMarginTop, 0, 0);			
			surface.setLayoutParams(params);
			
		}

		// createPaint also sets the surface's stroke widths, so it has to follow the surface
		// lookup.
		createPaint();

		surface.setOnTouchListener(this);

		ArrayList<String> colors = project.getColors();

		// A project without colors starts the paint in red. Otherwise the first project color,
		// resolved through Config.getColor, is used.
		if (colors.size() == 0) {
			paint.setColor(Color.RED);
		} else {
			paint.setColor(Color.parseColor(Config.getColor(colors.get(0))));
		}
		
		surface.setPaint(paint);
		surface.setCachePaint(cachePaint);
		
		// Waits for the surface size, then scales the picture and its sound regions to it.
		t = new Thread("scale Map") {
			public void run() {
				if (destroyed) return;
				// Polls every 20 ms until the surface reports a size. It returns at once if the
				// activity is finishing.
				while (surface.canvasWidth <= 0 || surface.canvasHeight <= 0) {
					if (destroyed) return;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// A new image is fitted to the canvas height in landscape and to its width
				// otherwise, with 75 px reserved vertically. Other pictures take the smaller
				// factor with 75 px reserved on both axes. For example, a 900x700 canvas and a
				// 1000x800 picture give min(0.825, 0.78125) = 0.78125.
				if (project.isNewImage()) {
					float scaleWidth = ((float) surface.canvasWidth / bmpWidth);
					float scaleHeight = ((float) (surface.canvasHeight -75)/ bmpHeight);
					if (OrientationManager.getScreenOrientation((Activity) context) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
						scale = scaleHeight;
					else scale = scaleWidth;
				} else {
					float scaleWidth = ((float) (surface.canvasWidth-75) / bmpWidth);
					float scaleHeight = ((float) (surface.canvasHeight-75) / bmpHeight);				
					scale = Math.min(scaleWidth, scaleHeight);
				}
				
				if (scaledBmp != null) {
					if (!scaledBmp.isRecycled()) {
						Log.d("DrawingActivity", "recycle scaledBitmap");
						scaledBmp.recycle();			
					}
				}
								
				scaledBmp = null;
				
				// Re-applies the color of the restored tool. Tools 2 and 3 keep whatever color is
				// current.
				if (tool == 1) {
					color = pencilColor;
				} else {
					if (tool == 4) {
						color = fillColor;
					}
				}
				
				surface.setColor(color);
				
				// Offsets centre the scaled picture. A new image is stretched to the full width,
				// so its offX works out to 0. In the example above, offX = (900 - 781.25)/2 =
				// 59.375 and offY = (700 - 625)/2 = 37.5.
				if (project.isNewImage())
					surface.offX = surface.canvasWidth / 2.0f - bmp.getWidth() * (((float) surface.canvasWidth / bmpWidth)) / 2.0f;
				else
					surface.offX = surface.canvasWidth / 2.0f - bmp.getWidth() * scale / 2.0f;
				surface.offY = surface.canvasHeight / 2.0f - bmp.getHeight() * scale / 2.0f;				
				surface.scale = scale;
				
				Matrix m = new Matrix();
				// A new image is scaled to the full canvas width horizontally and by scale
				// vertically; any other picture is scaled evenly.
				if (project.isNewImage())
				m.postScale(((float) surface.canvasWidth / bmpWidth), scale);
				else m.postScale(scale, scale);
				// The scaled picture is drawn at the offsets onto a full-canvas bitmap, which
				// becomes the surface's base. The source and the intermediate copy are then
				// recycled.
				scaledBmp = Bitmap.createBitmap(surface.canvasWidth,
						surface.canvasHeight, Bitmap.Config.ARGB_8888);
				Bitmap scaledBmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}

				Matrix m1 = new Matrix();
				m1.setTranslate(surface.offX, surface.offY);

				Canvas c = new Canvas(scaledBmp);
				c.drawBitmap(scaledBmp2, m1, paint);
				surface.setBitmap(scaledBmp,null);
				scaledBmp2.recycle();
				
				// Maps every outline point once into canvas coordinates as x*scale+offX and
				// y*scale+offY, so pointInPolygon can test raw touch points. In the example,
				// (100,200) becomes (137.5,193.75). The flag stops a second mapping of the same
				// project.
				if (!project.isPictureElementsScaled()) {
					ArrayList<PictureElement> pictureElements = project.getPictureElements();	
					boolean first = false;
					for (int i = 0; i < pictureElements.size() ; i++) {
						for (int j = 0; j < pictureElements.get(i).coordinates.size(); j++) {
							if (!first) {
								Log.d("DrawingHIT TEST2", "before X " + pictureElements.get(i).coordinates.get(j).x * scale);
								Log.d("DrawingHIT TEST2", "before Y " + pictureElements.get(i).coordinates.get(j).y * scale);
							}
							pictureElements.get(i).coordinates.get(j).x = (pictureElements.get(i).coordinates.get(j).x * scale) + surface.offX;
							pictureElements.get(i).coordinates.get(j).y = (pictureElements.get(i).coordinates.get(j).y * scale) + surface.offY;														
								
							if (!first) {
								first = true;
							}
						}
					}
					project.setPictureElementsScaled(true);
				}
				// Back navigation is ignored until this point is reached.
				loadingSurface = false;
			}
		};

		// If starting the thread fails with out-of-memory or a null reference, the screen closes
		// with a message. Either way the tool and colors are restored afterwards.
		try {
			t.start();
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();

			Toast.makeText(getApplicationContext(),
					R.string.msg_insufficient_memory, Toast.LENGTH_LONG).show();
			finish();
		} catch (NullPointerException ne) {
			ne.printStackTrace();

			Toast.makeText(getApplicationContext(),
					R.string.msg_insufficient_memory, Toast.LENGTH_LONG).show();
			finish();
		
		} finally {
			setToolAndColor(settings);
		}
		
		
}

	@SuppressLint("CommitPrefEdits")
	public void changeColor(String color) {
		// A local preferences handle that hides the field; it points at the same "settings" file.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		if ("rainbow".equals(color)) {
			// Rainbow becomes tool 2 unless a zoom area is being chosen.
			if (tool!=3) tool=2;
			if (!color.equals(this.color)) {
				// With no color yet, the rainbow request is replaced by a plain light blue. The
				// nested call resets tool 2 to 1 and stores that blue as the pencil color, so
				// color never becomes "rainbow" here.
				if (this.color==null) {
					this.changeColor("#9cb7ff");
					return;
				}
				this.color=color;
			}
			// The pencil icon is looked up by drawable name.
			buttonPencil.setImageResource(context.getResources().getIdentifier("pencil_rainbow", "drawable", context.getPackageName()));
			buttonPencil.setBackgroundResource(R.drawable.pencil_bg);
			buttonTube.setBackgroundResource(R.color.Transparent);
		} else {
			// Choosing a plain color while in pencil or rainbow mode returns to the plain pencil.
			if (tool==1 || tool==2) {
				buttonPencil.setBackgroundResource(R.drawable.pencil_bg);
				buttonRubber.setBackgroundResource(R.drawable.rubber_bg_clear);
				tool=1;
			} 
			if (paint!=null) paint.setColor(Color.parseColor(color));
			
			this.color = color;
			
			if (tool==1){
				// The icon name is built from the hex value: "#f30600" looks up "pencil_f30600".
				// Tool 1 updates the pencil color and tool 4 the fill color; in any other tool the
				// color is applied but not stored.
				buttonPencil.setImageResource(context.getResources().getIdentifier("pencil_" + this.color.replace("#", ""), "drawable", context.getPackageName()));
				pencilColor = color;
				edit.putString(SETTINGS_TAG_COLOR_PENCIL,color);
			} else if (tool==4){
				buttonTube.setImageResource(context.getResources().getIdentifier("tube_" + this.color.replace("#", ""), "drawable", context.getPackageName()));
				fillColor = color;
				edit.putString(SETTINGS_TAG_COLOR_FILL,color);
			}
			
			// Both paint and surface may still be null during the restore that onCreate runs when
			// initializeSurface returned early.
			if (surface != null) surface.setColor(this.color);		
			setBackgroundForTool(tool);
		}
		// commit writes synchronously, so the saved colors are on disk before this method returns.
		edit.commit();
		
	}

     // Highlights the button of the selected tool and clears the others.
     private void setBackgroundForTool(int toolID) {

         // The change is posted to the UI thread, so callers on any thread can use this method.
         runOnUiThread(new Runnable() {

             @Override
             public void run() {

                 buttonTube.setBackgroundResource(R.color.Transparent);
                 buttonRubber.setBackgroundResource(R.drawable.rubber_bg_clear);
                 buttonPencil.setBackgroundResource(R.drawable.pencil_bg_clear);

                 // Only tool 4 highlights the tube; every other id, the rubber's included,
                 // highlights the pencil.
                 switch (toolID) {
                     case 4:
                         buttonTube.setBackgroundResource(R.drawable.tube_bg);
                         break;
                     default:
                         buttonPencil.setBackgroundResource(R.drawable.pencil_bg);
                         break;
                 }

             }

         });
     }


	private void setToolAndColor(SharedPreferences settings) {
		// A missing key gives 1. The -1 written by the back handler also ends up in the else
		// branch, which leaves the pencil active.
		tool=settings.getInt(SETTINGS_TAG_LAST_TOOL, 1);

		// Replays both stored colors through changeColor, switching tool for each call so that
		// each one updates the right icon and preference. The last tool is replayed last so its
		// color stays current. The string "null" marks an unset color, which is replaced by the
		// random static color. For example, tool 4, pencil "#1975c5", fill "null" and rndColor 0
		// end with tool 4 and color "#f30600".
		if (tool == 4) {

			tool=1;
			if ("null".equals(settings.getString(SETTINGS_TAG_COLOR_PENCIL, "null")))		
			{
				changeColor("#" + staticColors[rndColor]);
			}
			else
				changeColor(settings.getString(SETTINGS_TAG_COLOR_PENCIL , "null"));
			tool=4;
			if ("null".equals(settings.getString(SETTINGS_TAG_COLOR_FILL, "null")))		
			{
				changeColor("#" + staticColors[rndColor]);
			}
			else
				changeColor(settings.getString(SETTINGS_TAG_COLOR_FILL , "null"));

		} else {

			tool=4;
			if ("null".equals(settings.getString(SETTINGS_TAG_COLOR_FILL, "null")))		
			{
				changeColor("#" + staticColors[rndColor]);
			}
			else
				changeColor(settings.getString(SETTINGS_TAG_COLOR_FILL , "null"));

			tool=1;
			if ("null".equals(settings.getString(SETTINGS_TAG_COLOR_PENCIL, "null")))		
			{
				changeColor("#" + staticColors[rndColor]);
			}
			else
				changeColor(settings.getString(SETTINGS_TAG_COLOR_PENCIL , "null"));
		}
	
	}

	public void onResume() {
		Log.d("DrawingActivity","onResume");
		super.onResume();

		// Resume ad if not null
		if (mAdView != null) mAdView.resume();
		
		if (surface != null) surface.resume();
		BackgroundMusic.onResume(this);
	}

	public void onPause() {
		Log.d("DrawingActivity","onPause");
		// Only a finishing pause sets destroyed. A pause for a dialog or a new activity leaves the
		// scale thread waiting.
		if (isFinishing()) destroyed = true;
		if (surface != null) surface.pause();
		
		// pause ad if not null
		if (mAdView != null) mAdView.pause();

		
		BackgroundMusic.onPause(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both bitmaps use the same key, so the surface's temporary bitmap, written second,
		// replaces the cached one when both exist.
		if (cacheBitmap != null) savedInstanceState.putParcelable("CacheBitmap", cacheBitmap);
		if (surface != null)
			if (surface.tempBmp != null) savedInstanceState.putParcelable("CacheBitmap", surface.tempBmp);		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		Log.d("DrawingActivity","onDestroy");
		
		if(Palette!=null) Palette.destroy();
		
		// Recycles every bitmap this activity holds. The background and the dialog are released
		// next.
		clearSurface();

		if(bLayout!=null){
			if(!bLayout.isRecycled()) bLayout.recycle();
		}
		bLayout = null;
		if (confirmationDialog!=null) confirmationDialog.dismiss();
		confirmationDialog=null;
		
		if (mAdView != null) mAdView.destroy();
		
		// mSoundsDrawing is null after this, so no sound may be played once the activity is
		// destroyed.
		mSoundsDrawing.destroy();
		mSoundsDrawing = null;
		mp.release();
                
		super.onDestroy();
	}

      @Override
public void onBackPressed() {  	  
	
	  // Ignored until the scale thread has set up the picture.
	  if (!loadingSurface) {
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            
            // Clears both colors to "null" and the tool to -1, so the next picture opens with the
            // random color and the pencil. The save dialog's back and cancel paths write the
            // colors again.
            edit.putString(SETTINGS_TAG_COLOR_FILL, "null");
            edit.putString(SETTINGS_TAG_COLOR_PENCIL, "null");
            edit.putInt(SETTINGS_TAG_LAST_TOOL, -1);
                              
            edit.commit();
            
            // Unsaved changes bring up the save dialog when App.saveDialog allows it. In every
            // other case an interstitial is tried, and goBack runs at once only if none was shown.
            if (isSurfaceChanged) {
                if (App.saveDialog()) { // Save Confirmation Dialog
                	showSaveConfirmationDialog(1);
                } else { // no save needed
                    if (!mInterstitialAdManager.showAd()) {
                        goBack();
                    }
                }
            } else {
                if (!mInterstitialAdManager.showAd()) {
                    goBack();
                }
            }
        }
    }

	private void clearSurface() {
		
		// Dropping the reference does not stop a scale thread that is already running.
		t = null;
		
		if(surface!=null) {
			Log.d("DrawingActivity","Surface destroy");
			surface.destroy();
			surface.resetFirstRun();
		}
		
		if (bmp != null) if (!bmp.isRecycled()) bmp.recycle();
		bmp = null;

		if (scaledBmp != null) {
			if (!scaledBmp.isRecycled()) {
				Log.d("DrawingActivity", "recycle scaledBitmap");
				scaledBmp.recycle();		
			}
		}
		scaledBmp = null;
		

		if (zoomedBmp != null) {
			if (!zoomedBmp.isRecycled()) {
				Log.d("DrawingActivity", "recycle zoomedBitmap");
				zoomedBmp.recycle();		
			}
		}
		zoomedBmp = null;
		

		if(cacheBitmap!=null){
			if (!cacheBitmap.isRecycled()) {
				Log.d("DrawingActivity", "recycle cacheBitmap");
				cacheBitmap.recycle();		
		}
	}
		cacheBitmap = null;
		

		if(EditBitmap!=null){
			if (!EditBitmap.isRecycled()) {
				Log.d("DrawingActivity", "recycle editBitmap");
				EditBitmap.recycle();		
			}
		}
		EditBitmap = null;
	}

	private void goBack() {
		// The extras must be present here. A null or unknown "from" leads to the project list for
		// the current category.
		String fromWhichActivity = this.getIntent().getExtras().getString("from");

		if(fromWhichActivity != null)
		{
			if(fromWhichActivity.equals("ColoringBookActivity")) {
				startActivity(new Intent(this,ColoringBookActivity.class));
			}
			else if(fromWhichActivity.equals("GalleryActivity")) {
				startActivity(new Intent(this,GalleryActivity.class));
			}
			else {
				Intent i = new Intent(this,ProjectListActivity.class);
				i.putExtra("category", category);
				startActivity(i);
			}
		}
		else {
			Intent i = new Intent(this,ProjectListActivity.class);
			i.putExtra("category", category);
			startActivity(i);
		}
		// The two literals differ, so the background music is always paused and switched back to
		// the main track.
		if(!("easter".equals("christmas"))){
			BackgroundMusic.pause();
			BackgroundMusic.setMusic(R.raw.background_music);
		}
		finish();
	}

	/**
	 * True from construction until the scale thread finishes.
	 */
	private boolean loadingSurface = true;

	/**
	 * The stroke being drawn. It is null between strokes, and after each rainbow segment.
	 */
	private Path path;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false while the surface is not ready leaves the event to other handlers.
		if (surface.ready==false) return false;
		if ( event.getAction()== MotionEvent.ACTION_DOWN)	{

			// The fill is done on release, so the press is only consumed.
			if(tool==4){

				return true;
			}

			if(tool==3){

				// The preview rectangle is centred on the finger and clamped to stay inside the
				// canvas. For an 800x600 canvas and a touch at (700,100): x1 = min(max(500,0),400)
				// = 400 and y1 = max(-50,0) = 0, which gives (400,0)-(800,300).
				int x1 = (int) Math.min(Math.max(event.getX() - (surface.canvasWidth / 4), 0), surface.canvasWidth / 2);
				int y1 = (int) Math.min(Math.max(event.getY() - (surface.canvasHeight / 4), 0),surface.canvasHeight / 2);

				int x2 = x1 + (surface.canvasWidth / 2);
				int y2 = y1 + (surface.canvasHeight / 2);

				RectF rect = new RectF(x1, y1, x2, y2);

				surface.setRect(rect);

				return true;
			}
			else {
				path = new Path();
				counter++;

				float x,y;
				// When zoomed, the touch is mapped back to unzoomed canvas coordinates. With scale
				// 2 and translation -800, a touch at x=100 maps to (100+800)/2 = 450.
				if ((!(surface.matrix==null))){
					surface.matrix.getValues(values);
					x = (event.getX() - values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
					y = (event.getY() - values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
				} else {
					x = event.getX();
					y = event.getY();
				}

				path.moveTo(x,y);

				// A 1 px segment, so that a tap without movement still leaves a dot.
				path.lineTo(x + 1, y + 1);
				lastX=x+1;
				lastY=y+1;

				save.setEnabled(true);
				isSurfaceChanged = true;

				try {

					// A rainbow press is committed at once in pencilColor; other tools start a
					// live path in the surface color.
					if (tool==2) surface.setFinalPath(new Path(path), pencilColor);
					else surface.setPath(new Path(path), surface.getColor());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(sound) {
					// The polygon test runs before the drawing sound loop starts.
					pointInPolygon(new PointF(x,y));
					Log.d("Drawing","pointIn Actiondown1");
				}
				
				if(sound) {
					// The rubber is recognised by its color, not by the tool.
					if(surface.getColor().equals(Config.COLOR_RUBBER)) mSoundsDrawing.playSoundRubberLoop();
					else mSoundsDrawing.playSoundLoopFor(tool, surface.getColor());
				}
			return true;
			}

		}
		else {
			if (event.getAction()== MotionEvent.ACTION_MOVE) {

			if(tool==4){

				return true;
			}

			if(tool==3){
				if ((!(surface.matrix==null))){
					// Moving while a zoom matrix exists drops back to the remembered tool, while
					// the preview rectangle is still updated for this event.
					tool=lastTool;
				}

				int x1 = (int) Math.min(Math.max(event.getX() - (surface.canvasWidth / 4), 0), surface.canvasWidth / 2);
				int y1 = (int) Math.min(Math.max(event.getY() - (surface.canvasHeight / 4), 0),surface.canvasHeight / 2);

				int x2 = x1 + (surface.canvasWidth / 2);
				int y2 = y1 + (surface.canvasHeight / 2);

				RectF rect = new RectF(x1, y1, x2, y2);

				surface.setRect(rect);

				return true;
			}
				
			
			// Each rainbow move is its own segment from the previous point, committed at once with
			// its own color.
			if(tool==2) {
				path = new Path();
				path.moveTo(lastX,lastY);
			}	
			
			float x,y;
			
			if ((!(surface.matrix == null))){
						surface.matrix.getValues(values);
						x = (event.getX() - values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
						y = (event.getY() - values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
					} else {
						x = event.getX();
						y = event.getY();
					}

			if(tool==2){

			String hex = "#";

			// Each channel is sin(0.1*counter + phase)*127 + 128, truncated, with phases 0, 2 and
			// 4, so values run from 1 to 255. Values under 16 get a leading zero. At counter 0
			// this gives 128, 243 and 31, which is "#80f31f".
			int redValue =(int) (Math.sin(.1*counter + 0)*127 + 128);

			if (redValue<16) hex= hex + "0"+ Integer.toHexString(redValue);
			else   hex= hex + Integer.toHexString(redValue);

			int greenValue =(int) (Math.sin(.1*counter + 2)*127 + 128);

			if (greenValue<16) hex= hex + "0"+ Integer.toHexString(greenValue);
			else   hex= hex + Integer.toHexString(greenValue);

			int blueValue =(int) (Math.sin(.1*counter + 4)*127 + 128);

			if (blueValue<16) hex= hex + "0"+ Integer.toHexString(blueValue);
			else   hex= hex + Integer.toHexString(blueValue);

			counter++;
			paint.setColor(Color.parseColor(hex));
			surface.setColor(hex);
			path.lineTo(x, y);

			surface.setPaint(paint);

				try {
					surface.setFinalPath(new Path(path), hex);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				path = null;
			} else {
				// Other tools extend the same live path with a quadratic curve that ends at the
				// touch. Its control point is the previous touch and its midpoint lies halfway
				// between the two.
				if(path!=null){
					path.quadTo((lastX + x)/2,(lastY + y)/2, x, y);
					try {
							surface.setPath(path, surface.getColor());
					} catch (InterruptedException e) {
						e.printStackTrace();
						}
				} 
			}

			lastX = x;
			lastY = y;
			
				 if(sound) {
					 pointInPolygon(new PointF(x,y));
					 Log.d("Drawing","pointIn Actionmove");
			}
				 
			}else if (event.getAction()== MotionEvent.ACTION_UP) {
				
				// Applies the zoom: the half-size rectangle is mapped onto the full canvas, which
				// is a factor of 2. A rectangle at (400,0) gives translation (-800,0), so the crop
				// from scaledBmp starts at (400,0), is half the canvas in size, and is scaled up
				// 2x.
				if (tool == 3 &&  (surface.matrix == null)){
					
					surface.matrix = new Matrix();
					
					int x1 = (int) Math.min(Math.max(event.getX() - (surface.canvasWidth / 4), 0), surface.canvasWidth / 2);
					int y1 = (int) Math.min(Math.max(event.getY() - (surface.canvasHeight / 4), 0),surface.canvasHeight / 2);

					int x2 = x1 + (surface.canvasWidth / 2);
					int y2 = y1 + (surface.canvasHeight / 2);

					RectF rect = new RectF(x1, y1, x2, y2);

					// Draw a white rectangle that indicates what part of the
					// picture we are trying to zoom.
					surface.setRect(rect);
					
					surface.matrix.setRectToRect(rect,
							new RectF(0, 0, surface.canvasWidth, surface.canvasHeight),
							ScaleToFit.CENTER);
					
					// This local buffer hides the field of the same name.
					float[] values = new float[9];
					surface.matrix.getValues(values);					
					tool = lastTool;
					
					Matrix m = new Matrix();
					m.postScale(2, 2);
												
					// Try to create the zoomedBitmap.
					try {
						zoomedBmp = Bitmap.createBitmap(scaledBmp, -Math.round(values[Matrix.MTRANS_X] / 2),
								-Math.round(values[Matrix.MTRANS_Y] / 2), (scaledBmp.getWidth()) / 2,
								(scaledBmp.getHeight()) / 2, m, false);
						surface.setZoomedBmp(zoomedBmp);

						//Remove the white rectangle
						surface.removeRect();
						zoom.setBackgroundResource(R.drawable.button_zoom_out);
					} catch (IllegalArgumentException e) {
						if(zoomedBmp!=null) {
							if (!zoomedBmp.isRecycled()) {
								zoomedBmp.recycle();
							}
						}
						zoomedBmp=null;
						//Reset the surface to show the full size picture.
						surface.setZoomedBmp(null);
						surface.removeRect();
						tool=lastTool;
						surface.matrix = null;
						zoom.setBackgroundResource(
								R.drawable.button_zoom_in);
					}

					return true;
				}
				
				if (counter>1000000) {counter=0;}
				
				float x,y;
				
				if ((!(surface.matrix == null))){
					surface.matrix.getValues(values);
					x = (event.getX() - values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
					y = (event.getY() - values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
				} else {
					x = event.getX();
					y = event.getY();
				}
		
				if(tool==4){				
					// The fill point is cast to whole pixels. Only the "christmas" category starts
					// a sound loop on fill, but the outline test runs in every category.
					surface.fillNative((int)x,(int)y);
					
					save.setEnabled(true);
					isSurfaceChanged = true;

					if(sound) {
						 if (category.equals("christmas")) {
							 mSoundsDrawing.playSoundLoopFor(tool, surface.getColor());
						 }
						pointInPolygon(new PointF(x,y));
						Log.d("Drawing","pointIn Actionup1");
					}
					
					return true;
				}

				// Closes the stroke with a last curve to the release point, commits a copy and
				// clears the live path. Rainbow strokes have no path left at this point.
				if(path!=null){
					
					path.quadTo((lastX + x)/2,(lastY + y)/2, x, y);
					try {
							surface.setFinalPath(new Path(path), surface.getColor());

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					surface.clearCurrentPath();
					path = null;
					if(sound) {
						pointInPolygon(new PointF(x,y));
						Log.d("Drawing","pointIn Actionup2");
					}
				}
				
				if(sound) {
					mSoundsDrawing.stopSoundLoop();
				}
			}
					
		}
		return true;
	}

	private void saveImage() {
		// Without changes, the save button does nothing.
		if (isSurfaceChanged) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                        // Asks for storage write permission under request code 42; the result
                        // handler retries the save once it is granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42);

                    }
                } else {
                    ClickSound.play(context, R.raw.button);
                    // After a successful save, the surface counts as unchanged, so back navigation
                    // will not prompt.
                    surface.saveImage();
                    isSurfaceChanged = false;
                    save.setEnabled(false);
                    Toast saveInfo = Toast.makeText(context, R.string.save_image_info, Toast.LENGTH_SHORT);
                    if (!isFinishing()) saveInfo.show();
                }
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 42: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The save is retried now that writing is allowed.
                    saveImage();
                } else {
                    Toast.makeText(this, getString(R.string.cPERMISSION_REQUIRED_STORAGE, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void createPaint() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);      
		// Stroke width follows the display's long side against 1280 px. At 960 px, scalePaint is
		// 1.333 and the paint width is 17.25. At 1280 px or more, the paint stays 23 while the
		// surface's normal width becomes 23/scalePaint (34.5 at 1920 px). The zoom width is always
		// half the normal width.
		float scalePaint = 1280f / Math.max(App.dispWidth, App.dispHeight);
		if (scalePaint > 1)
			paint.setStrokeWidth(23f / scalePaint);
        else paint.setStrokeWidth(23f);
        paint.setFilterBitmap(false);
        paint.setDither(true);
        paint.setAntiAlias(true); 
                
        // The cache paint starts as a copy of the stroke settings.
        cachePaint = new Paint(paint);
        
		surface.setNormalStrokeWidth(23f / scalePaint);
		surface.setZoomStrokeWidth(23f / scalePaint/2f);
    }

	private long mLastClickTime = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public Boolean pointInPolygon(PointF pt) {
		
		// Ray-casting even-odd test against each element's outline, already mapped to canvas
		// coordinates by the scale thread. Each edge that crosses the touch's y to the right of
		// the touch flips c. For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the
		// right edge flips it, so the point is inside.
		lastTimeSound = System.currentTimeMillis();

		if(mp.isPlaying()) Log.d("DrawingActivity","playerisplaying1");
		Log.d("DrawingActivity","point");
		ArrayList<PictureElement> pictureElements = project.getPictureElements();
		Boolean b = false;
		for(int k=0;k<pictureElements.size();k++) {
			Boolean c = false;
			
			ArrayList<PointF> coord = pictureElements.get(k).coordinates;
				// j trails i, so the first edge joins the last point to the first and closes the
				// outline.
				for (int i = 0, j = coord.size() - 1; i < coord.size(); j = i++) {
					if ((coord.get(i).y > pt.y) != (coord.get(j).y > pt.y) &&
							(pt.x < (coord.get(j).x - coord.get(i).x) * (pt.y - coord.get(i).y) / (coord.get(j).y - coord.get(i).y) + coord.get(i).x)) {
						c = !c;
					}
				}
				// Only the first element hit counts. If a sound is already playing, the result is
				// false and nothing new starts.
				if(c) {
					// check hit pictureElement
					Log.d("DrawingActivity","HIT TEST: TRUE");

					try {

						// If music is already playing don't play
						if(mp.isPlaying()) {
							Log.d("DrawingActivity","playerisplaying");
							b = false;
							break;
						}


						// The sound file sits next to the picture in the category's assets folder.
						// The old player is released and replaced before each new sound.
						AssetFileDescriptor afd = getAssets().openFd("projects/" + category + "/" + pictureElements.get(k).getSoundFileName());

						mp.release();
						mp = new MediaPlayer();
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mp.prepare();
						mp.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					b = true;
					break;

				}
			
		}

		return b;
	}

	// Asks whether to save the picture; mode 1 leaves the activity afterwards.
	public void showSaveConfirmationDialog(final int mode) {
		// Mode 1 is used by the back handler. The dialog's own back and cancel paths write the
		// colors that the back handler cleared back to the preferences.
		confirmationDialog = new Dialog(context) {
			private Dialog dial = this;
			// An empty onStop, so nothing runs when the dialog stops.
			@Override
			public void onStop() {
				
			}
			
			@Override
			@SuppressLint("CommitPrefEdits")
			public void onBackPressed() {
				SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor edit = settings.edit();
		        edit.putString(SETTINGS_TAG_COLOR_FILL, fillColor);
		        edit.putString(SETTINGS_TAG_COLOR_PENCIL, pencilColor);
		        edit.commit();					
		       
				dial.dismiss();
				
				return;
			}
			
			@Override
			public void onCreate(Bundle InstanceState) {
				setContentView(R.layout.save_image_dialog);
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				Typeface tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(),"fonts/segoeprb.ttf");
				} catch (Exception e) {}
				TextView tv1 = (TextView)findViewById(R.id.buy_dialog_tv1);
				TextView tv2 = (TextView)findViewById(R.id.buy_dialog_tv2);
				TextView tv3 = (TextView)findViewById(R.id.buy_dialog_tv3);
				if (tf != null) {
					tv1.setTypeface(tf);
					tv2.setTypeface(tf);
					tv3.setTypeface(tf);
				}
				tv1.setText(R.string.cSAVE_IMAGE_QUESTION);
				tv2.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);

				tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(),"fonts/comic.ttf");
				} catch (Exception e) {}
				
				Button btnYes = (Button)findViewById(R.id.buy_button_yes);
				btnYes.setText(R.string.cYES);
				Button btnNo = (Button)findViewById(R.id.buy_button_no);
				btnNo.setText(R.string.cNO);
				Button btnCancel = (Button)findViewById(R.id.buy_button_cancel);
				btnCancel.setText(R.string.cCANCEL);
				
				if (tf != null) {
					btnYes.setTypeface(tf);
					btnNo.setTypeface(tf);
					btnCancel.setTypeface(tf);
				}
				
				btnYes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Yes saves and, in mode 1, navigates as goBack does; No navigates without
						// saving.
						surface.saveImage();
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						confirmationDialog=null;
						save.setEnabled(false);
						isSurfaceChanged = false;
						
						if(mode==1){
							if(getIntent().getExtras().getString("from").equals("ColoringBookActivity")) {
								startActivity(new Intent(DrawingActivity.this,ColoringBookActivity.class));
							} else if(getIntent().getExtras().getString("from").equals("GalleryActivity")) {
								startActivity(new Intent(DrawingActivity.this,GalleryActivity.class));
							} else {
								Intent i = new Intent(DrawingActivity.this,ProjectListActivity.class);
								i.putExtra("category", category);
								startActivity(i);
							}
							if(!("easter".equals("christmas"))){
							BackgroundMusic.pause();
							BackgroundMusic.setMusic(R.raw.background_music);
						}
							finish();
						}
						
						
					}
				});
				
				btnNo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						dial.dismiss();
						confirmationDialog=null;
						
						if(mode==1){
							ClickSound.play(context, R.raw.button);
							if(getIntent().getExtras().getString("from").equals("ColoringBookActivity")) {
								startActivity(new Intent(DrawingActivity.this,ColoringBookActivity.class));
							} else if(getIntent().getExtras().getString("from").equals("GalleryActivity")) {
								startActivity(new Intent(DrawingActivity.this,GalleryActivity.class));
							} else {
								Intent i = new Intent(DrawingActivity.this,ProjectListActivity.class);
								i.putExtra("category", category);
								startActivity(i);
							}
							if(!("easter".equals("christmas"))){
							BackgroundMusic.pause();
							BackgroundMusic.setMusic(R.raw.background_music);
						}
							finish();
							
						}
						
					}
				});
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						confirmationDialog=null;
						
						SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
				        SharedPreferences.Editor edit = settings.edit();

						// Cancel also records the current color under a separate key before
						// restoring the pencil and fill colors.
						edit.putString("obsolete_lastColor", color);
				        edit.putString(SETTINGS_TAG_COLOR_FILL, fillColor);
				        edit.putString(SETTINGS_TAG_COLOR_PENCIL, pencilColor);
				        edit.commit();		
						
				        return;  
					}
				});
				
			}
			
		};
		// The title bar has to be removed before show.
		confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!isFinishing()) confirmationDialog.show();
		
	}
	
	@Override
	public void onStart() {
		Log.d("DrawingActivity","onStart");
		super.onStart();
		
	}

	@Override
	public void onStop() {
		Log.d("DrawingActivity","onStop"); 
		super.onStop();
	}

	public void resetZoom() {
		// The icon change is posted to the UI thread, so this can be called from another thread.
		tool = lastTool;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				zoom.setBackgroundResource(R.drawable.zoom_in);	
			}
			
		});
	}	
	
	private void nextPicture(Context context)
	{
		Log.d("DrawingActivity", "starting DrawingActivity");
		
		isSurfaceChanged = false;
		// Unsaved strokes are discarded without the save prompt when moving to another picture.
		surface.filename = null;
		surface.sEditBitmap = null;
		
		Project nextProject = null;
		
		ArrayList<Project> p; 
		p = App.projectList.get(App.getCategoryIndex(category));
		boolean isNext = false;	
		
		while(!isNext)
		{
		
		// Finds tmpProject in the category list and takes the next one, wrapping to the first
		// after the last. For [A,B,C] with C current, A is chosen. A candidate with orientation 1
		// while the screen is not portrait becomes tmpProject and is skipped, so the search
		// carries on from it.
		for(int i=0;i<p.size();i++)
		{
			if(p.get(i).getName().equals(tmpProject.getName()))
			{
				if(i==p.size()-1)
					{
					if (p.get(0).getOrientation() == 1 &&
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != OrientationManager.getScreenOrientation((Activity) context)) {
						tmpProject = p.get(0);
					} else {
						nextProject = p.get(0);
						isNext = true;
					}
					
				}
				else
				{
					if (p.get(i + 1).getOrientation() == 1 &&
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != OrientationManager.getScreenOrientation((Activity) context)) {
					
					tmpProject = p.get(i + 1);
				} else {
					nextProject = p.get(i + 1);
					isNext = true;
				}
			}
			}
		}
		}
				
		try {
			Thread.sleep(120);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Bundle extras = new Bundle();


		extras.putString("category", nextProject.getCategory());
		extras.putString("name", nextProject.getName());
		// "from" is set to the project list, so back from the new picture returns there.
		extras.putString("from", "ProjectListActivity");

		// resetting interface
		save.setEnabled(false);
		
		if(surface.matrix!=null){
			// RESET ZOOM
			surface.matrix = null;
			zoom.setBackgroundResource(R.drawable.button_zoom_in);
		}
		surface.removeRect();
		
		// The old surface is paused and destroyed, and initializeSurface reloads it. That also
		// sets tmpProject to the chosen project for the next search.
		surface.pause();
		surface.destroy();
		initializeSurface(extras);		
		surface.resume();
	}

	private void prevPicture(Context context) {
		
		
		Log.d("DrawingActivity", "starting DrawingActivity");
		
		isSurfaceChanged = false;
		surface.filename = null;
		surface.sEditBitmap = null;
		
		Project previousProject = null;
		
		ArrayList<Project> p; 
		p = App.projectList.get(App.getCategoryIndex(category));
		boolean isPrev = false;	
		
		while(!isPrev)
		{
		
		// Mirrors nextPicture: it takes the previous project, wraps to the last from the first,
		// and skips portrait-only pictures while the screen is not portrait.
		for(int i=0;i<p.size();i++)
		{
			if(p.get(i).getName().equals(tmpProject.getName()))
			{
				if(i==0)
					{
					if (p.get(p.size() - 1).getOrientation() == 1 &&
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != OrientationManager.getScreenOrientation((Activity) context)) {
						tmpProject = p.get(p.size() - 1);
					} else {
						previousProject = p.get(p.size() - 1);
						isPrev = true;
					}
					
				}
				else
				{
					if (p.get(i - 1).getOrientation() == 1 &&
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != OrientationManager.getScreenOrientation((Activity) context)) {
					
					tmpProject = p.get(i - 1);
				} else {
					previousProject = p.get(i - 1);
					isPrev = true;
				}
			}
			}
		}
		}
				
		try {
			Thread.sleep(120);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Bundle extras = new Bundle();


		extras.putString("category", previousProject.getCategory());
		extras.putString("name", previousProject.getName());
		extras.putString("from", "ProjectListActivity");

		// resetting interface
		save.setEnabled(false);
		
		if(surface.matrix!=null){
			// RESET ZOOM
			surface.matrix = null;
			zoom.setBackgroundResource(R.drawable.button_zoom_in);
		}
		surface.removeRect();
		
		surface.pause();
		surface.destroy();
		initializeSurface(extras);		
		surface.resume();
		
	}

}
