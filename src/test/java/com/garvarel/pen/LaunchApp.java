/*
 * Follows the launch chain one screen at a time. It resolves the launcher activity through the
 * package manager and starts it with Host.follow. It then draws the window's decor view into a
 * bitmap and saves it as a PNG named after the activity class. Next it polls until that activity
 * finishes and takes the intent it started. The loop ends when a screen stays open for the whole
 * wait.
 */
package com.garvarel.pen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

import units.Host;

/**
 * Starts the app as a launcher does, outside the normal test run (mvn -B test -Dtest=LaunchApp):
 * the manifest's MAIN/LAUNCHER activity, then each screen it opens, saving a picture of each under
 * target/screens.
 */
@Config(qualifiers = "w400dp-h640dp")
public class LaunchApp extends Host {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match, and a manifest with no launcher activity makes this throw.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        File screens = new File("target/screens");
        screens.mkdirs();
        while (intent != null) {
            Activity activity = follow(intent);
            idle(500);
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size, which the w400dp-h640dp qualifiers fix.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // Files are named by simple class name, so a screen reached twice overwrites its
            // earlier picture.
            File file = new File(screens, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getName() + " -> " + file.getAbsolutePath());
            // A screen that leaves on its own (the splash, once its wait runs out) starts the next.
            intent = null;
            // The wait polls in steps of 20 up to 5000, so a screen that never finishes leaves
            // intent null and stops the loop.
            for (int waited = 0; waited < 5000 && intent == null; waited += 20) {
                idle(20);
                // Only a finishing activity hands over; an intent started by a screen that stays
                // open is not followed.
                if (activity.isFinishing())
                    intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }
}
