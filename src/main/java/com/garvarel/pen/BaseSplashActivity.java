/*
 * Shows a splash image while the app's categories load, then opens ColoringBookActivity. onCreate
 * displays the bitmap, locks the orientation and records launch data through App. Each onResume
 * starts one thread that reads the categories and sets prepared. A second thread polls until at
 * least 3000 ms have been counted and prepared is true, then messages handler h. h finishes the
 * splash and starts the next activity. onPause sets stop, joins both threads and drops any pending
 * message, so the pair is rebuilt on the next resume.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.fingerpen.easter.R;

import units.App;
import units.BitmapLoader;
import units.OrientationManager;

public class BaseSplashActivity extends Activity
{

    ProgressDialog dialog;

    private Bitmap bSplash;
    private ImageView splash;

    /**
     * stop ends the waiting loop and is set by onPause or by the loop itself. prepared is set once
     * the category read finishes and is never reset, so a later resume only waits out the time.
     */
    private volatile boolean stop, prepared = false, license = false;
    private Thread t1, t;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the app already has a task and the launcher sends its main intent again, this
        // splash finishes at once, so the existing task is shown instead of a second splash.
        if (!isTaskRoot())
        {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
                return;
            }
        }
        App.prepare(this);
        setContentView(R.layout.splash_activity);
        splash = (ImageView) findViewById(R.id.splash);
        bSplash = BitmapLoader.getBitmapFromDrawable(this, R.drawable.splash, Bitmap.Config.ARGB_8888);
        splash.setImageBitmap(bSplash);

        OrientationManager.orientationChangeDisable(this);

        App.resetTimeFromLastAd();
        long launchCount = App.incrementLaunchCount();
        Log.d("BaseSplashActivity", "app launch count: " + launchCount);
        boolean ifAppFirstLaunched = App.initializeOverallTimer();
        if (ifAppFirstLaunched) {
            Log.d("BaseSplashActivity", "app first time launched");
        } else {
            Log.d("BaseSplashActivity", "app already launched before");
        }
        Log.d("BaseSplashActivity", "will interstitial be shown? " + App.ifShowInterstitialAds());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (dialog != null)
        {
            dialog.cancel();
        }
        // The null checks let onDestroy run even after the early finish in onCreate, when no
        // bitmap or dialog was made.
        if(bSplash != null && !bSplash.isRecycled()){
            bSplash.recycle();
        }
        bSplash = null;
        splash = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        stop = false;

        t1 = new Thread("Preparing categories")
        {
            @Override
            public void run()
            {
                App.readCategories(BaseSplashActivity.this);

                prepared = true;
            }
        };
        t1.start();

        // Keeps the splash for at least 3 seconds and until categories are read
        t = new Thread("Waiting for prepared")
        {
            @Override
            public void run()
            {
                int time = 0;
                // time counts sleeps, not wall time: 100 sleeps of 30 ms reach 3000. After that
                // the check repeats every step until prepared is true.
                while (!stop)
                {
                    try
                    {
                        Thread.sleep(30);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    time += 30;

                    if (time >= 3000)
                    {
                        if (prepared)
                        {
                            stop = true;
                            // stop is set before the message so that the loop cannot send a second
                            // one.
                            h.sendEmptyMessage(0);
                            return;
                        }
                    }
                }

            }


        };
        t.start();
    }



    @Override
    public void onPause()
    {
        super.onPause();
        // Setting stop lets the waiting thread leave its loop within one sleep. The join on t1
        // then blocks until the category read has finished.
        stop = true;
        try
        {
            t.join();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            t1.join();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A message the waiting thread sent before the pause is dropped; the next onResume waits
        // again and sends its own.
        h.removeMessages(0);
        t = null;
        t1 = null;
    }


    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * can finish and start activities.
     */
    final Handler h = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // The waiting thread sends the message as its last step, so this join only waits
                // for that thread to return.
                t.join();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // A finished activity leaves the back stack, so Back from ColoringBookActivity does
            // not return to the splash.
            finish();
            Intent i = new Intent(BaseSplashActivity.this, ColoringBookActivity.class);
            startActivity(i);
        }
    };


}
