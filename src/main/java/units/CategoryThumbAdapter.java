/*
 * Supplies one cell per category, each with a colored background, a localized title with the item
 * count and a thumbnail loaded from assets. getView builds each cell from the category at its
 * position, using Config for the background color index and BitmapLoader for both images. After
 * setDestroyed(true), getView returns null instead of a view.
 */
package units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fingerpen.easter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CategoryThumbAdapter extends BaseAdapter {
    private Context context;
    private Integer[] itemsbg;
    private ArrayList<Category> categories;

    private boolean isDestroyed = false;
    private int projectbgid;
    private Typeface tf;
    private LruCache<String, Bitmap> mMemoryCache;

    public CategoryThumbAdapter(Context cont, ArrayList<Category> categories) {
        this.context = cont;
        // Copies the list, so later changes to the caller's list do not show in this adapter.
        this.categories = new ArrayList<>(categories);
        // Eight backgrounds. Config.getCategoryColor must return a value from 0 to 7, or the
        // lookup in getView throws ArrayIndexOutOfBoundsException.
        itemsbg = new Integer[8];
        itemsbg[0] = R.drawable.category_item_blue;
        itemsbg[1] = R.drawable.category_item_green;
        itemsbg[2] = R.drawable.category_item_light_blue;
        itemsbg[3] = R.drawable.category_item_red;
        itemsbg[4] = R.drawable.category_item_orange;
        itemsbg[5] = R.drawable.category_item_pink;
        itemsbg[6] = R.drawable.category_item_light_pink;
        itemsbg[7] = R.drawable.category_item_yellow;

        // Loaded once per adapter from the asset font file and shared by every title.
        tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/comic.ttf");
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Capacity is one hundredth of the heap limit, in KB; for example, a 64 MB limit gives 655
        // KB.
        final int cacheSize = maxMemory / 100;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // An entry's size is the bitmap's length after PNG compression, in KB, which
                // matches the KB units of the capacity.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
                return bao.toByteArray().length / 1024;
            }
        };
    }

    public int getCount() {
        return categories.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (isDestroyed)
            return null;
        ImageView picView, picViewBg, picViewLock;
        TextView strView;
        RelativeLayout itemHolder;

        if (convertView == null) {
            itemHolder = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.category_item, null);
            picViewBg = (ImageView) itemHolder.findViewById(R.id.ivbg);
            picViewLock = (ImageView) itemHolder.findViewById(R.id.ivlock);
            picView = (ImageView) itemHolder.findViewById(R.id.iv1);
            strView = (TextView) itemHolder.findViewById(R.id.tv);
            picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Log.d("CTA", position + "first if");
        } else {
            itemHolder = (RelativeLayout) convertView;
            itemHolder = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.category_item, null);
            picView = (ImageView) itemHolder.findViewById(R.id.iv1);
            picViewBg = (ImageView) itemHolder.findViewById(R.id.ivbg);
            picViewLock = (ImageView) itemHolder.findViewById(R.id.ivlock);
            strView = (TextView) itemHolder.findViewById(R.id.tv);
        }
        // The background index comes from the category name, and the drawable is decoded fresh for
        // every cell with BitmapLoader's static defaults.
        projectbgid = Config.getCategoryColor(categories.get(position).getName());
        picViewBg.setImageBitmap(BitmapLoader.getBitmapFromDrawable(context, itemsbg[projectbgid]));
        strView.setTypeface(tf);
        // The category name doubles as a string resource name. If no such resource exists,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(categories.get(position).getName(), "string", context.getPackageName());
        // For example, the label "Animals" with a count of 5 shows as "Animals (5)".
        strView.setText(context.getString(resId) + " (" + categories.get(position).count + ")");

        // The lock icon is hidden for every category.
        picViewLock.setVisibility(View.GONE);

        InputStream ims = null;
        AssetManager assetManager = context.getAssets();
        try {
            // The thumbnail path is projects/<name>/<name>.png. If opening fails, the error is
            // printed and ims stays null when it is passed to the loader.
            ims = assetManager.open("projects/" + categories.get(position).getName() + "/" + categories.get(position).getName() + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The short 2 picks the explicit-scale overload, so thumbnails decode at half width and
        // half height whatever BitmapLoader's defaults are.
        picView.setImageBitmap(BitmapLoader.getBitmapFromInputStream(context, ims, (short) 2));

        // Tagging the cell with the category name lets any code holding the view tell which
        // category it shows.
        itemHolder.setTag(categories.get(position).getName());
        return itemHolder;
    }

    public void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }
}
