/*
 * Turns the activity's current configuration into a portrait or landscape request constant, and
 * uses it to pin, release or change the requested orientation.
 */
package units;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Locks, frees and requests the screen orientation of an activity.
 */
public class OrientationManager {

	// Keeps the activity in the orientation it has now.
	public static void orientationChangeDisable(Activity activity) {
		activity.setRequestedOrientation(getScreenOrientation(activity));
	}

	public static void orientationChangeEnable(Activity activity) {
		// Unspecified lets the system choose the orientation again.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE, from the current configuration.
	public static int getScreenOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * Requests the orientation and returns true when the activity is not in it yet, so it will be
	 * recreated; false when it already is.
	 */
	public static boolean setScreenOrientation(Activity activity, int orientation) {
		if (getScreenOrientation(activity) == orientation)
			return false;
		activity.setRequestedOrientation(orientation);
		return true;
	}
}
