/*
 * Drives the picture gallery under Robolectric. Setup grants storage, writes three PNGs through
 * Host.picture, starts GalleryActivity and taps the first tile, so each test begins with the
 * slider dialog open on that picture. The tests then act on that dialog or on the grid and check
 * what follows: the started intent, the files left on disk, or the dialog shown. The activity and
 * slider are shared fields rebuilt before every test. The thumbnail test is the exception: it
 * starts a second activity after changing how loads run.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.fingerpen.easter.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import units.App;
import units.Host;

public class GalleryActivityTest extends Host {
    /**
     * newer is the portrait picture and older the landscape one, and the slider tests use those
     * shapes to tell which slide is showing.
     */
    private File newer;
    private File older;
    private GalleryActivity gallery;
    private Dialog slider;

    @Before
    public void openTheFirstPicture() throws Exception {
        grantStorage();
        newer = picture("easter9l-egg-2026_01_02_10_00_00.png", 200, 300, 2000000000000L);
        older = picture("easter9f-chick-2026_01_01_10_00_00.png", 300, 200, 1000000000000L);
        // This file has the largest last argument, yet the grid holds only two tiles, so a file
        // named unlike the other two is not listed.
        picture("notes.png", 10, 10, 3000000000000L);
        gallery = start(GalleryActivity.class);
        GridView grid = gallery.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Tile 0 is newer: the swipe test sees a portrait first, matching the 200x300 picture, so
        // the file with the larger last argument comes first.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The tap opens a dialog rather than an activity, so the slider is read from the latest
        // dialog.
        slider = ShadowDialog.getLatestDialog();
    }

    @Test
    public void theNewestTileShowsItsThumbnail() throws Exception {
        // loads run at once, before the grid holds their tile, as a loading thread may
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh activity is started because the one from setup was created before the executor
        // override.
        GalleryActivity opened = start(GalleryActivity.class);
        ImageView tile = (ImageView) ((GridView) opened.findViewById(R.id.grid)).getChildAt(0);
        // The lookup casts to BitmapDrawable, so the wait ends only once the tile holds a bitmap.
        waitFor(() -> ((BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void swipeMovesToTheNextPictureAndOffersEditOnlyForThisVersionsPictures() throws Exception {
        ViewAnimator slides = slider.findViewById(R.id.va);
        ImageView first = (ImageView) slides.getCurrentView();
        // Width below height identifies the 200x300 newer picture.
        assertTrue(first.getDrawable().getIntrinsicWidth() < first.getDrawable().getIntrinsicHeight());
        assertEquals(View.VISIBLE, slider.findViewById(R.id.btnEdit).getVisibility());

        // A press at x 300 and a release at x 100 make a 200-pixel leftward drag, which the slider
        // takes as a move to the next picture.
        slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));

        ImageView second = (ImageView) slides.getCurrentView();
        // Width above height identifies the 300x200 older picture.
        assertTrue(second.getDrawable().getIntrinsicWidth() > second.getDrawable().getIntrinsicHeight());
        // the second picture was saved by the full version, and ads are on here
        assertEquals(View.GONE, slider.findViewById(R.id.btnEdit).getVisibility());
        idle(400);
    }

    @Test
    public void shareSendsAWatermarkedCopy() throws Exception {
        // Share acts on the picture the slider shows, which is newer and 200 pixels wide.
        slider.findViewById(R.id.btnShare).performClick();

        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The copy goes to a numbered file under the share folder rather than to the original
        // path, so the original stays unmarked.
        assertEquals(new File(storage, "FingerPenEaster/share/Finger-Pen-Easter-0001.png"), copy);
        Bitmap shared = BitmapFactory.decodeFile(copy.getPath());
        Bitmap watermark = BitmapFactory.decodeResource(gallery.getResources(), R.drawable.watermark);
        // Watermark pixel (24, 12) is compared with copy pixel (176, 12), that is 200 - 24, which
        // pins where the watermark lands on the 200-wide picture.
        assertEquals(watermark.getPixel(24, 12), shared.getPixel(200 - 24, 12));
        // A point away from the watermark keeps the picture's own colour, green here.
        assertEquals(Color.GREEN, shared.getPixel(100, 200));
    }

    @Test
    public void longPressSharesThePicture() throws Exception {
        GridView grid = gallery.findViewById(R.id.grid);
        // The long press is sent only after tile 1 carries a tag, which the gallery sets on it
        // asynchronously.
        waitFor(() -> grid.getChildAt(1).getTag());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        // The long press asks first; only the yes button leads on to sharing.
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_button_yes).performClick();

        // This time the started activity is a chooser, so the SEND intent sits inside it as
        // EXTRA_INTENT, unlike the direct share above.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the older file's own path, so a long-press share sends the original and
        // not a watermarked copy.
        assertEquals(older.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void deleteAsksThenRemovesTheFile() {
        slider.findViewById(R.id.btnDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(newer.exists());
        // Nothing is removed until the confirmation's yes button is clicked, as the exists check
        // just before shows.
        ask.findViewById(R.id.buy_button_yes).performClick();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        // The grid drops to one tile, so deleting also refreshes the adapter.
        assertEquals(1, ((GridView) gallery.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void editOpensThePictureInTheDrawingScreen() {
        // the main menu, which leads here, has read the categories
        App.readCategories(gallery);
        // Edit is visible for newer, as the swipe test checks, so this click goes through.
        slider.findViewById(R.id.btnEdit).performClick();

        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), edit.getComponent().getClassName());
        // photo carries the file name, while name and category match parts of that same name.
        assertEquals(newer.getName(), edit.getStringExtra("photo"));
        assertEquals("egg", edit.getStringExtra("name"));
        assertEquals("easter", edit.getStringExtra("category"));
        assertEquals("GalleryActivity", edit.getStringExtra("from"));
        // The gallery finishes itself when it hands over to the drawing screen.
        assertTrue(gallery.isFinishing());
    }
}
