/*
 * Shows a full-screen, transparent dialog holding a palette image and lets the user pick a drawing
 * color by touch. The constructor loads the bitmaps and, through prepareCoordinate, builds hit
 * rectangles and an outline polygon in a fixed reference frame chosen by orientation. The first
 * layout pass then sets the scale between that frame and the image view's pixels. On each press or
 * drag, onTouch divides the touch point by that scale, tests it against the outline and shows a
 * flash image under the finger while it is on the palette. On release, checkClick matches the
 * point against the rectangles and sends the color to the hosting DrawingActivity, or the dialog
 * dismisses itself.
 */
package units;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvarel.pen.DrawingActivity;
import com.fingerpen.easter.R;

import java.util.ArrayList;

/**
 * One onTouch handler serves both the root layout and the palette image; it tells them apart only
 * on release, by view id.
 */
public class ColorPalette extends Dialog implements View.OnTouchListener {
	private Context context;
	/**
	 * Both bitmaps are loaded once in the constructor and released only by destroy.
	 */
	private Bitmap bgbitmap;
	private Bitmap bgflash;
	/**
	 * Flash size, cached so onTouch can center the flash on the finger; both stay 0 when the flash
	 * bitmap failed to load, which drops the centering offset.
	 */
	private int bgflashwidth;
	private int bgflashheight;
	private RelativeLayout rl;
	private ImageView bg;
	private ImageView flash;
	/**
	 * Guards the layout listener so the scale is taken from the first layout pass only; later
	 * passes leave it unchanged.
	 */
	private boolean firstRunDialog = true;
	/**
	 * Image-view pixels per reference unit; they stay 1.0 until the first layout, so a touch
	 * before that is read as if it were already in reference coordinates.
	 */
	private float scaleWidth = 1.0f;
	private float scaleHeight = 1.0f;
	/**
	 * Hit boxes in reference coordinates; index i here belongs to colors.get(i), so the two lists
	 * must be filled in the same order.
	 */
	private ArrayList<Rect> colorsRect;
	/**
	 * Outcome of the last press or drag test, read on release: true means the finger was outside
	 * the outline, so lifting it closes the dialog.
	 */
	private boolean dismissPalette;
	private boolean inside;
	private ArrayList<String> colors;

	// outline of the palette area, in reference coordinates
	private ArrayList<PointF> points;

	{
		// Runs before the constructor body, so the list exists when prepareCoordinate fills it.
		points = new ArrayList<PointF>();
	}

	/**
	 * The image view's width and height are only known after layout, hence this listener. Example:
	 * portrait with a 400 by 500 pixel view gives scaleWidth 0.5 and scaleHeight 0.5, so a touch
	 * at (200, 250) maps to reference point (400, 500).
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			if (firstRunDialog) {
				// The reference frame is 800 wide by 1000 high in portrait and 1000 by 800
				// otherwise, the same frames the coordinates in prepareCoordinate are written in.
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					scaleWidth = (float) bg.getWidth() / 800;
					scaleHeight = (float) bg.getHeight() / 1000;
				} else {
					scaleWidth = (float) bg.getWidth() / 1000;
					scaleHeight = (float) bg.getHeight() / 800;
				}

				firstRunDialog = false;
			}
		}
	};

	/**
	 * The title feature is requested before setContentView, which Android requires, and
	 * prepareCoordinate runs before any touch can reach onTouch. The orientation read at this
	 * point fixes which coordinate set the dialog keeps.
	 */
	@SuppressLint("RtlHardcoded")
	public ColorPalette(final Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Anchors the window at the top-left corner, offset by 100 pixels on each axis.
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.LEFT | Gravity.TOP;
		wmlp.x = 100; // x position
		wmlp.y = 100; // y position

		bgbitmap = BitmapLoader.getBitmapFromDrawable(context,
				R.drawable.palettebg);
		bgflash = BitmapLoader.getBitmapFromDrawable(context, R.drawable.flash);
		if (bgflash != null) {
			bgflashwidth = bgflash.getWidth();
			bgflashheight = bgflash.getHeight();
		} else {
			bgflashwidth = 0;
			bgflashheight = 0;
		}

		prepareCoordinate();

		setContentView(R.layout.color_palette2);
		// A transparent, screen-sized window lets touches beside the palette image land on the
		// root layout, where releasing them dismisses the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		rl = (RelativeLayout) findViewById(R.id.rl);

		bg = (ImageView) findViewById(R.id.palette);
		bg.setImageBitmap(bgbitmap);

		// A press on the image is consumed by the image's listener, so the layout's handler only
		// sees presses that start beside the image.
		rl.setOnTouchListener(this);
		bg.setOnTouchListener(this);

		// The listener stays registered, so it fires on every layout; the firstRunDialog flag
		// makes only the first call count.
		final ViewTreeObserver vto = bg.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(layoutListener);

		// Built in code and hidden until a press lands on the palette; its left and top padding
		// serve as its position inside the layout. Added last, so it draws above the palette
		// image.
		flash = new ImageView(context);
		flash.setImageBitmap(bgflash);
		flash.setPadding(100, 100, 0, 0);
		flash.setVisibility(View.INVISIBLE);

		rl.addView(flash);

	}

	/**
	 * Fills three lists for the current orientation: 23 color strings, one hit rectangle per color
	 * in the same order, and the outline polygon. Colors are six-digit hex strings without a '#',
	 * except 'rainbow', which checkClick passes on unchanged.
	 */
	private void prepareCoordinate() {
		// palette colors, in the same order as colorsRect
		colors = new ArrayList<String>();
		colors.add("f30600");
		colors.add("f34d00");
		colors.add("e73747");
		colors.add("f3009e");
		colors.add("ea5297");
		colors.add("f39200");
		colors.add("f9ec23");
		colors.add("9445c2");
		colors.add("cb7cfd");
		colors.add("2e3192");
		colors.add("1975c5");
		colors.add("9cb7ff");
		colors.add("00ffff");
		colors.add("3ce69a");
		colors.add("0acd1c");
		colors.add("00a14d");
		colors.add("006a0a");
		colors.add("000000");
		colors.add("efcaa6");
		colors.add("ffffff");
		colors.add("603813");
		colors.add("aa7536");
		colors.add("rainbow");

		colorsRect = new ArrayList<Rect>();
		
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Rect arguments are left, top, right, bottom; Rect.contains includes the left and top
			// edges but not the right and bottom, so for the first box (53, 416) hits and (145,
			// 416) misses.
			colorsRect = new ArrayList<Rect>();
			// f30600
			Rect r = new Rect(53, 416, 145, 508);
			colorsRect.add(r);

			// f34d00
			r = new Rect(88, 283, 176, 372);
			colorsRect.add(r);

			// e73747
			r = new Rect(73, 556, 165, 648);
			colorsRect.add(r);

			// f3009e
			r = new Rect(196, 553, 289, 645);
			colorsRect.add(r);

			// ea5297
			r = new Rect(141, 685, 233, 788);
			colorsRect.add(r);

			// f39200
			r = new Rect(152, 151, 240, 244);
			colorsRect.add(r);

			// f9ec23
			r = new Rect(263, 83, 356, 172);
			colorsRect.add(r);

			// 9445c2
			r = new Rect(181, 397, 272, 491);
			colorsRect.add(r);

			// cb7cfd
			r = new Rect(233, 255, 321, 341);
			colorsRect.add(r);

			// 2e3192
			r = new Rect(284, 685, 371, 773);
			colorsRect.add(r);

			// 1975c5
			r = new Rect(436, 716, 525, 804);
			colorsRect.add(r);

			// 9cb7ff
			r = new Rect(257, 800, 345, 893);
			colorsRect.add(r);

			// 00ffff
			r = new Rect(396, 845, 477, 933);
			colorsRect.add(r);

			// 3ce69a
			r = new Rect(533, 804, 627, 896);
			colorsRect.add(r);

			// 0acd1c
			r = new Rect(617, 683, 705, 773);
			colorsRect.add(r);

			// 00a14d
			r = new Rect(640, 541, 732, 636);
			colorsRect.add(r);

			// 006a0a
			r = new Rect(623, 405, 716, 496);
			colorsRect.add(r);

			// 000000
			r = new Rect(361, 299, 451, 385);
			colorsRect.add(r);

			// efcaa6
			r = new Rect(312, 409, 403, 501);
			colorsRect.add(r);

			// ffffff
			r = new Rect(325, 533, 412, 603);
			colorsRect.add(r);

			// 603813
			r = new Rect(419, 604, 500, 676);
			colorsRect.add(r);

			// aa7536
			r = new Rect(523, 565, 613, 655);
			colorsRect.add(r);

			// rainbow
			r = new Rect(549, 280, 644, 380);
			colorsRect.add(r);
		
			// Outline vertices in order around the palette; the last point sits near the first,
			// and the inside test also joins last to first, so the shape is closed either way.
			PointF pf = new PointF(398, 203);
			points.add(pf);
			pf = new PointF(432, 178);
			points.add(pf);
			pf = new PointF(474, 124);
			points.add(pf);
			pf = new PointF(522, 93);
			points.add(pf);
			pf = new PointF(573, 87);
			points.add(pf);
			pf = new PointF(635, 121);
			points.add(pf);
			pf = new PointF(689, 177);
			points.add(pf);
			pf = new PointF(734, 250);
			points.add(pf);
			pf = new PointF(767, 343);
			points.add(pf);
			pf = new PointF(784, 467);
			points.add(pf);
			pf = new PointF(778, 572);
			points.add(pf);
			pf = new PointF(761, 674);
			points.add(pf);
			pf = new PointF(737, 740);
			points.add(pf);
			pf = new PointF(701, 809);
			points.add(pf);
			pf = new PointF(633, 887);
			points.add(pf);
			pf = new PointF(568, 939);
			points.add(pf);
			pf = new PointF(445, 987);
			points.add(pf);
			pf = new PointF(407, 991);
			points.add(pf);
			pf = new PointF(303, 966);
			points.add(pf);
			pf = new PointF(198, 890);
			points.add(pf);
			pf = new PointF(123, 800);
			points.add(pf);
			pf = new PointF(63, 687);
			points.add(pf);
			pf = new PointF(25, 556);
			points.add(pf);
			pf = new PointF(18, 421);
			points.add(pf);
			pf = new PointF(21, 359);
			points.add(pf);
			pf = new PointF(24, 287);
			points.add(pf);
			pf = new PointF(49, 183);
			points.add(pf);
			pf = new PointF(89, 87);
			points.add(pf);
			pf = new PointF(127, 42);
			points.add(pf);
			pf = new PointF(166, 14);
			points.add(pf);
			pf = new PointF(214, 7);
			points.add(pf);
			pf = new PointF(263, 17);
			points.add(pf);
			pf = new PointF(305, 51);
			points.add(pf);
			pf = new PointF(345, 125);
			points.add(pf);
			pf = new PointF(372, 186);
			points.add(pf);
			pf = new PointF(395, 201);
			points.add(pf);
		} else {
			// Landscape boxes use the 1000 by 800 frame; the list order still matches colors.
			colorsRect = new ArrayList<Rect>();
			// f30600
			Rect r = new Rect(488, 61, 584, 135);
			colorsRect.add(r);

			// f34d00
			r = new Rect(628, 93, 720, 167);
			colorsRect.add(r);

			// e73747
			r = new Rect(345, 79, 443, 156);
			colorsRect.add(r);

			// f3009e
			r = new Rect(349, 204, 445, 275);
			colorsRect.add(r);

			// ea5297
			r = new Rect(209, 151, 303, 225);
			colorsRect.add(r);

			// f39200
			r = new Rect(759, 156, 853, 231);
			colorsRect.add(r);

			// f9ec23
			r = new Rect(827, 272, 919, 347);
			colorsRect.add(r);

			// 9445c2
			r = new Rect(509, 185, 603, 261);
			colorsRect.add(r);

			// cb7cfd
			r = new Rect(655, 239, 749, 313);
			colorsRect.add(r);

			// 2e3192
			r = new Rect(223, 292, 317, 368);
			colorsRect.add(r);

			// 1975c5
			r = new Rect(187, 439, 287, 512);
			colorsRect.add(r);

			// 9cb7ff
			r = new Rect(107, 233, 204, 339);
			colorsRect.add(r);

			// 00ffff
			r = new Rect(59, 381, 156, 488);
			colorsRect.add(r);

			// 3ce69a
			r = new Rect(107, 528, 187, 613);
			colorsRect.add(r);

			// 0acd1c
			r = new Rect(227, 616, 320, 704);
			colorsRect.add(r);

			// 00a14d
			r = new Rect(360, 640, 459, 727);
			colorsRect.add(r);

			// 006a0a
			r = new Rect(504, 623, 600, 713);
			colorsRect.add(r);

			// 000000
			r = new Rect(616, 357, 705, 461);
			colorsRect.add(r);

			// efcaa6
			r = new Rect(508, 301, 589, 407);
			colorsRect.add(r);

			// ffffff
			r = new Rect(401, 312, 477, 417);
			colorsRect.add(r);

			// 603813
			r = new Rect(315, 416, 393, 488);
			colorsRect.add(r);

			// aa7536
			r = new Rect(329, 524, 448, 603);
			colorsRect.add(r);

			// rainbow
			r = new Rect(632, 551, 724, 645);
			colorsRect.add(r);
		
			// Landscape outline, kept in the same order-around-the-edge form as the portrait one.
			PointF pf = new PointF(794, 396);
			points.add(pf);
			pf = new PointF(802, 414);
			points.add(pf);
			pf = new PointF(846, 451);
			points.add(pf);
			pf = new PointF(895, 499);
			points.add(pf);
			pf = new PointF(910, 554);
			points.add(pf);
			pf = new PointF(888, 621);
			points.add(pf);
			pf = new PointF(825, 688);
			points.add(pf);
			pf = new PointF(707, 749);
			points.add(pf);
			pf = new PointF(590, 779);
			points.add(pf);
			pf = new PointF(448, 780);
			points.add(pf);
			pf = new PointF(284, 744);
			points.add(pf);
			pf = new PointF(162, 675);
			points.add(pf);
			pf = new PointF(78, 597);
			points.add(pf);
			pf = new PointF(16, 457);
			points.add(pf);
			pf = new PointF(8, 410);
			points.add(pf);
			pf = new PointF(28, 318);
			points.add(pf);
			pf = new PointF(79, 239);
			points.add(pf);
			pf = new PointF(147, 170);
			points.add(pf);
			pf = new PointF(178, 141);
			points.add(pf);
			pf = new PointF(275, 83);
			points.add(pf);
			pf = new PointF(355, 50);
			points.add(pf);
			pf = new PointF(467, 25);
			points.add(pf);
			pf = new PointF(564, 20);
			points.add(pf);
			pf = new PointF(698, 26);
			points.add(pf);
			pf = new PointF(826, 51);
			points.add(pf);
			pf = new PointF(930, 104);
			points.add(pf);
			pf = new PointF(982, 162);
			points.add(pf);
			pf = new PointF(991, 216);
			points.add(pf);
			pf = new PointF(974, 276);
			points.add(pf);
			pf = new PointF(918, 321);
			points.add(pf);
			pf = new PointF(850, 349);
			points.add(pf);
			pf = new PointF(821, 363);
			points.add(pf);
			pf = new PointF(796, 397);
			points.add(pf);
		}

	}

	/**
	 * Left empty because the constructor already builds the content view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Detaches each bitmap from its view before recycling it, so neither view draws a recycled
	 * bitmap. Afterwards both fields are null and the palette image is gone, so call this only
	 * once the dialog is no longer needed.
	 */
	public void destroy() {
		// recycle
		bg.setImageBitmap(null);
		if (bgbitmap != null && !bgbitmap.isRecycled())
			bgbitmap.recycle();
		bgbitmap = null;

		flash.setImageBitmap(null);
		if (bgflash != null && !bgflash.isRecycled())
			bgflash.recycle();

		bgflash = null;
	}

	@Override
	public void onStop() {

	}

	/**
	 * Press and drag both re-center the flash and rerun the inside test; release acts on the last
	 * result. Returning true for every action keeps the gesture with this view, so drag and
	 * release events keep arriving.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Centers the flash on the finger. Example: a 60 by 60 flash and a touch at (300, 400)
			// give padding (270, 370). The touch point is relative to the view that received it.
			flash.setPadding((int) event.getX() - bgflashwidth / 2,
					(int) event.getY() - bgflashheight / 2, 0, 0);

			// inside test (point in polygon)
			int i, j;
			// Ray casting: count how many outline edges a horizontal ray from the point to the
			// right crosses; an odd count means inside. The first half of the condition keeps only
			// edges that straddle testy, so the division never has a zero denominator.
			inside = false;
			int nvert = points.size();
			// Touch pixels divided by the scale give reference coordinates, the frame the outline
			// is stored in.
			float testx = event.getX() / scaleWidth;
			float testy = event.getY() / scaleHeight;

			// j trails i by one vertex and starts at the last, so the edge from the last vertex
			// back to the first is included.
			for (i = 0, j = nvert - 1; i < nvert; j = i++) {
				if (((points.get(i).y > testy) != (points.get(j).y > testy))
						&& (testx < (points.get(j).x - points.get(i).x)
								* (testy - points.get(i).y)
								/ (points.get(j).y - points.get(i).y)
								+ points.get(i).x))
					inside = !inside;
			}

			if (inside) {
				flash.setVisibility(View.VISIBLE);
				dismissPalette = false;
			} else {
				flash.setVisibility(View.INVISIBLE);
				dismissPalette = true;
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Same steps as the press case, so the flash follows the finger and the dismiss
			// decision tracks where the finger is now.
			flash.setPadding((int) event.getX() - bgflashwidth / 2,
					(int) event.getY() - bgflashheight / 2, 0, 0);

			// inside test (point in polygon)
			int i, j;
			inside = false;
			int nvert = points.size();
			float testx = event.getX() / scaleWidth;
			float testy = event.getY() / scaleHeight;
			for (i = 0, j = nvert - 1; i < nvert; j = i++) {
				if (((points.get(i).y > testy) != (points.get(j).y > testy))
						&& (testx < (points.get(j).x - points.get(i).x)
								* (testy - points.get(i).y)
								/ (points.get(j).y - points.get(i).y)
								+ points.get(i).x))
					inside = !inside;
			}

			if (inside) {
				flash.setVisibility(View.VISIBLE);
				dismissPalette = false;
			} else {
				flash.setVisibility(View.INVISIBLE);
				dismissPalette = true;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A color is picked only when the release reaches the palette image and the last test
			// found the finger inside the outline; a release on the root layout, or outside the
			// outline, dismisses the dialog.
			flash.setVisibility(View.INVISIBLE);
			if (v.getId() != R.id.rl && !dismissPalette) {
				// Rect.contains takes ints, so the reference point is rounded to the nearest unit.
				checkClick(Math.round(event.getX() / scaleWidth),
						Math.round(event.getY() / scaleHeight));
			} else
				dismiss();
		}

		return true;
	}

	/**
	 * Scans every rectangle; for each one holding the point it plays the drop sound, passes the
	 * color to the hosting activity and dismisses the dialog. If no rectangle matches, nothing is
	 * chosen and the dialog stays open.
	 */
	private void checkClick(int x, int y) {

		for (int i = 0; i < colorsRect.size(); i++) {
			if (colorsRect.get(i).contains(x, y)) {
				ClickSound.play(context, R.raw.drop);
				// The dialog must have been built with a DrawingActivity as its context, or this
				// cast throws ClassCastException.
				DrawingActivity draw = (DrawingActivity) context;
				// 'rainbow' is sent as is; every other entry gets a '#' prefix, giving strings
				// such as '#f30600'.
				if (colors.get(i) == "rainbow") {
					draw.changeColor("rainbow");
				} else
					draw.changeColor("#" + colors.get(i));

				dismiss();
			}
			Log.d("POINT", "not contain " + x + " " + y);
		}

	}
}
