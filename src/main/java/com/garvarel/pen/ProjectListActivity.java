/*
 * Shows one category's pictures in a grid beside the list of all categories, and routes a tap
 * either to the drawing screen or to a purchase through the market in marketUI. A tap on a
 * category calls showCategory, which rebuilds the grid. A tap on a picture calls openProject,
 * which checks the category's SKU. Purchase outcomes come back two ways: through the BuyActivity
 * callbacks, or through onActivityResult with request code 1001. Both refresh the grid so the buy
 * row drops out. The market is connected in onCreate, onStart and onResume, and disconnected in
 * onStop and onDestroy.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fingerpen.easter.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import payments.BuyActivity;
import payments.PaymentsInterface;

import units.App;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.CategoryThumbAdapter;
import units.ClickSound;
import units.Config;
import units.DatabaseHelper;
import units.MarketFactory;
import units.Project;
import units.ProjectThumbAdapter;
import units.SecurePreferences;

/**
 * The pictures of one category in a grid, with the list of categories beside it. While the
 * category is not bought the grid starts with the buy row.
 */
public class ProjectListActivity extends Activity implements BuyActivity {

	/**
	 * Name of the category the grid shows now; openProject and the purchase refreshes read it, and
	 * showCategory is the only place that sets it.
	 */
	private String category;
	private GridView gridView;
	private CategoryThumbAdapter categoryAdapter;
	private RelativeLayout layout;
	private Bitmap bLayout;
	private Context context;
	private SecurePreferences securePreferences;
	/**
	 * Replaced on every onCreate. The markets shown cast the context they get to BuyActivity, so
	 * creating it with this activity lets their answers reach buyResult, purchaseFailed and
	 * unlock.
	 */
	public static PaymentsInterface marketUI;
	private AdView mAdView;
	private Tracker track;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		track = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerName.APP_TRACKER);
		track.enableAdvertisingIdCollection(true);
		track.enableExceptionReporting(true);
		track.setScreenName(ProjectListActivity.class.getCanonicalName());
		track.send(new HitBuilders.AppViewBuilder().build());

		App.prepare(this);
		App.readCategories(this);
		context = this;
		// The market must exist before connect and before any tap reaches openProject, which calls
		// marketUI.buy.
		marketUI = MarketFactory.createMarket(context);
		marketUI.connect(true);
		App.setLocale(this);
		setContentView(R.layout.project_list);

		// The ads flag is read through SecurePreferences, with Config.SHOW_ADS_DEFAULT when it is
		// missing or unreadable. unlock writes false under the same key, so a restart skips
		// loading the ad.
		securePreferences = new SecurePreferences(this, getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true);
		if (securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT)) {
			mAdView = (AdView) findViewById(R.id.ad_view);
			if (mAdView != null) mAdView.loadAd(new AdRequest.Builder().build());
		}

		layout = (RelativeLayout) findViewById(R.id.project_list_container);
		// Kept in a field so onDestroy can detach and recycle this bitmap.
		bLayout = BitmapLoader.getBitmapFromDrawable(this, R.drawable.project_list_bg, Bitmap.Config.ARGB_8888);
		layout.setBackgroundDrawable(new BitmapDrawable(bLayout));

		gridView = (GridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ClickSound.play(context, R.raw.button);
				// The tapped cell's tag is taken as the picture name; the buy row's tag reaches
				// openProject as buyThisCategory.
				openProject((String) v.getTag());
			}
		});

		ListView categoriesView = (ListView) findViewById(R.id.categories);
		categoryAdapter = new CategoryThumbAdapter(this, App.categoryList);
		categoriesView.setAdapter(categoryAdapter);
		categoriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ClickSound.play(context, R.raw.button);
				showCategory((String) v.getTag());
			}
		});

		showCategory(getIntent().getStringExtra("category"));
	}

	// Fills the grid with the category's pictures, led by the buy row while it is not bought.
	private void showCategory(String name) {
		category = name;
		ArrayList<Project> projects = new ArrayList<Project>();
		// The placeholder project named buyThisCategory leads the list only while the SKU is not
		// bought. openProject recognises it by that name.
		if (!App.checkPurchasedEx(this, App.getCategoryByName(category).getSku())) {
			try {
				projects.add(new Project("<project><name>buyThisCategory</name></project>"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		projects.addAll(App.getListOfProjectsByCategoryName(category, false, false));
		// A fresh adapter on every call, so a refresh after a purchase re-reads the list and the
		// purchase state.
		gridView.setAdapter(new ProjectThumbAdapter(this, projects, category));
	}

	// A picture of a bought category opens in the drawing screen; anything else asks to buy it.
	private void openProject(String name) {
		String sku = App.getCategoryByName(category).getSku();
		// The name is checked first, so the buy row never opens the drawing screen, even once the
		// category is bought.
		if (!"buyThisCategory".equals(name) && App.checkPurchased(context, sku)) {
			Intent i = new Intent(context, DrawingActivity.class);
			i.putExtra("category", category);
			i.putExtra("name", name);
			i.putExtra("from", "ProjectListActivity");
			startActivity(i);
			// Finished so the drawing screen replaces this one; the drawing screen's back starts
			// this list again with the same category extra.
			finish();
		} else if (App.lockpurchase()) {
			Toast.makeText(context, getResources().getString(R.string.lockPurcharseAlert), Toast.LENGTH_SHORT).show();
		} else {
			marketUI.buy(sku);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code AndroidMarket passes to startIntentSenderForResult. The
		// productId field of the purchase JSON names the SKU that was bought.
		if (requestCode == 1001 && resultCode == RESULT_OK && data != null && data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
			try {
				String sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
				Log.d("ProjectListActivity", "bought " + sku);
				// The purchase is recorded and the count updated before the grid is rebuilt, so
				// showCategory already sees the category as bought and leaves out the buy row.
				new DatabaseHelper(context).updatePurchase(sku);
				App.setNoOfPurchases(context);
				showCategory(category);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void buyResult(int result) {
		// 100 means bought and 101 means failed; any other code is ignored.
		if (result == 100) {
			App.setNoOfPurchases(context);
			showCategory(category);
		} else if (result == 101) {
			purchaseFailed();
		}
	}

	@Override
	public void purchaseFailed() {
		Toast.makeText(context, getResources().getString(R.string.cPURCHASE_FAILED), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void unlock() {
		// Ads are turned off, then the screen is restarted with the same intent, so onCreate runs
		// again with the new flag and keeps the same category.
		securePreferences.put(R.string.coloringbook_key_show_ads, false);
		finish();
		startActivity(getIntent());
		App.setNoOfPurchases(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called again on start and resume; AndroidMarket binds only while mBound is false, so the
		// repeats don't bind twice.
		marketUI.connect(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) mAdView.resume();
		BackgroundMusic.onResume(this);
		marketUI.connect(true);
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, while the activity is still fully active.
		if (mAdView != null) mAdView.pause();
		super.onPause();
		BackgroundMusic.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		marketUI.disconnect();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ColoringBookActivity.class));
		finish();
	}

	@Override
	public void onDestroy() {
		categoryAdapter.setDestroyed(true);
		// The background is detached before the bitmap is recycled, so the layout never holds a
		// recycled bitmap.
		if (layout != null) layout.setBackgroundResource(0);
		if (bLayout != null && !bLayout.isRecycled()) bLayout.recycle();
		bLayout = null;
		if (mAdView != null) mAdView.destroy();
		super.onDestroy();
		// The market connection is released even when onStop was not reached first.
		marketUI.disconnect();
	}
}
