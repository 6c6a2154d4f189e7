/*
 * Builds the grid cells for the projects of one category. Each cell shows a shared background in
 * the category colour, the thumbnail loaded from assets by Universal Image Loader and a music
 * marker when the first picture element has a sound. A project named "buyThisCategory" becomes a
 * purchase cell instead, which is hidden once the category is both unlocked and extended. The
 * constructor sets up the global ImageLoader, the background palette and the font. getView reuses
 * cells and tags each one with its project name.
 */
package units;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fingerpen.easter.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/** 
 *  Project Menu Layout interaction class
 *  
 */
public class ProjectThumbAdapter extends BaseAdapter {

	private Context context;
	
	private ArrayList<Project> projects;
	private String mCategory;
	private SharedPreferences settings;		
	private Typeface tf;
	

    /**
     * Eight background drawables, indexed by the category colour number in projectbgid.
     */
    private Integer[] projectitemsbg;
    private int projectbgid=0;
    /**
     * Decoded on the first getView call and then shared by every cell.
     */
    private Bitmap background;

	public ProjectThumbAdapter(Context c, ArrayList<Project> projectList, String category){
		  // Thumbnails are cached in memory, downsampled by powers of two, decoded as ARGB_4444
		  // and faded in over 500 ms.
		  DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
          .cacheInMemory(true)           
          .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)           
          .bitmapConfig(Bitmap.Config.ARGB_4444)
          .displayer(new FadeInBitmapDisplayer(500))           
          .build();
		  
		  ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(c)
	      .defaultDisplayImageOptions(displayImageOption)
	      .writeDebugLogs()
	      .build();
		  // Sets up the process-wide ImageLoader singleton that getView and getImageLoader use.
		  ImageLoader.getInstance().init(imageLoaderConfiguration);
		  
        projectitemsbg = new Integer[8];
        
        projectitemsbg[0] = R.drawable.project_item_bg_blue;
        projectitemsbg[1] = R.drawable.project_item_bg_green;
        projectitemsbg[2] = R.drawable.project_item_bg_light_blue;
        projectitemsbg[3] = R.drawable.project_item_bg_red;
        projectitemsbg[4] = R.drawable.project_item_bg_orange;
        projectitemsbg[5] = R.drawable.project_item_bg_pink;
        projectitemsbg[6] = R.drawable.project_item_bg_light_pink;
        projectitemsbg[7] = R.drawable.project_item_bg_yellow;
        
		// Must fall in 0..7 to index projectitemsbg in getView.
		projectbgid = Config.getCategoryColor(category);
		
		
			context=c;
			// Copied, so later changes to the caller's list do not change this adapter's count.
			projects = new ArrayList<Project>(projectList);
			mCategory = category;
			settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			settings.getInt("swdp", 320);
			// Font used only for the purchase text on the "buyThisCategory" cell.
			tf = Typeface.createFromAsset(context.getAssets(), "fonts/segoeprb.ttf");
	}
	@Override
	public int getCount() {
		return projects.size();
	}
	@Override
	public Object getItem(int arg0) {
		// Items are not exposed; each cell's view tag carries the project name instead.
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgViewSquare, imgViewPicture, imgViewMusic, imgViewNew, imgViewLock;		
		TextView textViewBuy;
		RelativeLayout vg;
		
		// A new cell is inflated without a parent; otherwise the recycled cell is reused below.
		if (convertView == null) { 
			vg = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.project_item, null);
			
			
        }
		else {
			vg = (RelativeLayout) convertView;
			imgViewPicture = (ImageView) vg.findViewById(R.id.iv1);				
			// Clears the recycled cell's old thumbnail so it is not shown while the new image
			// loads.
			imgViewPicture.setImageBitmap(null);			
		}
		
		
		imgViewSquare = (ImageView) vg.findViewById(R.id.ivbg);
		imgViewPicture = (ImageView) vg.findViewById(R.id.iv1);		
		imgViewLock = (ImageView) vg.findViewById(R.id.ivlock);
		textViewBuy = (TextView) vg.findViewById(R.id.buyThisCategory);
		
		// unlocked but not extended: show the no-ads text instead
		boolean isExtended = App.checkPurchasedEx(context, App.getCategoryByName(mCategory).getSku()); 
		// Both purchase states are checked against the category's SKU on every getView call.
		boolean isCategoryUnlocked = App.checkPurchased(context, App.getCategoryByName(mCategory).getSku());
		if(!isExtended && isCategoryUnlocked){
			textViewBuy.setText(R.string.cNO_ADS);
		}
		
		imgViewNew = (ImageView) vg.findViewById(R.id.ivnew);

		imgViewMusic = (ImageView) vg.findViewById(R.id.ivmusic);		

		if(background == null){
			// Decoded from the drawable picked by the category colour.
			background = BitmapLoader.getBitmapFromDrawable(context, projectitemsbg[projectbgid]);
		}
		
		imgViewSquare.setImageBitmap(background);
		imgViewPicture.setImageBitmap(null);

		
		if(projects.get(position).getName().equals("buyThisCategory")){
			if(isExtended && isCategoryUnlocked){
				// Both purchases made: the purchase cell is hidden.
				vg.setVisibility(View.GONE);
			}else{
				textViewBuy.setTypeface(tf);
				textViewBuy.setVisibility(View.VISIBLE);
			}
			
			imgViewNew.setVisibility(View.GONE);
			
			// The tag marks the purchase cell apart from project cells, which carry their own
			// names.
			vg.setTag("buyThisCategory");
		}else{	
			// INVISIBLE keeps the text's layout space, while GONE on the other markers removes
			// theirs.
			textViewBuy.setVisibility(View.INVISIBLE);

			imgViewLock.setVisibility(View.INVISIBLE);			
			imgViewNew.setVisibility(View.GONE);
			if(projects.get(position).getPictureElements().size()>0){
				// The music marker shows only when the first picture element has a non-empty sound
				// file name.
				if(!projects.get(position).getPictureElements().get(0).getSoundFileName().equals("")){
					imgViewMusic.setVisibility(View.VISIBLE);
				}else{
					imgViewMusic.setVisibility(View.GONE);
				}
				Log.d("mCategory", mCategory);
			}else{
				imgViewMusic.setVisibility(View.GONE);
			}
		
			vg.setTag(projects.get(position).getName());	

			ImageLoader.getInstance().displayImage("assets://projects/"+mCategory+"/"+ projects.get(position).getImageFileName(), imgViewPicture);
		}
		
		return vg;
	}	
	
	/**
	 * @return the imageLoader
	 */
	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}
	
}
