/*
 * Sets up the application's process-wide services. ACRA crash reporting is configured by the
 * annotation and started first in onCreate. The AsyncTask class is then loaded, and Google
 * Analytics trackers are built lazily and cached per TrackerName.
 */
package com.garvarel.pen;

import android.app.Application;
import android.util.Log;

import com.fingerpen.easter.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * On a crash ACRA shows a dialog built from these string and icon resources and sends the report
 * by mail; formKey is left empty.
 */
@ReportsCrashes
(
    formKey = "",
    mailTo = "support@mail.example",
    mode = ReportingInteractionMode.DIALOG,
    resDialogText = R.string.crash_dialog_text,
    resDialogTitle = R.string.crash_dialog_title,
    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
    resToastText = R.string.crash_toast_text,
    resNotifTickerText = R.string.crash_notif_ticker_text,
    resNotifTitle = R.string.crash_notif_title,
    resNotifText = R.string.crash_notif_text,
    resNotifIcon = android.R.drawable.stat_notify_error,
    resDialogIcon = android.R.drawable.ic_dialog_info
)


public class ColoringBook extends Application
{
    // Cache filled by getTracker, with at most one entry for each TrackerName.
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


    @Override
    public void onCreate()
    {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();

        try
        {
            // Loads AsyncTask on the main thread during application start, so its static
            // initialization runs there first. A failure is only logged.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable e)
        {
            Log.d("ColoringBook", "android.os.AsyncTask not found!");
            e.printStackTrace();
        }
    }

    public enum TrackerName
    {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    // Synchronized so that concurrent first calls for a name build only one tracker. APP_TRACKER
    // is made from a property id string and GLOBAL_TRACKER from an XML resource. ECOMMERCE_TRACKER
    // has no branch, so null is cached for it and returned on every call.
    public synchronized Tracker getTracker(TrackerName trackerId)
    {
        if (!mTrackers.containsKey(trackerId))
        {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER)
            {

                t = analytics.newTracker("UA-XXXXXXXX-X");

            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
            {

                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);

    }
}
