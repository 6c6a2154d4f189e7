/*
 * Gives each test fresh app state before it runs and winds it down after. setUpHost resets the
 * statics and points storage, media and billing at test doubles. The start helpers launch
 * activities and record their controllers, and tearDownHost destroys those still alive, stops the
 * music and lets pending work drain. idle and waitFor move real time and the main looper's clock
 * forward together in 20 ms steps. BitmapSurfaceView and BitmapHolder give a SurfaceView a bitmap
 * to draw into once showSurface has sized it.
 */
package units;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.vending.billing.UnpaidBillingService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Android gives the app and Robolectric doesn't: a drawable surface, media
 * data, external storage, the storage permission, the billing service binding, the looper and the
 * clock, and the platform's rule against handing another app a file:// link, which it sets for
 * apps that target 24 or more. It also clears the app's statics, which outlive one test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BitmapSurfaceView.class)
public abstract class Host {
    protected Application app;
    /**
     * A new folder under the system temp directory for each test, named with nanoTime so tests
     * don't share files.
     */
    protected File storage;
    /**
     * The binder the app gets when it binds to Google Play billing; tests call markOwned on it to
     * make a SKU owned.
     */
    protected UnpaidBillingService billing;
    /**
     * Every activity started through start, so tearDownHost can finish the ones the test left
     * running.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
            StrictMode.enableDeathOnFileUriExposure();
        // The lists are replaced rather than cleared, so code still holding an earlier test's
        // lists doesn't see them change; prices is cleared in place.
        App.preferences = null;
        App.categoryList = new ArrayList<Category>();
        App.projectList = new ArrayList<ArrayList<Project>>();
        App.prices.clear();
        // The previous test's player is dropped and unblock is called, so no earlier test's music
        // state carries over.
        BackgroundMusic.mediaPlayer = null;
        BackgroundMusic.unblock();
        // Every data source reports a track of 3600000 ms, one hour, with no preparation delay, so
        // the shadow player can prepare and play whatever file the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // GalleryActivity keeps paths that split into three parts on '-', so the root holds none.
        storage = new File(System.getProperty("java.io.tmpdir"), "fingerpen" + System.nanoTime());
        // If tmpdir itself contains '-', setup fails here before any test runs.
        assertTrue(storage.getPath().indexOf('-') < 0);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // MEDIA_MOUNTED is the read-write state, so the app treats storage as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        billing = new UnpaidBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the app binds with this action and package, Robolectric hands it billing under an
        // arbitrary component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
    }

    @After
    public void tearDownHost() {
        for (ActivityController<?> controller : controllers) {
            // Skips activities already destroyed by the test or the app, so none goes through
            // destroy twice.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        // Runs after every screen is destroyed, whatever state they left the music in.
        BackgroundMusic.stop(true);
        // ImageLoader is a process-wide singleton; destroying it lets the next test initialise it
        // again.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        // Gives the app's own threads and posted work 600 ms to wind down before the next
        // setUpHost resets the statics.
        idle(600);
    }

    // A saved picture in the gallery's folder, filled green.
    protected File picture(String name, int width, int height, long modified) throws Exception {
        // name may include subfolders; mkdirs on the parent creates FingerPenEaster and any of
        // them.
        File file = new File(storage, "FingerPenEaster/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after the stream is closed, since writing the file would otherwise replace this time
        // with the current one.
        file.setLastModified(modified);
        return file;
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is on screen when returned.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        // 50 ms lets messages posted during startup run before the test looks at the activity.
        idle(50);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    // Starts the activity the app asked for last, as the system would.
    protected Activity follow(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; one with only an action has a null
        // component, and this line then throws.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    // Lets real time pass for the app's threads while the main looper and its clock keep up.
    protected static void idle(long millis) {
        // Works in steps of 20 ms, rounding up: idle(50) sleeps and advances three times, 60 ms in
        // all.
        for (long waited = 0; waited < millis; waited += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Moves the main looper's clock by the same 20 ms and runs whatever fell due, so
            // delayed posts keep pace with the real threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Calls condition every 20 ms, idling in between, and returns the first result that is neither
     * null nor false. After 500 calls, about 10 seconds, it fails; an exception from condition
     * ends the wait at once.
     */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int waited = 0; waited < 10000; waited += 20) {
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            idle(20);
        }
        throw new AssertionError("timed out waiting");
    }

    // Gives the SurfaceView its size as Android does once it is laid out, then waits for the
    // app's "scale Map" thread to finish loading the picture.
    protected static void showSurface(SurfaceView view) throws Exception {
        // The view gets a width only after layout has run on the main looper, which waitFor idles.
        waitFor(() -> view.getWidth() > 0);
        BitmapSurfaceView shadow = Shadow.extract(view);
        // surfaceChanged makes the frame bitmap before calling the app's callbacks, so the surface
        // is valid when they start drawing.
        shadow.holder.surfaceChanged(view.getWidth(), view.getHeight());
        // If no thread of that name is alive the loop does nothing; join waits at most 10 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("scale Map"))
                thread.join(10000);
        }
    }

    /** A SurfaceView whose holder draws into a bitmap at about 60 frames a second. */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        /**
         * One holder for the view's whole life, so callbacks the app adds before showSurface are
         * still there when it fires.
         */
        final BitmapHolder holder = new BitmapHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Keeps the app's callbacks and one frame bitmap; its Surface counts as valid only once
     * surfaceChanged has made that bitmap.
     */
    static class BitmapHolder implements SurfaceHolder {
        /**
         * Copy-on-write, so a callback may add or remove callbacks while surfaceChanged walks the
         * list, and other threads may do so too.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        /**
         * volatile so a thread other than the one that ran surfaceChanged sees the new bitmap.
         */
        private volatile Bitmap frame;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return frame != null;
            }
        };

        void surfaceChanged(int width, int height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : callbacks) {
                // Both calls come on every size change, not only the first, so a second
                // showSurface calls surfaceCreated again.
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock gives a new Canvas over the same bitmap, so what was drawn stays in frame
            // from one frame to the next.
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty area is ignored; the whole frame is always drawable.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            try {
                // Nothing is shown; this 16 ms sleep is what paces a drawing loop.
                Thread.sleep(16);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // An empty Rect until surfaceChanged has made a frame.
            return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * These setters are accepted and ignored; only surfaceChanged sets the size.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
