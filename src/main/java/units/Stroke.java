/*
 * Renders one line of text into an offscreen bitmap as four stacked layers: a wide brown outline,
 * a slightly narrower white fill-and-outline, a thin brown edge line, and text filled with a
 * vertical gradient. The size and stroke setters only store values. setScreenDisplay stores the
 * width and runs prepare, which builds the paints and bitmap from whatever was set beforehand.
 * getBitmap then returns the result, or null if every allocation attempt failed.
 */
package units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.fingerpen.easter.R;

public class Stroke extends View {
	private Paint paint_stroke1 = new Paint();
	private Paint paint_stroke2 = new Paint();
	private Paint paint_stroke3;
	private Paint paint2 = new Paint();

	private int textSize = 80;
	private int textStroke = 50; //размер первого нижнего контура
	/**
	 * With the defaults this starts at 48. setStroke keeps it 2 below the outer stroke, while
	 * setStrokeInWeight sets it on its own, so calling setStroke afterwards overwrites that value.
	 */
	private int textStroke2 = textStroke - 2; //размер второго контура
	
	private Context context;
	/**
	 * Stays 0 until setScreenDisplay, and Bitmap.createBitmap rejects a zero width, so prepare
	 * needs this set first.
	 */
	private int dispWidth;
	private int CanvasHeight; //высота канвы
	private String text; //надпись
	private Bitmap bString = null;
	
	private boolean green = false; //Зелёный текст?

	public Stroke(Context context,String text) {
		super(context);
		this.context = context;
		this.text = text;		
	}	

	 public void setStrokeInWeight (int str_in_w) {
	    	this.textStroke2 = str_in_w;
	 }
	    
	 public void setStroke(int str) {
	    	this.textStroke = str;
	    	this.textStroke2 = this.textStroke - 2;
	 }
	
	public void prepare() {
		// Leaves room for the stroke around the glyphs, e.g. defaults give (80 + 50) * 1.5 = 195
		// pixels.
		this.CanvasHeight = (int)((textSize+textStroke)*1.5f);
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CanvasHeight);
		setLayoutParams(lp);
		android.graphics.Typeface itemFont = Typeface.createFromAsset(context.getAssets(), "fonts/cupertni.otf");	
		android.content.res.Resources r = getResources();  //доступ к ресурсам
		int GradientTop = 0;
		int GradientMiddle = 0;
		int GradientBottom = 0;
		if (green) {
			GradientTop = r.getColor(R.color.GradientGreenTop);
			GradientMiddle = r.getColor(R.color.GradientBlueMiddle);
			GradientBottom = r.getColor(R.color.GradientGreenBottom);		
		} else {
			GradientTop = r.getColor(R.color.GradientBlueTop);
			GradientMiddle = r.getColor(R.color.GradientBlueMiddle);
			GradientBottom = r.getColor(R.color.GradientBlueBottom);
		}
		//ПЕРВЫЙ КОНТУР - нижний
		 paint_stroke1 = new Paint();
		 paint_stroke1.setTextAlign(Paint.Align.CENTER);
		 paint_stroke1.setTextSize(this.textSize);
		 paint_stroke1.setTypeface(itemFont);
		 paint_stroke1.setAntiAlias(true);
		 paint_stroke1.setARGB(255, 120, 71, 39); //коричневый контур 120, 71, 39
		 paint_stroke1.setStyle(Paint.Style.STROKE);
		 paint_stroke1.setStrokeWidth(this.textStroke);
		 //ВТОРОЙ КОНТУР - белый
		 paint_stroke2 = new Paint();
		 paint_stroke2.setTextAlign(Paint.Align.CENTER);
		 paint_stroke2.setTextSize(this.textSize);
		 paint_stroke2.setTypeface(itemFont);
		 paint_stroke2.setAntiAlias(true);
		 paint_stroke2.setARGB(255, 255, 255, 255); //белый контур 255, 255, 255
		 paint_stroke2.setStyle(Paint.Style.FILL_AND_STROKE);
		 paint_stroke2.setStrokeWidth(this.textStroke2);
		 //ТРЕТИЙ КОНТУР - коричневый с толщиной 2
		 paint_stroke3 = new Paint();
		 paint_stroke3.setTextAlign(Paint.Align.CENTER);
		 paint_stroke3.setTextSize(this.textSize);
		 paint_stroke3.setTypeface(itemFont);
		 paint_stroke3.setAntiAlias(true);
		 paint_stroke3.setARGB(255, 120, 71, 39); //коричневый контур 120, 71, 39
		 paint_stroke3.setStyle(Paint.Style.STROKE);
		 paint_stroke3.setStrokeWidth(2.0f); //толщина =2
		 //ТЕКСТ
		 paint2 = new Paint();
		 paint2.setTextAlign(Paint.Align.CENTER);
		 paint2.setTextSize(this.textSize);
		 paint2.setTypeface(itemFont);
		 Shader textShader;
		 // Vertical over the canvas height: the top colour holds to 20%, blends to the bottom
		 // colour by 50%, then holds; MIRROR reflects it outside that range.
		 textShader = new LinearGradient(0, 0, 0, CanvasHeight,new int[] {GradientTop,GradientTop,GradientBottom,GradientBottom}, new float[] {0, 0.2f, 0.5f, 1}, Shader.TileMode.MIRROR);
		 paint2.setShader(textShader);
		 paint2.setAntiAlias(true);
		 paint2.setARGB(255, 199, 19, 25); //цвет текста 199, 19, 25
		 paint2.setStyle(Paint.Style.FILL);
		 boolean flag = false;
		 int scale = 2;
		 if (!flag)
		 	 try {
		 		Log.d("CREATE BITMAP","TRY ARGB_8888");
		 		bString = Bitmap.createBitmap(this.dispWidth,CanvasHeight,Bitmap.Config.ARGB_8888);
		 		flag = true;
		 	 } catch (OutOfMemoryError ex1)
		 	 {
		 	 }
		 // RGB_565 has no alpha channel, so this fallback loses a transparent background but
		 // halves memory per pixel.
		 if (!flag)
		 	 try {
		 		Log.d("CREATE BITMAP","TRY RGB_565");
		 		bString = Bitmap.createBitmap(this.dispWidth,CanvasHeight,Bitmap.Config.RGB_565);
		 		flag = true;
		 	 } catch (OutOfMemoryError ex1)
		 	 {
		 	 }
		 if (!flag)
		 	try {
		 		// Last resort at half size in each dimension with integer division, e.g. 720x195
		 		// becomes 360x97.
		 		bString = Bitmap.createBitmap(this.dispWidth/scale,CanvasHeight/scale,Bitmap.Config.RGB_565);
		 		flag = true;
		 	} catch (OutOfMemoryError ex1)
		 	{
		 	}
		 if (flag == false) { 
			 Log.d("bString","NULL");
			 bString = null;
		 }
		 if (bString != null) {
			 Canvas canvas = new Canvas(bString);
			 // The half-size fallback gets the same text at half its size and position.
			 if (bString.getWidth() < dispWidth) canvas.scale(1f/scale, 1f/scale);
			 // Later layers paint over earlier ones, so the wide brown stroke shows only as the
			 // outer rim around the white one, and the fill goes on last. The x is the horizontal
			 // centre because of CENTER alignment, while the y is the text baseline rather than
			 // the glyphs' middle.
			 canvas.drawText(text, dispWidth/2, CanvasHeight/2, paint_stroke1);
			 canvas.drawText(text, dispWidth/2, CanvasHeight/2, paint_stroke2);
			 canvas.drawText(text, dispWidth/2, CanvasHeight/2, paint_stroke3);	 
			 canvas.drawText(text, dispWidth/2, CanvasHeight/2, paint2);
		 }
	} 
	
	/**
	 * Takes effect only on the next prepare call, which setScreenDisplay performs.
	 */
	public void setTextSize(int size) {
		this.textSize = size;	
	}	
	
	/**
	 * Only the width is stored; each call rebuilds the paints and allocates a new bitmap.
	 */
	public void setScreenDisplay(int dispWidth, int dispHeight) {
		this.dispWidth = dispWidth;
		prepare();
	}
	
	/**
	 * Null when all three allocation attempts ran out of memory.
	 */
	public Bitmap getBitmap() {
		return this.bString;
	}
}
