/*
 * Supplies square ImageViews for a gallery grid, one per file path in a copied list, and fills
 * them with thumbnails decoded off the UI thread. getView sizes each view from a stored
 * smallest-width dp value and the orientation, then starts a LoadImage task with the view and its
 * position. The task tags the view with its path, then takes the bitmap from the cache or decodes
 * it through BitmapLoader and caches it. onPostExecute sets the bitmap only if the position is
 * still inside GalleryActivity's visible range and the tag still matches. All tasks share one
 * LruCache measured in kilobytes, and clearCache empties it.
 */
package units;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvarel.pen.GalleryActivity;
import com.fingerpen.easter.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class GalleryThumbAdapter extends BaseAdapter {

	private Context context;
	private int swdp;
	private ArrayList<String> images;
	private LruCache<String, Bitmap> mMemoryCache;
	private int lastChoice = 3;
	private ArrayList<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

	public GalleryThumbAdapter(Context c, ArrayList<String> items) {
		context = c;
		// Copying the list means later changes to the caller's list do not shift positions;
		// getCount follows this copy.
		images = new ArrayList<String>(items);
		// Read once, with 320 as the default when nothing is stored; getView picks its size
		// bracket from it.
		swdp = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("swdp", 320);
		// Get the Max available memory in kilobytes
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use a hundredth of available memory for caching
		final int cacheSize = maxMemory / 100;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// An entry's size is its PNG-compressed byte count divided by 1024, which matches
				// the kilobyte units of cacheSize rather than the bitmap's size in memory.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
				return bao.toByteArray().length / 1024;
			}
		};

	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int i) {
		// Neither item nor id carries data, so views are tied to items only by position.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ImageView imageView;
		if (view == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, 250));
			imageView.setBackgroundColor(Color.parseColor(Config.COLOR_00ffff));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(35, 20, 35, 30);
			imageView.setBackgroundResource(R.drawable.gallery_item_bg);

			

		} else {
			imageView = (ImageView) view;
		}

		// Clearing first keeps a recycled view from showing the previous position's thumbnail
		// while the new task runs.
		imageView.setImageBitmap(null);

		float ppx;
		Resources r = context.getResources();
		// Example: swdp 320 gives 145 dp, and swdp 500 gives 220 dp in portrait or 190 dp in
		// landscape; at density 2.0, 145 dp becomes 290 px.
		if (swdp <= 384)
			ppx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
		else if (swdp <= 620) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				ppx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, r.getDisplayMetrics());
			else
				ppx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, r.getDisplayMetrics());
		} else
			ppx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, r.getDisplayMetrics());

		imageView.getLayoutParams().width = Math.round(ppx);
		imageView.getLayoutParams().height = Math.round(ppx);

		// If the executor rejects the task, the view is returned without an image.
		try {
			AsyncTask at = new LoadImage();
			at.execute(imageView, i);
			asyncTasks.add(at);
		} catch (RejectedExecutionException e) {

		}

		return imageView;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept, and later ones for that key are dropped.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	private class LoadImage extends AsyncTask<Object, Void, Bitmap> {
		private ImageView image;
		private int pos;

		@Override
		protected Bitmap doInBackground(Object... param) {
			Bitmap bitmap = null;
			try {
				pos = (Integer) param[1];
				image = (ImageView) param[0];
				// The path tag lets onPostExecute check that the view was not reused for another
				// position in the meantime.
				image.setTag(images.get(pos));
				if (!(GalleryActivity.getFirstVisiblePosition() > pos && GalleryActivity.getLastVisiblePosition() < pos)) {
					bitmap = getBitmapFromMemCache(images.get(pos));
					if (bitmap != null) {
						Log.d("BITMAP", "TOOK FROM CACHE");
					} else {

						// First decode with inJustDecodeBounds=true to check
						// dimensions
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// This pass fills only outWidth and outHeight and decodes no pixels.
						options.inJustDecodeBounds = true;

						BitmapFactory.decodeFile(images.get(pos), options);
						// Calculate inSampleSize

						options.inJustDecodeBounds = false;
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						int ppxw, ppxh;
						ppxw = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));
						ppxh = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()));
						// Example: a 1000x1500 image at density 2.0 gives ppxw 40 and ppxh 60, so
						// the sample size is max(25, 25) = 25.
						options.inSampleSize = Math.max(Math.round((float) options.outWidth / ppxw), Math.round((float) options.outHeight / ppxh));

						Log.d("SAMPLESIZE", "" + Math.max(Math.round((float) options.outWidth / ppxw), Math.round((float) options.outHeight / ppxh)));

						File f = null;
						InputStream is = null;
						try {
							f = new File(images.get(pos));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							is = new BufferedInputStream(new FileInputStream(f));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						// BitmapLoader's mode is static shared state: it is set to 2 only for this
						// call and then set back to 1.
						BitmapLoader.setMode(2);
						bitmap = BitmapLoader.getBitmapFromInputStream(context, is, (short) 4);
						BitmapLoader.setMode(1);

						addBitmapToMemoryCache(images.get(pos), bitmap);
					}
				}

			} catch (Exception e) {
				// Any failure is logged with its full stack trace and gives a null result, so
				// onPostExecute sets nothing.
				final StringWriter sw = new StringWriter();

				final PrintWriter pw = new PrintWriter(sw);

				e.printStackTrace(pw);
				Log.e("GalleryThumbAdapter", sw.toString());

				bitmap = null;
			}
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A result that arrives after cancellation is discarded.
			if (isCancelled()) {
				bitmap = null;
			}
			// The image is applied only if its position is still visible and the view still shows
			// it, so a recycled view does not get a scrolled-away picture.
			if (bitmap != null && GalleryActivity.getFirstVisiblePosition() <= pos && GalleryActivity.getLastVisiblePosition() >= pos
					&& images.get(pos).equals(image.getTag())) {
				image.setImageBitmap(bitmap);
			}
		}
	}
	
	public void clearCache() {
		try{
		// Any exception from evictAll is swallowed.
		mMemoryCache.evictAll();
		}catch(Exception e) {
			
		}
	}

}
