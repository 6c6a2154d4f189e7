/*
 * Shows gallery images full screen in a dialog, one at a time. The user swipes left or right
 * through a looping list of file paths, taps to close, and can share, delete or edit the shown
 * image. A ViewAnimator cycles three ImageViews: each accepted swipe decodes the new file into the
 * slot the animator moves to, then a ReloadImageTask decodes it again in the background and puts
 * it in the same slot. Orientation changes are blocked during a slide, and a watcher thread
 * started in onCreate re-enables them about a second after the last slide. onStop waits until
 * onStart has set the started flag before it frees the bitmaps.
 */
package units;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.GalleryActivity;
import com.fingerpen.easter.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class ImageSliderDialog extends Dialog implements View.OnTouchListener {
	/**
	 * Holds the three slides; the swipe handlers move it forward or back one child per image.
	 */
	private ViewAnimator va;
	/**
	 * Copied list of image file paths; mCurImage indexes it and wraps at both ends.
	 */
	private ArrayList<String> mImages;
	/**
	 * The three ImageViews found in onStart; curSlide (0 to 2) is the index of the one being
	 * shown.
	 */
	private ArrayList<ImageView> slides;
	private int mCurImage;
	private int curSlide;
	private Context mContext;
	private boolean deletedPicture = false;
	private TextView createdDate;
	private Typeface tf;
	/**
	 * Start time in milliseconds of the last slide, read by the watcher thread; 0 means there is
	 * no pending orientation unlock.
	 */
	volatile long lastSlideTime = 0L;

	/**
	 * Set in onStop; ends the watcher thread's loop within one 200 ms poll.
	 */
	private volatile boolean isFinishing = false;
	private boolean paused = false;
	/**
	 * Set at the end of onStart; the cleanup thread in onStop polls it so it never clears slides
	 * before they are filled.
	 */
	private volatile boolean started = false;
	/**
	 * Read from secure preferences in onStart and used by showEditButton.
	 */
	private boolean liteVersion;

	Thread t;

	/**
	 * Touch-down position, compared with the release position in onTouch.
	 */
	float startX;
	float startY;

	/**
	 * Host activity cast from the context; onStop sets it to null, so later setOpenedPosition
	 * calls throw and are caught.
	 */
	private GalleryActivity gallery;

	private Bitmap curBitmap;
	private Bitmap prevBitmap;

	private Semaphore sem;

	/**
	 * The context must be a GalleryActivity because it is cast here and in several handlers.
	 * currentImage must be a valid index into images, since onStart reads it directly.
	 */
	public ImageSliderDialog(Context context, int theme,
			ArrayList<String> images, int currentImage) {
		super(context, theme);

		this.mImages = new ArrayList<String>(images);
		this.mCurImage = currentImage;
		this.mContext = context;

		gallery = (GalleryActivity)mContext;
		
		slides = new ArrayList<ImageView>();

		// One permit means only one slide transition runs at a time. A swipe takes it, and
		// ReloadImageTask gives it back.
		sem = new Semaphore(1);
		
		// Mode 1 is also the mode the left-swipe handler restores after its one mode 2 load.
		BitmapLoader.setMode(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ImageSliderDialog", "onCreate");

		// Orientation is locked while the dialog opens; lastSlideTime below lets the watcher
		// release it about a second later.
		OrientationManager.orientationChangeDisable(((GalleryActivity) mContext));
		super.onCreate(savedInstanceState);

		lastSlideTime = System.currentTimeMillis();
		// Polls every 200 ms. Once more than 1000 ms have passed since a nonzero lastSlideTime, it
		// unlocks orientation and zeroes the time, so each slide unlocks once. Example: a slide at
		// 5000 ms is not unlocked at the 6000 ms check (not greater), but is at 6200 ms.
		t = new Thread() {
			@Override
			public void run() {

				while (!isFinishing && !paused) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (System.currentTimeMillis() > lastSlideTime + 1000
							&& lastSlideTime > 0) {
						OrientationManager.orientationChangeEnable(((GalleryActivity) mContext));
						lastSlideTime = 0;
					}
				}
				// Unlocks once more when the loop ends, so closing the dialog never leaves
				// orientation locked.
				OrientationManager.orientationChangeEnable(((GalleryActivity) mContext));
			}

		};
		t.start();

	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("ImageSliderDialog", "onStop");

		isFinishing = true;
		gallery=null;
		
		if(deletedPicture){
			((GalleryActivity)mContext).refresh();
		}
		
		// Runs off the calling thread so it can wait for started, then clears the image views
		// before recycling the bitmaps they showed.
		new Thread(){
			@Override
			public void run(){
				
				do {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (!started);
				for (int i = 0; i < slides.size(); i++)
					slides.get(i).setImageBitmap(null);

				if (curBitmap != null && !curBitmap.isRecycled())
					curBitmap.recycle();
				curBitmap = null;

				if (prevBitmap != null && !prevBitmap.isRecycled())
					prevBitmap.recycle();
				prevBitmap = null;
			}
		}.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.image_slider);
		Log.d("ImageSliderDialog", "onStart");
		
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		va = (ViewAnimator) findViewById(R.id.va);

		slides.add((ImageView) findViewById(R.id.image1));
		slides.add((ImageView) findViewById(R.id.image2));
		slides.add((ImageView) findViewById(R.id.image3));

		// A missing file only logs the exception; the null stream is still passed to the loader.
		File f = null;
		InputStream is = null;
		try {
			f = new File(mImages.get(mCurImage));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			is = new BufferedInputStream(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		curBitmap = BitmapLoader.getBitmapFromInputStream(mContext, is);
		
		// Starting in the middle slot leaves one slot on each side; showNext moves the animator
		// from child 0 to this child 1.
		curSlide = 1;
		slides.get(curSlide).setImageBitmap(curBitmap);

		va.setOnTouchListener(this);
		va.showNext();
		
		tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/comic.ttf");
		createdDate = (TextView) findViewById(R.id.createdDate);
		createdDate.setTypeface(tf);

		Date d1 = new Date(f.lastModified());
		
		String s;
		// In portrait the date goes on its own line; in landscape, and after every swipe, it
		// follows a space.
		if (mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			s = mContext.getResources().getString(R.string.created)
					+ " \n"	+ new SimpleDateFormat("dd MMMM yyyy").format(d1);

		} else {
			s = mContext.getResources().getString(R.string.created)
					+ " "	+ new SimpleDateFormat("dd MMMM yyyy").format(d1);
		}
		createdDate.setText(s);

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickSound.play(mContext, R.raw.button);
				share(mImages.get(mCurImage));
			}
		});

		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickSound.play(mContext, R.raw.button);

				GalleryActivity g = (GalleryActivity) mContext;
				g.showDeleteConfirmationDialog(mImages.get(mCurImage),ImageSliderDialog.this);
			}
		});

		Button btnEdit = (Button) findViewById(R.id.btnEdit);

		// liteVersion must be read before showEditButton runs below.
		SecurePreferences securePreferences = new SecurePreferences(getContext(), getContext().getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true);
		liteVersion=	securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickSound.play(mContext, R.raw.button);

				String image = mImages.get(mCurImage);
				Log.d("ImageSliderDialog", "image: " + image);

				// The lazy match strips everything up to and including the first
				// "/FingerPenEaster/". Example: "/sdcard/FingerPenEaster/cats9f-bunny-17.png"
				// becomes "cats9f-bunny-17.png". That splits into three parts, giving category
				// "cats" (the first part minus its last two characters) and project "bunny".
				String pattern = "^.*?/FingerPenEaster/";

				String fileName = image.replaceFirst(pattern, "");
				Log.d("ImageSliderDialog", "fileName = " + fileName);

				boolean findProject = false;
				String project = "";
				String category = "";
				String nameParts[] = fileName.split("-");
				if (nameParts.length == 3) {
					category = nameParts[0].substring(0,
							nameParts[0].length() - 2);
					project = nameParts[1];
				}

				Log.d("ImageSliderDialog", "looking for image " + project
						+ " in category " + category);
				// App.projectList is indexed in step with App.categoryList. The search stops at
				// the first category with a matching name, whether or not the project was found in
				// it.
				for (int i = 0; i < App.categoryList.size(); i++) {
					String categoryName = App.categoryList.get(i).getName();
					Log.d("ImageSliderDialog", "checking category "
							+ categoryName);
					if (categoryName.equals(category)) {
						for (int j = 0; j < App.projectList.get(i).size(); j++) {
							String name = App.projectList.get(i).get(j)
									.getName();
							Log.d("ImageSliderDialog", "checking image "+name);
							if (name.equals(project)) {
								Log.d("ImageSliderDialog", "image " + name+" matches!");
								findProject = true;
								break;
							}
						}
						break;
					}
				}

				// Both branches open DrawingActivity with the relative file name and close the
				// gallery. Only a found project passes its real name and category.
				if (findProject) {
					Log.d("EditImage", "With Project");
					ClickSound.play(mContext, R.raw.button);
					GalleryActivity a = (GalleryActivity) mContext;
					Intent i = new Intent(mContext, DrawingActivity.class);
					i.putExtra("from","GalleryActivity");
					i.putExtra("photo", fileName);
					i.putExtra("name", project);
					i.putExtra("category", category);
					a.startActivity(i);
					a.finish();
				} else {
					Log.d("EditImage", "Blank");
					ClickSound.play(mContext, R.raw.button);
					GalleryActivity a = (GalleryActivity) mContext;
					Intent i = new Intent(mContext, DrawingActivity.class);
					i.putExtra("from","GalleryActivity");
					i.putExtra("photo", fileName);
					i.putExtra("name", "empty");
					i.putExtra("category", "free_sample");//set "free_sample" as default category if photo is empty
					a.startActivity(i);
					a.finish();
				}
			}
		});
		showEditButton();
		
		btnDelete.setTypeface(tf);
		btnEdit.setTypeface(tf);

		// Releases the cleanup thread that onStop may already be waiting in.
		started = true;
	}

	/**
	 * Editing is offered only when the shown file's name suffix ("9l"/"9f") matches the current
	 * version, so the button is decided again for each image swiped to.
	 */
	private void showEditButton() {
		// Only the text before the first "-" is tested. For "/x/cats9f-bunny-17.png" that is
		// "/x/cats9f", so the button shows only when liteVersion is false.
		if (mImages.get(mCurImage).split("-")[0].matches("^(.*)9l$")&&liteVersion || 
			mImages.get(mCurImage).split("-")[0].matches("^(.*)9f$")&&!liteVersion)
			findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btnEdit).setVisibility(View.GONE);
	}

	/**
	 * A release more than 100 px right of the touch-down shows the previous image, and more than
	 * 100 px left shows the next. A release within 20 px of the touch-down closes the dialog;
	 * other moves do nothing. Always returning true keeps the animator receiving the whole
	 * gesture. Example: down at x=300 and up at x=450 gives dx=150, so the previous image is
	 * shown.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			break;

		case MotionEvent.ACTION_UP: {
			if ((event.getX() - startX) > 100) {
				// Fails while the previous slide's ReloadImageTask still holds the permit, and the
				// swipe is then dropped.
				if (sem.tryAcquire()) {
					OrientationManager.orientationChangeDisable((GalleryActivity)mContext);
					lastSlideTime=System.currentTimeMillis();
					
					va.setInAnimation(inFromLeftAnimation());
					va.setOutAnimation(outToRightAnimation());

					// Wraps from the first image to the last.
					if (mCurImage == 0)
						mCurImage = mImages.size() - 1;
					else
						mCurImage--;
					
					try{
						gallery.setOpenedPosition(mCurImage);
					}catch(Exception e){
						e.printStackTrace();
					}

					// Adding 1 mod 3 follows showNext one child forward: 1 becomes 2, and 2
					// becomes 0.
					curSlide = (curSlide + 1) % 3;

					File f = null;
					InputStream is = null;
					
					
					
					try {
						f = new File(mImages.get(mCurImage));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						is = new BufferedInputStream(new FileInputStream(f));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					// The old bitmap stays in prevBitmap until ReloadImageTask drops it.
					prevBitmap = curBitmap;
					// This first load with argument 4 is shown at once. ReloadImageTask later
					// replaces it with the two-argument load.
					curBitmap = BitmapLoader.getBitmapFromInputStream(mContext, is, (short)4);
					slides.get(curSlide).setImageBitmap(curBitmap);
					
					
					va.showNext();
					
					Date d = new Date(f.lastModified());
					String s = mContext.getResources().getString(R.string.created)+" "+ new SimpleDateFormat("dd MMMM yyyy").format(d); 
					createdDate.setText(s);
					showEditButton();
					
					// The task reopens the file at mCurImage itself, and it releases the permit
					// taken above.
					new ReloadImageTask().execute(is);
					

				}

				
			} else if ((event.getX() - startX) < -100) {
				if (sem.tryAcquire()) {
					OrientationManager.orientationChangeDisable((GalleryActivity)mContext);
					lastSlideTime=System.currentTimeMillis();
					
					va.setInAnimation(inFromRightAnimation());
					va.setOutAnimation(outToLeftAnimation());

					// Wraps from the last image back to the first.
					if (mCurImage == mImages.size() - 1)
						mCurImage = 0;
					else
						mCurImage++;
					
					try{
						gallery.setOpenedPosition(mCurImage);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// Adding 2 mod 3 steps one child back, matching showPrevious: 1 becomes 0, and
					// 0 becomes 2.
					curSlide = (curSlide + 2) % 3;
					
					File f = null;
					InputStream is = null;
					try {
						f = new File(mImages.get(mCurImage));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						is = new BufferedInputStream(new FileInputStream(f));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					prevBitmap = curBitmap;
					
					// Only this quick load uses mode 2; mode 1 is restored straight after.
					BitmapLoader.setMode(2);
					curBitmap = BitmapLoader.getBitmapFromInputStream(mContext, is, (short)4);
					BitmapLoader.setMode(1);
					slides.get(curSlide).setImageBitmap(curBitmap);
					va.showPrevious();

					Date d = new Date(f.lastModified());
					String s = mContext.getResources().getString(R.string.created)+" "+ new SimpleDateFormat("dd MMMM yyyy").format(d); 
					createdDate.setText(s);
					showEditButton();
					
					new ReloadImageTask().execute(is);
				}

			} else if(Math.sqrt(Math.pow(event.getX()-startX,2)+Math.pow(event.getY()-startY,2)) < 20 ) {

				this.dismiss();
			}
			break;
		}
		}
		return true;
	}


	/**
	 * Each of the four builders moves a child one parent width sideways in 200 ms with
	 * acceleration. Left swipes pair this one with outToLeft, so both slides move left together;
	 * right swipes use the mirrored pair.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Writes a watermarked PNG copy of the image to the share folder, then opens the system share
	 * chooser with it. If the file is missing, cannot be decoded or its copy cannot be written, it
	 * returns without sharing.
	 */
	private void share(String filename)
	{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filename));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		Bitmap bmp = BitmapLoader.getBitmapFromInputStream(mContext, fis);
		Bitmap mutableBitmap=null;
		
		try{
			// The copy is a mutable bitmap that the canvas can draw on; a failed decode gives a
			// null bmp, and its NullPointerException ends sharing.
			mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		}catch(NullPointerException e){
			e.printStackTrace();
			return;
		}
		
		Canvas c = new Canvas(mutableBitmap);
		Bitmap watermark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.watermark);
		// Places the watermark's right edge on the image's right edge, at the top.
		c.drawBitmap(watermark, mutableBitmap.getWidth() - watermark.getWidth(), 0, new Paint());
		Paint paint = new Paint();
		// Text size is 18 at an 800 px shorter display side. Example: 1080 by 1920 gives scale
		// 1.35, and a size of 24.
		float scale = ((float)Math.min(App.dispWidth, App.dispHeight))/((float)800);
		paint.setTextSize(Math.round(18f*scale));
		paint.setColor(Color.parseColor("#f8bd88"));
		paint.setStyle(Paint.Style.FILL);

		SharedPreferences sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The counter starts at 1 and is padded to four digits, so 7 gives "0007". It is
		// incremented before the file is written, so a failed write still uses up that number.
		int shareCount = sharedPreferences.getInt("imageShareCount", 1);
		String strShareCount = String.format(getContext().getResources().getConfiguration().locale, "%04d", shareCount);
		File sdCardDirectory = Environment.getExternalStorageDirectory();
		new File(sdCardDirectory,"FingerPenEaster/share/").mkdirs();
		String s = (getContext().getString(R.string.app_name) + "-" + strShareCount + ".png").replace(" ", "-");

		sharedPreferences.edit().putInt("imageShareCount", shareCount + 1).apply();

		File image = new File(sdCardDirectory, "FingerPenEaster/share/" + s);

		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(image);
			mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		Uri uri = Uri.fromFile(image);

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("image/*");
		// Music is paused before the share chooser takes over the screen.
		BackgroundMusic.pause();
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		mContext.startActivity(sharingIntent);

	}

	/**
	 * After 300 ms, long enough for the 200 ms slide animation, it drops the reference to the old
	 * bitmap and decodes the current image again with the two-argument loader. It then releases
	 * the swipe permit, and onPostExecute shows the new bitmap in curSlide on the UI thread. The
	 * permit is released in both the normal and the exception path, so a failed reload does not
	 * block later swipes.
	 */
	private class ReloadImageTask extends AsyncTask<InputStream, Integer, Integer> 
	{

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected Integer doInBackground(InputStream... is){
			try{
				try {
					Thread.sleep(300);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e2.printStackTrace(pw);
				}
				
				// Only the field is cleared; the bitmap is not recycled, so the view that showed
				// it still holds a valid image.
				if (prevBitmap != null && !prevBitmap.isRecycled()) {
					prevBitmap = null;
				}
				
				File f = null;
				InputStream is1 = null;
				try {
					f = new File(mImages.get(mCurImage));
				} catch (Exception e) {
					e.printStackTrace();
					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
				}
				try {
					is1 = new BufferedInputStream(new FileInputStream(f));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
				}
				
				BitmapLoader.setMode(1);
				curBitmap = BitmapLoader.getBitmapFromInputStream(mContext, is1);
				sem.release();
				
			}catch(Exception e){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				sem.release();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer arg){
			slides.get(curSlide).setImageBitmap(curBitmap);
		}
	}
}
