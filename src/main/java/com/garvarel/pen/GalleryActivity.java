/*
 * Shows the saved drawings from a storage folder as a grid of thumbnails, opening a full-screen
 * slider on tap and a share/delete menu on long press. onCreate sets up analytics, the market
 * connection, optional ads, the header bitmap and the grid. readImages fills the images list that
 * both the adapter and the slider read, and refresh rebuilds the adapter from it after a deletion.
 * openedPosition tracks which slider picture is open so onSaveInstanceState can store it and
 * onCreate can reopen it. Purchase callbacks restart the activity so the ad flag is read again.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fingerpen.easter.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

import payments.BuyActivity;
import payments.PaymentsInterface;

import units.App;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.ClickSound;
import units.Config;
import units.GalleryThumbAdapter;
import units.ImageSliderDialog;
import units.MarketFactory;
import units.Pair;
import units.SecurePreferences;
import units.Stroke;

public class GalleryActivity extends Activity implements BuyActivity{
	
	/**
	 * deleted is set by delete and checked when the slider closes, so the grid reloads once more;
	 * pendingPublishReauthorization is only written into the saved state.
	 */
	private boolean deleted = false,pendingPublishReauthorization = false;
        /**
         * -1 means no slider is open; otherwise it is the index into images the slider was opened
         * at.
         */
        private int openedPosition=-1;
	private ArrayList<String> images;
	/**
	 * Static so the two static visible-position getters can reach it without an instance; it holds
	 * the grid of the most recently created activity.
	 */
	private static GridView gridView;
	private GalleryThumbAdapter adapter;
	private Context context;
	private SharedPreferences settings;
	private Stroke Label;
	private Dialog actionDialog,confirmationDialog;
	/**
	 * Set by the long-click listener so the click that follows a long press does not also open the
	 * slider.
	 */
	private boolean onLongKey;
	private RelativeLayout layout;
	private ImageView iv1,ivbg;
	private Bitmap bLayout,header,logo;
	private View tmpView;
    private ImageSliderDialog sliderDialog;
    private LinearLayout adContainer;
    private SecurePreferences securePreferences;
    boolean showAds;
    /**
     * Public and static, and replaced with a new market object on every onCreate.
     */
    public static PaymentsInterface marketUI;
    private AdView mAdView;//googleAds
    private Tracker track;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		track = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerName.APP_TRACKER);
		track.enableAdvertisingIdCollection(true);
		track.enableExceptionReporting(true);    
		track.setScreenName(GalleryActivity.class.getCanonicalName());
		track.send(new HitBuilders.AppViewBuilder().build());
        
        App.prepare(this);
        context = this;
        marketUI = MarketFactory.createMarket(context);
        // The connection is opened here and again in onStart and onResume, and closed in onStop
        // and onDestroy.
        marketUI.connect(true);
        App.setLocale(this);
        setContentView(R.layout.gallery_activity);

        //init secure preferences
        securePreferences = new SecurePreferences(this, getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true);
        
        //initialize ads
	    showAds = securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
	    
	    if (showAds) {
		    	// google ads
		        mAdView = (AdView) findViewById(R.id.ad_view);
		        AdRequest.Builder mAdRequestBuilder = new AdRequest.Builder();
		        Bundle bundle = new Bundle();
		        // The extras bundle is attached to the request through AdMobAdapter, so it travels
		        // with every ad load built here.
		        bundle.putBoolean("is_designed_for_families", true);
		        mAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
		        // Guarded because findViewById returns null when the layout has no ad_view.
		        if(mAdView != null) mAdView.loadAd(mAdRequestBuilder.build());
	    }	    
	    
        //initialize layout
        layout = (RelativeLayout) findViewById(R.id.my_gallery_container);
	    // Kept in a field, not only in the drawable, so onDestroy can recycle it after clearing
	    // the background.
	    bLayout = BitmapLoader.getBitmapFromDrawable(this, R.drawable.project_list_bg, Bitmap.Config.ARGB_8888);
	    Drawable drawable = new BitmapDrawable(bLayout);
		layout.setBackgroundDrawable(drawable);
		iv1 = (ImageView) findViewById(R.id.iv1);

		// The header text is drawn into a bitmap; width comes from the headerWidth dimension and
		// height is fixed at 100.
		Label = new Stroke(this,getResources().getString(R.string.cGALLERY));
        //setting text size, width and stroke for the header label
        int textSize             = this.getResources().getDimensionPixelSize(R.dimen.headerTextSize);
        int headerContainerWidth = this.getResources().getDimensionPixelSize(R.dimen.headerWidth);
        int strokeSize           = this.getResources().getDimensionPixelSize(R.dimen.headerStrokeSize);
        Label.setTextSize(textSize);
        Label.setStroke(strokeSize);
        Label.setScreenDisplay(headerContainerWidth, 100);
        header = Label.getBitmap();
        iv1.setImageBitmap(header);
        
        ivbg = (ImageView) findViewById(R.id.ivbg);
	    logo = BitmapLoader.getBitmapFromDrawable(this, R.drawable.logo);
	    ivbg.setImageBitmap(logo);
	    // The logo is loaded and set but starts hidden.
	    ivbg.setVisibility(View.INVISIBLE);

        images = new ArrayList<String>();
        gridView = (GridView) findViewById(R.id.grid);
        settings=getSharedPreferences("settings", Context.MODE_PRIVATE);
        // readImages assigns a new list before reading the folder, so if it throws, images still
        // holds a non-null (possibly empty) list for the adapter.
        try {
    		readImages();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        for(String i: images) Log.d("GalleryActivity","IMAGES: "+i);
                
        adapter= new GalleryThumbAdapter(this,images);
        // "swdp" defaults to 320 when unset, so screens with no stored value take this branch.
        if (settings.getInt("swdp", 320) <= 620) {
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		// applyDimension converts dp to pixels; for example 220dp at a density of 2.0
        		// gives 440 px.
        		gridView.setColumnWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics())));
        	} else {
        		gridView.setColumnWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics())));
        	}
        }
        // Applied after the branch above, so this resource width is the column width in effect on
        // every screen.
        gridView.setColumnWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.gallery_item_width)));
        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A long press fires both listeners; this check swallows the trailing click, and
                // the flag is reset either way.
                if (!onLongKey) {
                    ClickSound.play(context, R.raw.button);
                    showSliderDialog(position);
                }
                onLongKey = false;
            }
        });
        
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,int position, long id) {
                ClickSound.play(context, R.raw.button);
                onLongKey=true;
                Log.d("GalleryActivity", "VIEW TAG: "+v.getTag());
                showImageActionDialog(v);
                // Returning false leaves the event unconsumed, which is why onItemClick still runs
                // and must check onLongKey.
                return false;
			}
		});
        
        //reopen the slider at the saved position after recreation
        if(savedInstanceState!=null){
            // openedPosition is saved as -1 when no slider was open, and showSliderDialog ignores
            // negative positions, so nothing reopens in that case.
            openedPosition=savedInstanceState.getInt("position");
            showSliderDialog(openedPosition);
        }                         
    }

    /**
     * Lets other code move the remembered slider position so a recreation reopens at that index.
     */
    public void setOpenedPosition(int pos){
        openedPosition=pos;
    }
    
    /**
     * Negative positions are ignored, which covers the -1 restored when no slider was open.
     */
    private void showSliderDialog(int position){
        if(position>=0){
            sliderDialog=new ImageSliderDialog(context,R.style.full_screen_dialog,images,position);
            sliderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				// A delete made while the slider was open reloads the grid only once the
    				// slider closes.
    				if(deleted)	{
    					refresh();
    					deleted = false;
    				}
                    openedPosition=-1;
                    sliderDialog=null;
    			}
    		});
    		// Recorded before show so a state save while the slider is up keeps this position.
    		openedPosition=position;
            sliderDialog.show();
        }
    } 
    
    private boolean destroyed=false;
	private long mLastClickTime  = 0;
    
    /**
     * Rebuilds images from the folder: the root is external storage when mounted, else the app's
     * files directory; entries are sorted by Pair's ordering, and only paths splitting into
     * exactly three parts on '-' are kept.
     */
    private void readImages() throws Exception {
	    images = new ArrayList<String>();
		String root_sd = "";
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
		    root_sd = Environment.getExternalStorageDirectory().toString();
		} else {
			// Appending the File to an empty string yields its path text.
			root_sd = root_sd + context.getFilesDir();
		}
	    File folder = new File(root_sd+"/FingerPenEaster/");
	    File[] lista = folder.listFiles();
	       
	    // Each file is wrapped in a Pair so Arrays.sort can use Pair's ordering; the sorted files
	    // are then copied back into lista in order.
	    Pair[] pairs = new Pair[lista.length];
		for (int i = 0; i < lista.length; i++) {
		    pairs[i] = new Pair(lista[i]);
		}
		Arrays.sort(pairs);    	
		for (int i = 0; i < lista.length; i++) {
		    lista[i] = pairs[i].f;
		}    	
	    
	    Log.d("GalleryActivity","LIST: "+lista[0].toString());
	    for(int i=0;i<lista.length;i++){
        	// The split runs on the whole path, not just the name, so any hyphen in the folder
        	// path counts too; for example "/x/a-b-c.png" gives 3 parts and is kept, "/x/a-b.png"
        	// gives 2 and is dropped.
        	if(lista[i].toString().split("-").length==3){
        		images.add(lista[i].toString());
        	}        	
    	}		
	}
    
    /**
     * Returns 0 when no grid has been created yet.
     */
    public static int getFirstVisiblePosition() {    	
		if (gridView != null) {
			return gridView.getFirstVisiblePosition();
		}
		else return 0;
	}
	public static int getLastVisiblePosition() {    	
		if (gridView != null) {
			return gridView.getLastVisiblePosition();
		}
		else return 0;
	}

	@Override
    public void onResume() {
	    super.onResume();
	    
	    // The ad view is resumed and paused in step with the activity.
	    if(mAdView != null) mAdView.resume();

	    adContainer = (LinearLayout) findViewById(R.id.AdContainer);

	    BackgroundMusic.onResume(this);
	    marketUI.connect(true);
	  }
	
	@Override
	public void onPause(){
		if(mAdView != null) mAdView.pause();
		
		super.onPause();
		
		adapter.clearCache();
		
		BackgroundMusic.onPause(this);
	}	

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onDestroy() {
		Log.d("GalleryActivity", "onDestroy");
		
		destroyed = true;
		
		// Views release the bitmaps before they are recycled below, so nothing draws a recycled
		// bitmap.
		if (layout != null) {
        	layout.setBackgroundResource(0);
        }
           
        if (iv1 != null) iv1.setImageBitmap(null);
        if (ivbg != null) ivbg.setImageBitmap(null);
	    if (bLayout != null && !bLayout.isRecycled()) bLayout.recycle();
	    bLayout = null;
	    if (header != null && !header.isRecycled()) header.recycle();
	    header = null;
	    if (logo != null && !logo.isRecycled()) logo.recycle();
	    logo = null;
		// Open dialogs are dismissed so their windows do not outlive the activity.
		if (actionDialog != null) actionDialog.dismiss();
		
		if (confirmationDialog != null) confirmationDialog.dismiss();
		confirmationDialog = null;
		
		if (sliderDialog != null) sliderDialog.dismiss();
		sliderDialog = null;
		
		//google ads
		if(mAdView != null) {
		    mAdView.destroy();
		}

                  super.onDestroy();
                  // Disconnects after super.onDestroy; onStop has usually disconnected already.
                  marketUI.disconnect();
    }
	
    @Override
	public void onStart() {
	    super.onStart();
        // Reconnects on every start because onStop disconnects.
        marketUI.connect(true);
	}

	@Override
    public void onStop() {
        super.onStop();
        marketUI.disconnect();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
        // Saves -1 when no slider is open, which onCreate then ignores.
        outState.putInt("position", openedPosition);
    }
    
    @Override
    public void onBackPressed() {
    	// Back always starts ColoringBookActivity and finishes this one instead of returning to
    	// the previous screen.
    	Intent intent = new Intent(this, ColoringBookActivity.class);
        startActivity(intent);
        finish();
    }
    
    private void share(String filename) {
    	File	f=new File(filename);
        Uri uri=Uri.fromFile(f);
        
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		sharingIntent.setType("image/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		BackgroundMusic.pause();
		
		startActivity(Intent.createChooser(sharingIntent, "Share via")); 

    }
    
    /**
     * After deleting, the list is rebuilt from the folder, so it reflects what is actually on
     * disk; deleted makes an open slider refresh again when it closes.
     */
    private void delete(String filename) {    	
    	File f=new File(filename);
        f.delete();
		try {
	 		readImages();
		} catch (XmlPullParserException e) {
	 		e.printStackTrace();
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 	}

		deleted = true;
		refresh();   
    }
    
    /**
     * Reads the folder again and gives the grid a new adapter instead of updating the old one;
     * invalidateViews forces the cells to redraw.
     */
    public void refresh() {
    	try {
	 		readImages();
		} catch (XmlPullParserException e) {
	 		e.printStackTrace();
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 	}
    	
        adapter= new GalleryThumbAdapter(this,images);
        gridView.setAdapter(adapter);
        gridView.invalidateViews();
    }
	
	/**
	 * Tag is the image path to delete; dialog_tmp, if non-null, is another dialog closed along
	 * with this one on "yes".
	 */
	public void showDeleteConfirmationDialog(final String Tag, final Dialog dialog_tmp) {
    	Log.d("GalleryActivity", "TAG IN DELETE: "+Tag);
		confirmationDialog = new Dialog(context) {
			private Dialog dial = this;
			@Override
			public void onCreate(Bundle SaveInstanceState) {				
				setContentView(R.layout.delete_image_dialog);

				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				// If a font asset fails to load, the exception is swallowed and the widgets keep
				// their default typeface.
				Typeface tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(), "fonts/segoeprb.ttf");
				} catch (Exception e) {}
				
				TextView tv1 = (TextView)findViewById(R.id.buy_dialog_tv1);
				if (tf != null) tv1.setTypeface(tf);
				tv1.setText(R.string.cSAVE_DELETE_IMAGE_QUESTION);
								
				tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
				} catch (Exception e) {}
				
				Button btnYes = (Button) findViewById(R.id.buy_button_yes);
				btnYes.setText(R.string.cYES);
				Button btnNo = (Button) findViewById(R.id.buy_button_no);
				btnNo.setText(R.string.cNO);
				if (tf != null) {
					btnYes.setTypeface(tf);
					btnNo.setTypeface(tf);
				}
				
				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ClickSound.play(context, R.raw.button);
						// All dialogs are closed and the field cleared before delete runs, which
						// rereads the folder and rebuilds the grid.
						if (dialog_tmp != null) dialog_tmp.dismiss();
						dial.dismiss();
						confirmationDialog = null;
						delete(Tag);
					}
				});
				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						confirmationDialog = null;
					}
				});
			}
			
			// Overridden with an empty body, so Dialog's own onStop does not run.
			@Override
			public void onStop() {}
		};
		confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmationDialog.show();
    }
	
	/**
	 * tmpView keeps the long-pressed cell so the button handlers can read its tag as the image
	 * path; each handler clears it after use.
	 */
	public void showImageActionDialog(View view) {
    	tmpView=view;
    	Log.d("GalleryActivity", "VIEW TAG: "+tmpView.getTag());
		actionDialog = new Dialog(this) {
			private Dialog dial = this;
			@Override
			public void onCreate(Bundle SaveInstanceState) {				
				setContentView(R.layout.save_image_dialog);

				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				Typeface tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(), "fonts/segoeprb.ttf");
				} catch (Exception e) {}
				
				TextView tv1 = (TextView)findViewById(R.id.buy_dialog_tv1);
				TextView tv2 = (TextView)findViewById(R.id.buy_dialog_tv2);
				TextView tv3 = (TextView)findViewById(R.id.buy_dialog_tv3);
				if (tf != null) {
					tv1.setTypeface(tf);
					tv2.setTypeface(tf);
					tv3.setTypeface(tf);
				}
				tv1.setText(R.string.cWHAT_TO_DO);
				tv2.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
								
				tf = null;
				try {
					tf = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
				} catch (Exception e) {}
				
				Button btnYes = (Button) findViewById(R.id.buy_button_yes);
				// The yes/no buttons of the shared layout act as share and delete; their text is
				// cleared so only the drawables show.
				btnYes.setBackgroundResource(R.drawable.button_share);
				btnYes.setText("");
				Button btnNo = (Button) findViewById(R.id.buy_button_no);
				btnNo.setText("");
				btnNo.setBackgroundResource(R.drawable.button_delete);
				Button btnCancel = (Button) findViewById(R.id.buy_button_cancel);
				btnCancel.setText(R.string.cCANCEL);
				if (tf != null) {
					btnYes.setTypeface(tf);
					btnNo.setTypeface(tf);
					btnCancel.setTypeface(tf);
				}
				
				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						actionDialog = null;
						share(""+tmpView.getTag());
						tmpView = null;
					}
				});
				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						actionDialog = null;
						// Passes null because this action dialog is already dismissed.
						showDeleteConfirmationDialog(""+tmpView.getTag(),null);
						tmpView = null;
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ClickSound.play(context, R.raw.button);
						dial.dismiss();
						tmpView = null;
						actionDialog = null;
					}
				});
			}			
		};
		actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		actionDialog.show();
    }

    @Override
    public void purchaseFailed() {
        Toast t = Toast.makeText(context, getResources().getString(R.string.cPURCHASE_FAILED), Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public void unlock() {
    	// Stores false, reads the flag back, and restarts with the same intent so onCreate skips
    	// the ad setup.
    	securePreferences.put(R.string.coloringbook_key_show_ads, false);
        showAds = securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
        Log.d("CorolringBookActivity", "czy reklamy amazon unlock" + showAds);
        finish();
        startActivity(getIntent());
        App.setNoOfPurchases(context);
    }

    @Override
    public void buyResult(int result) {
        // 100 restarts the activity like unlock, 101 shows the failure toast, and any other value
        // does nothing.
        if (result == 100) {
            finish();
            startActivity(getIntent());
            Log.d("ColoringBookActivity", "buy result");
            App.setNoOfPurchases(context);
        } else {
            if (result == 101) {
                Toast t = Toast.makeText(context, getResources().getString(R.string.cPURCHASE_FAILED), Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }
}
