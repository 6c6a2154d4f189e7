/*
 * Paints finger-drawn strokes on a SurfaceView using two background threads started by resume(): a
 * render loop that redraws every frame, and a caching loop that periodically bakes finished
 * strokes into the tempBmp bitmap so the render loop redraws only a few live paths. Callers pass
 * the stroke in progress through setPath() and each finished stroke through setFinalPath(). Both
 * setters share the paths, colors and zooms lists with the two threads under the lock semaphore. A
 * zoom matrix switches rendering to a 2x crop of the cache, which the caching loop builds.
 * saveImage() composes the same layers into a PNG, and fillNative() waits for a full bake before
 * flood-filling the cache.
 */
package com.garvarel.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fingerpen.easter.R;
import com.threekkapps.library.bitmap.JniBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import units.Config;
import units.PictureElement;
import units.Project;
import units.SecurePreferences;

/**
 * The holder callback supplies the surface size, and run() is the render loop executed on the
 * thread that resume() creates.
 */
public class DrawingSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private final String TAG = "DrawingSurface";
    public Bitmap tempBmp;
    public int canvasWidth;
    public int canvasHeight;
    public float scale;
    /**
     * Requests a full bake: the caching thread then bakes every pending stroke, empties the lists
     * and clears the flag again. fillNative() polls this flag to learn that the bake has finished.
     */
    public boolean firstRun;
    /**
     * Zoom transform from setBitmap(); null means unzoomed. The zoom code reads only its
     * translation and assumes a scale of 2.
     */
    public Matrix matrix;
    public float offX;
    public float offY;
    /**
     * Becomes true after the first frame that drew the overlay bitmap and is never reset here.
     */
    public Boolean ready;
    public String filename;
    public DrawingActivity drawingActivity;
    private String color = "#FFFFFF";
    /**
     * Single permit guarding paths, colors, zooms, path and the bake into tempBmp, shared by the
     * render thread, the caching thread and the setters.
     */
    private Semaphore lock;
    /**
     * Separate single permit for rect, so removeRect() never waits on the stroke lock.
     */
    private Semaphore rectSemaphore;
    private SurfaceHolder holder;
    /**
     * Parallel lists: index i of paths, colors and zooms describes the same finished stroke, and
     * every method that changes them adds to or clears all three together.
     */
    private ArrayList<Path> paths;
    private ArrayList<String> colors;
    /**
     * True when the stroke was finished while a zoom matrix was set; it selects zoomStrokeWidth
     * when that stroke is drawn unzoomed.
     */
    private ArrayList<Boolean> zooms;
    /**
     * Stroke still being drawn, held as a private copy made by setPath().
     */
    private Path path;
    /**
     * Zoomed version of the overlay from setZoomedBmp(); zoomed drawing is used only when both
     * this and zoomedTempBmp are present.
     */
    private Bitmap zoomedBmp;
    /**
     * 2x crop of tempBmp, built by the caching thread while a matrix is set.
     */
    private Bitmap zoomedTempBmp;
    private Paint paint;
    /**
     * Scratch path reused each frame for transformed copies, so no Path is allocated per stroke
     * per frame.
     */
    private Path tmpPath = new Path();
    private Paint cachePaint;
    /**
     * Bake threshold: once two or more finished strokes are pending, the caching thread bakes all
     * but the newest.
     */
    private static int MAX_PATHS_SIZE = 2;
    private Boolean _run = false;
    /**
     * Render thread; set by resume() and joined by pause().
     */
    private Thread t = null;
    /**
     * Newest caching thread; an older caching thread exits once it sees it is no longer this one.
     */
    private Thread cachingThread = null;
    /**
     * Image merged into tempBmp on the next bake, then recycled.
     */
    private Bitmap mEditBitmap;
    public String sEditBitmap;
    private String sCategory;
    private RectF rect;
    private String sName;
    private float normalStrokeWidth;
    private float zoomStrokeWidth;
    /**
     * Overlay drawn above every stroke. It is static, so every instance shares it, and any
     * instance's destroy() clears it.
     */
    public static Bitmap bmp;
    private Project project;

    public DrawingSurface(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        this.lock = new Semaphore(1);
        this.rectSemaphore = new Semaphore(1);
        this.ready = false;
        offX = 0;
        offY = 0;
        tmpPath = new Path();
        firstRun = true;
        filename = null;

        holder = getHolder();
        // Registers this view for surfaceChanged(), which provides the canvas size that the
        // caching thread waits for.
        getHolder().addCallback(this);
        this.paths = new ArrayList<>();
        this.colors = new ArrayList<>();
        this.zooms = new ArrayList<>();
        this.paint = new Paint();
        this.color = "#FFFFFF";
        this.setDrawingCacheEnabled(true);
    }

    public void setProject(Project p) {
        project = p;
    }

    /**
     * Recycles and drops every bitmap, including the static overlay shared by all instances; the
     * isRecycled checks let it run more than once.
     */
    public void destroy() {
        Log.d(TAG, "destroy surface");
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
        bmp = null;
        if (tempBmp != null && !tempBmp.isRecycled())
            tempBmp.recycle();
        tempBmp = null;
        if (mEditBitmap != null && !mEditBitmap.isRecycled())
            mEditBitmap.recycle();
        mEditBitmap = null;
        if (zoomedBmp != null && !zoomedBmp.isRecycled())
            zoomedBmp.recycle();
        zoomedBmp = null;
        if (zoomedTempBmp != null && !zoomedTempBmp.isRecycled())
            zoomedTempBmp.recycle();
        zoomedTempBmp = null;
    }

    @Override
    public void run() {
        Log.d(TAG, "Surface run");
        // Loops until pause() clears _run; while the surface is invalid it spins without drawing.
        while (_run) {
            if (holder.getSurface().isValid()) {
                paint.setStyle(Paint.Style.STROKE);

                Canvas c = null;
                try {
                    // lockCanvas can return null or throw while the surface is going away; the
                    // frame is then skipped before the lock is taken.
                    c = holder.lockCanvas();
                    if (c == null)
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                c.drawColor(Color.parseColor(Config.COLOR_RUBBER));
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // These checks reconcile the zoom state. Leaving zoom drops the stale zoomed
                // cache. Entering zoom without one sets firstRun, so the caching thread bakes and
                // builds zoomedTempBmp on its next pass.
                if (matrix == null) //zoomed in but now is normal OR zoomed out but now is normal than don't zoom
                    zoomedTempBmp = null;

                if (matrix != null && zoomedTempBmp == null) //zoomed out but now is normal
                    firstRun = true;

                if (matrix == null && zoomedTempBmp != null) //zoomed in but now is normal than reset zoom
                    zoomedTempBmp = null;

                // Any active zoom discards the selection rectangle.
                if (matrix != null) //if zoom in/out than remove rect
                    rect = null;

                // First layer: the baked strokes, taken from the zoomed crop when zoomed,
                // otherwise from tempBmp unless it is recycled.
                if (this.tempBmp != null) {
                    if (matrix != null && zoomedTempBmp != null) {
                        c.drawBitmap(zoomedTempBmp, 0, 0, paint);
                    } else if (!tempBmp.isRecycled())
                        c.drawBitmap(tempBmp, 0, 0, paint);
                }

                // draw the multiple paths
                int size = paths.size();
                // Second layer: finished strokes not yet baked. When zoomed, each is copied into
                // tmpPath and transformed by matrix; when unzoomed, its zoom flag picks the width.
                for (int i = 0; i < size; i++) {
                    // draw the new path element
                    paint.setColor(Color.parseColor(colors.get(i)));

                    if (matrix != null && zoomedTempBmp != null && zoomedBmp != null) {
                        tmpPath.set(paths.get(i));
                        tmpPath.set(paths.get(i));
                        if (tmpPath != null) {
                            tmpPath.transform(matrix);
                            // The transform scales only the geometry, not the paint, so the normal
                            // width is used as is.
                            paint.setStrokeWidth(normalStrokeWidth);
                            c.drawPath(tmpPath, paint);
                        }
                    } else {
                        if (zooms.get(i))
                            paint.setStrokeWidth(zoomStrokeWidth);
                        else
                            paint.setStrokeWidth(normalStrokeWidth);
                        c.drawPath(paths.get(i), paint);
                    }
                }

                // draw the last line on surface
                if (this.path != null) {
                    // Third layer: the live stroke in the current color, always at the normal
                    // width.
                    paint.setColor(Color.parseColor(color));

                    if (matrix != null && zoomedTempBmp != null && zoomedBmp != null) {
                        paint.setStrokeWidth(normalStrokeWidth);
                        tmpPath.set(path);
                        tmpPath.transform(matrix);
                        c.drawPath(tmpPath, paint);
                    } else {
                        paint.setStrokeWidth(normalStrokeWidth);
                        c.drawPath(path, paint);
                    }
                }

                // draw the overlay bitmap
                if (bmp != null) {
                    // Fourth layer: the overlay above every stroke, using its zoomed version only
                    // when the zoomed cache also exists.
                    if (matrix != null && zoomedBmp != null && zoomedTempBmp != null) {
                        if (zoomedBmp != null) {
                            c.drawBitmap(zoomedBmp, 0, 0, paint);
                        }
                    } else {
                        c.drawBitmap(bmp, 0, 0, paint);
                    }

                    ready = true;
                }

                //paint rectangle
                try {
                    // Held over the check and the draw so removeRect() cannot clear rect mid-frame.
                    rectSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Translucent fill at alpha 80, then an opaque outline with the same paint. Width
                // and color are restored afterwards, and the style is left as STROKE.
                if (rect != null) {
                    float laststrokewidth = paint.getStrokeWidth();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(Color.parseColor("#006aec"));
                    paint.setAlpha(80);
                    paint.setStrokeWidth(3f);
                    c.drawRect(rect, paint);

                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.STROKE);
                    c.drawRect(rect, paint);

                    paint.setStrokeWidth(laststrokewidth);
                    paint.setColor(Color.parseColor(color));
                }
                rectSemaphore.release();

                //draw project
                if (project != null) {
                    // Picture elements are drawn in red at width 5. The first point starts a fresh
                    // local path, shadowing the field, and each later point adds a line and
                    // redraws it.
                    ArrayList<PictureElement> pictureElements = project.getPictureElements();

                    for (int i = 0; i < pictureElements.size(); i++) {
                        boolean firstCoordinates = false;
                        Path tmpPath = null;
                        for (int j = 0; j < pictureElements.get(i).coordinates.size(); j++) {
                            if (tmpPath == null)
                                tmpPath = new Path();
                            if (!firstCoordinates) {
                                paint.setColor(Color.RED);
                                tmpPath.moveTo(pictureElements.get(i).coordinates.get(j).x,
                                        pictureElements.get(i).coordinates.get(j).y);
                                firstCoordinates = true;
                            } else {
                                tmpPath.lineTo(pictureElements.get(i).coordinates.get(j).x,
                                        pictureElements.get(i).coordinates.get(j).y);
                                paint.setStrokeWidth(5f);
                                c.drawPath(tmpPath, paint);
                                tmpPath.moveTo(pictureElements.get(i).coordinates.get(j).x,
                                        pictureElements.get(i).coordinates.get(j).y);
                            }
                        }
                    }
                }

                // Releasing before unlockCanvasAndPost lets the setters run while the frame is
                // posted.
                lock.release();
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Stops both loops by clearing _run and retries the join until the render thread ends. It must
     * follow resume(), since t is only set there. The caching thread is not joined and stops after
     * its current pass.
     */
    public void pause() {
        boolean retry = true;
        _run = false;
        while (retry) {
            try {
                t.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        t = null;
    }

    /**
     * Sets the static overlay and the zoom matrix together; a null matrix returns rendering to
     * unzoomed.
     */
    public void setBitmap(Bitmap _bmp, Matrix _matrix) {
        bmp = _bmp;
        matrix = _matrix;
    }

    public void setPaint(Paint p) {
        paint = p;
    }

    /**
     * Replaces the live stroke with a copy of p under the lock, so later changes to the caller's
     * path do not show.
     */
    public void setPath(Path p, String color) throws InterruptedException {
        this.lock.acquire();
        this.path = new Path(p);
        this.color = color;
        this.lock.release();
    }

    /**
     * Queues p by reference with its color and with whether a zoom is active now; the caching
     * thread bakes queued strokes once two are pending.
     */
    public void setFinalPath(Path p, String color) throws InterruptedException {
        this.lock.acquire();
        paths.add(p);
        colors.add(color);
        if (matrix != null)
            zooms.add(true);
        else
            zooms.add(false);
        this.lock.release();
    }

    public void setColor(String color) {
        // The value rainbow is ignored and the previous color kept, which keeps it out of the
        // Color.parseColor calls that read this field.
        if (!"rainbow".equals(color))
            this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void clearCurrentPath() {
        // acquireUninterruptibly means this cannot return before the stroke is cleared.
        this.lock.acquireUninterruptibly();
        this.path = null;
        this.lock.release();
    }

    /**
     * Bakes pending strokes into tempBmp every 500 ms until pause(), or until a later resume()
     * starts its successor. It first waits for surfaceChanged() to supply a size, because
     * createBitmap rejects a zero width.
     */
    public void startCaching() {
        cachingThread = new Thread("caching_thread") {
            public void run() {

                // Polls every 100 ms until surfaceChanged() reports a width, or until pause().
                while (canvasWidth <= 0 && _run) {
                    try {
                        Thread.sleep(100);
                        Log.e("TAG", "canvas <= 0");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Canvas c;

                try {
                    // Each pass sleeps 500 ms. The identity check ends this thread once resume()
                    // has started a newer one.
                    while (_run && cachingThread == this) {
                        Thread.sleep(500);
                        // Example: with firstRun clear and strokes A, B and C pending, A and B go
                        // into tempBmp. The lists then hold just C, which the render loop keeps
                        // drawing on top.
                        if (paths.size() >= MAX_PATHS_SIZE || firstRun) {
                            lock.acquire();

                            // The count is read after the lock is taken, so setFinalPath cannot
                            // add a stroke mid-bake.
                            int pathCount = paths.size();

                            // Created here if surfaceChanged() failed to make it.
                            if (tempBmp == null)
                                tempBmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                            c = new Canvas(tempBmp);

                            // An edit image is painted under the strokes once, then released.
                            if (mEditBitmap != null) {
                                c.drawBitmap(mEditBitmap, 0, 0, cachePaint);
                                if (!mEditBitmap.isRecycled())
                                    mEditBitmap.recycle();
                                mEditBitmap = null;
                            }

                            // A full bake draws every stroke; otherwise the newest is skipped.
                            // Each stroke's width follows its zoom flag, as in the render loop.
                            for (int i = 0; i < pathCount; i++) {
                                if (firstRun) {
                                    cachePaint.setColor(Color.parseColor(colors.get(i)));
                                    if (c != null) {
                                        if (zooms.get(i))
                                            cachePaint.setStrokeWidth(zoomStrokeWidth);
                                        else
                                            cachePaint.setStrokeWidth(normalStrokeWidth);
                                        c.drawPath(paths.get(i), cachePaint);
                                    }
                                } else if (i != pathCount - 1) {
                                    cachePaint.setColor(Color.parseColor(colors.get(i)));
                                    if (c != null) {
                                        if (zooms.get(i))
                                            cachePaint.setStrokeWidth(zoomStrokeWidth);
                                        else
                                            cachePaint.setStrokeWidth(normalStrokeWidth);
                                        c.drawPath(paths.get(i), cachePaint);
                                    }
                                }
                            }


                            // The live stroke is also painted into the cache, at a width chosen by
                            // whether a zoom is active now. cachePaint must be set before any
                            // stroke reaches this point, since its setters are called directly.
                            if (path != null) {

                                cachePaint.setColor(Color.parseColor(color));
                                if (c != null) {
                                    if (matrix != null)
                                        cachePaint.setStrokeWidth(zoomStrokeWidth);
                                    else
                                        cachePaint.setStrokeWidth(normalStrokeWidth);
                                    try {
                                        c.drawPath(path, cachePaint);
                                    } catch (NullPointerException ignored) {

                                    }
                                }
                            }

                            // Builds the zoomed cache from a half-size window of tempBmp, placed
                            // at the halved matrix translation and scaled by 2. Example: a
                            // 1080x1920 cache with translation (-200, -100) yields a 540x960
                            // window at (100, 50), scaled to 1080x1920.
                            if (matrix != null) {
                                float[] values = new float[9];
                                Matrix m = new Matrix();
                                m.postScale(2, 2);
                                matrix.getValues(values);
                                try {
                                    zoomedTempBmp = Bitmap.createBitmap(tempBmp, -Math.round(values[Matrix.MTRANS_X] / 2), -Math.round(values[Matrix.MTRANS_Y] / 2), tempBmp.getWidth() / 2, tempBmp.getHeight() / 2, m, false);
                                } catch (Exception e) {
                                    // createBitmap throws when the window falls outside the cache.
                                    // Zoom is then dropped here and through drawingActivity, which
                                    // must already be set.
                                    matrix = null;
                                    if (zoomedTempBmp != null && !zoomedTempBmp.isRecycled())
                                        zoomedTempBmp.recycle();
                                    zoomedTempBmp = null;
                                    drawingActivity.resetZoom();
                                }
                            }

                            // A full bake leaves no pending strokes. Otherwise only the newest
                            // stroke, with its color and flag, survives, so the three lists stay
                            // aligned.
                            if (firstRun) {
                                paths.clear();
                                colors.clear();
                                zooms.clear();
                            } else if (paths.size() > 0) {
                                Path p = paths.get(paths.size() - 1);
                                String s = colors.get(colors.size() - 1);
                                boolean b = zooms.get(zooms.size() - 1);
                                paths.clear();
                                colors.clear();
                                zooms.clear();
                                paths.add(p);
                                colors.add(s);
                                zooms.add(b);
                            }
                            // fillNative() waits for this clear.
                            firstRun = false;
                            lock.release();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        cachingThread.start();
    }

    /**
     * Requests a full bake but discards every finished stroke not yet baked, so those strokes
     * never reach the cache.
     */
    public void resetFirstRun() {
        firstRun = true;
        lock.acquireUninterruptibly();
        paths.clear();
        colors.clear();
        zooms.clear();
        lock.release();
    }

    /**
     * Records the size used by the caching thread and saveImage(). The cache is created only when
     * missing or recycled, so a later size change keeps the old size. A failure, such as a zero
     * size, is logged and leaves tempBmp null.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;

        if (tempBmp == null || tempBmp.isRecycled()) {
            try {
                tempBmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e(TAG, sw.toString());
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Starts a render thread and a caching thread that share _run. Calling it again without
     * pause() replaces t, and the older caching thread exits on its identity check.
     */
    public void resume() {
        try {
            _run = true;
            t = new Thread(this, "drawing_thread");
            t.start();
            startCaching();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap saveImage() {
        return saveImage(false);
    }

    /**
     * Composes the same layers as the unzoomed frame into a new bitmap. With cache true it is only
     * returned; otherwise it is also written as PNG. If the bitmap cannot be created, the failure
     * is caught, no file is left and null is returned.
     */
    public Bitmap saveImage(boolean cache) {
        Bitmap completeBmp = null;
        try {
            // Uses the size from surfaceChanged(); before any size arrives, createBitmap fails and
            // completeBmp stays null.
            completeBmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Canvas c;
        // Without a bitmap, drawing goes to an unbacked canvas and is discarded.
        if (completeBmp != null)
            c = new Canvas(completeBmp);
        else
            c = new Canvas();

        c.drawColor(Color.parseColor(Config.COLOR_RUBBER));

        if (tempBmp != null) {
            // Layers follow the render loop's unzoomed order: cache, pending strokes, live stroke,
            // overlay. Pending strokes take only their color, and the paint's current width
            // applies to all.
            c.drawBitmap(tempBmp, 0, 0, paint);
            Log.e("SAVE", "draw tempBmp success");
        }

        for (int i = 0; i < paths.size(); i++) {
            try {
                paint.setColor(Color.parseColor(colors.get(i)));
                c.drawPath(paths.get(i), paint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // draw the last line on surface
        if (path != null) {
            paint.setColor(Color.parseColor(color));
            c.drawPath(path, paint);
            Log.e("SAVE", "draw path success");
        }

        if (bmp != null) {
            c.drawBitmap(bmp, 0, 0, paint);

            Log.e("SAVE", "draw bitmap success");
        }

        // Applied after composing, so these settings affect later frames of the render loop, not
        // this image.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if (!cache) {
            // Writes to external storage when it is mounted, otherwise to the app's internal files
            // directory, inside a fixed subfolder.
            String state = Environment.getExternalStorageState();

            File sdCardDirectory;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                sdCardDirectory = Environment.getExternalStorageDirectory();
            } else {
                sdCardDirectory = getContext().getFilesDir();
            }

            File image = new File(sdCardDirectory, "FingerPenEaster/");
            image.mkdirs();

            Calendar cal = Calendar.getInstance();

            // The name is chosen once and kept, so later saves overwrite the same file. An edited
            // image reuses its own name. Otherwise the name joins the category, a marker chosen by
            // the ads preference, the name and a yyyy_MM_dd_HH_mm_ss timestamp.
            if (filename == null) {
                if (sEditBitmap != null) {
                    filename = sEditBitmap;
                } else {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.UK);
                    SecurePreferences securePreferences = new SecurePreferences(getContext(), getContext().getString(R.string.secPreference),
                            "SECURE_PREFERENCES_KEY", true);

                    boolean liteVersion = securePreferences.getBoolean(R.string.coloringbook_key_show_ads, Config.SHOW_ADS_DEFAULT);

                    if (liteVersion) {
                        filename = sCategory + "9l-" + sName + "-" + df.format(cal.getTime()) + ".png";
                    } else {
                        filename = sCategory + "9f-" + sName + "-" + df.format(cal.getTime()) + ".png";
                    }
                }
            }

            File imageFile = new File(sdCardDirectory, "FingerPenEaster/" + filename);

            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(imageFile);
                completeBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                try {
                    if (outStream != null) outStream.close();
                } catch (IOException ignored) {
                }
                imageFile.delete();
            }
        }

        return completeBmp;
    }

    /**
     * Replaces the cache directly without the lock, and it is then drawn as is.
     */
    public void setBitmapToEdit(Bitmap bmp) {
        tempBmp = bmp;
    }

    /**
     * Queues an image for the next bake to merge into the cache and remembers its name for saving.
     */
    public void setBitmapToEdit(Bitmap bmp, String filename) {
        mEditBitmap = bmp;
        sEditBitmap = filename;
    }

    public String getCategory() {
        return sCategory;
    }

    public void setCategory(String sCategory) {
        this.sCategory = sCategory;
    }

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public void setCachePaint(Paint p) {
        cachePaint = p;
    }

    public void setZoomedBmp(Bitmap bmp) {
        zoomedBmp = bmp;
    }

    /**
     * Set without rectSemaphore; the render loop discards it while a zoom is active.
     */
    public void setRect(RectF rect) {
        this.rect = rect;
    }

    /**
     * Waits until no frame is drawing the rectangle, then clears it.
     */
    public void removeRect() {
        try {
            rectSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.rect = null;
        rectSemaphore.release();
    }

    /**
     * Width for strokes drawn unzoomed without a zoom flag, for transformed strokes and for the
     * live stroke.
     */
    public void setNormalStrokeWidth(float dp) {
        this.normalStrokeWidth = dp;
    }

    /**
     * Width for zoom-flagged strokes shown unzoomed, and for the live stroke when it is baked
     * while zoomed.
     */
    public void setZoomStrokeWidth(float dp) {
        this.zoomStrokeWidth = dp;
    }

    /**
     * Flood-fills the cache at (x, y) with the current color. It first requests a full bake and
     * polls every 10 ms until the caching thread clears firstRun, so every pending stroke is in
     * tempBmp beforehand. It therefore must not run on the caching thread and needs resume() to
     * have started that thread.
     */
    public void fillNative(int x, int y) {
        Log.d(TAG, "FILLNATIVE: " + x + " " + y);
        System.gc();
        firstRun = true;
        while (firstRun) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            this.lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        // Runs under the lock so no bake writes tempBmp during the fill; the overlay is passed
        // alongside the cache.
        JniBitmap.floodFill(tempBmp, bmp, x, y, Color.parseColor(color), 100);
        // Requesting another full bake makes the next pass rebuild the zoomed cache from the
        // filled bitmap.
        firstRun = true;
        this.lock.release();
        Log.e("LOCK", "permits fill " + lock.availablePermits());
        invalidate();
    }

}
