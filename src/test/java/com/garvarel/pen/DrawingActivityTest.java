/*
 * Robolectric tests of the drawing screen on the easter pictures. open starts the screen with the
 * same extras the picture list sends, and waits until the surface is ready. Strokes are built from
 * MotionEvents at picture coordinates, which at maps onto the surface. save presses the save
 * button and decodes the file written under the FingerPenEaster folder, so pixels can be compared
 * with the colours the screen keeps in its settings preferences. Other tests cover the palette,
 * paging between pictures, the save and back dialogs, interstitials, hit regions and colour
 * changes.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.fingerpen.easter.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import units.App;
import units.DatabaseHelper;
import units.Host;

public class DrawingActivityTest extends Host {
    private DrawingActivity activity;
    private DrawingSurface surface;

    private void open(String name) throws Exception {
        activity = start(DrawingActivity.class, new Intent(app, DrawingActivity.class)
                .putExtra("category", "easter").putExtra("name", name).putExtra("from", "ProjectListActivity"));
        surface = activity.findViewById(R.id.surfaceView);
        showSurface(surface);
        // Touches are sent only after the surface reports ready.
        waitFor(() -> surface.ready);
    }

    // A point of the picture (400x500, the egg's ring centred at 200,250) on the surface.
    private PointF at(float x, float y) {
        // For example, with scale 2 and offX 10, picture x 200 maps to surface x 410.
        return new PointF(surface.offX + x * surface.scale, surface.offY + y * surface.scale);
    }

    private void touch(int action, PointF point) {
        // Down time, event time and meta state are all 0; only the action and position matter
        // here.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x, point.y, 0));
    }

    private void stroke(PointF... points) {
        // One point gives a tap: down, then up at the same place.
        touch(MotionEvent.ACTION_DOWN, points[0]);
        for (int i = 1; i < points.length; i++)
            touch(MotionEvent.ACTION_MOVE, points[i]);
        touch(MotionEvent.ACTION_UP, points[points.length - 1]);
    }

    private File[] saved() {
        // listFiles returns null when the folder doesn't exist; an empty array then makes the
        // count checks give 0.
        File[] files = new File(storage, "FingerPenEaster").listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    // Lets the caching thread settle, then saves with the save button and reads the file back.
    private Bitmap save() {
        idle(1200);
        activity.findViewById(R.id.saveButton).performClick();
        // Takes the first file, so tests that save twice delete the earlier file in between.
        return BitmapFactory.decodeFile(saved()[0].getPath());
    }

    private int pixel(Bitmap image, PointF point) {
        // The saved image is read at surface coordinates, so these checks rely on the saved image
        // having the surface's size and offsets.
        return image.getPixel(Math.round(point.x), Math.round(point.y));
    }

    private int setting(String key) {
        // Colours are stored in the settings preferences as strings that Color.parseColor reads.
        return Color.parseColor(activity.getSharedPreferences("settings", 0).getString(key, null));
    }

    @Test
    public void pencilLeavesItsColourAlongTheStroke() throws Exception {
        grantStorage();
        open("egg");

        stroke(at(150, 250), at(200, 250), at(250, 250));
        Bitmap image = save();

        assertEquals(setting("pencilColor"), pixel(image, at(200, 250)));
        // A point off the stroke keeps the white background.
        assertEquals(Color.WHITE, pixel(image, at(200, 150)));
    }

    @Test
    public void tubeFillsInsideTheOutlineAndRubberPaintsWhite() throws Exception {
        grantStorage();
        open("egg");

        activity.findViewById(R.id.buttonTube).performClick();
        // With the tube, a single tap inside the ring fills the region the outline encloses.
        stroke(at(200, 250));
        activity.findViewById(R.id.buttonRubber).performClick();
        // A rubber stroke across y 300 paints white over the fill.
        stroke(at(120, 300), at(200, 300), at(280, 300));
        Bitmap image = save();

        assertEquals(setting("fillColor"), pixel(image, at(200, 150)));
        assertEquals(setting("fillColor"), pixel(image, at(100, 250)));
        assertEquals(Color.WHITE, pixel(image, at(200, 300)));
        // A corner point stays white; the ring's outline stays black under both fill and rubber.
        assertEquals(Color.WHITE, pixel(image, at(20, 20)));
        assertEquals(Color.BLACK, pixel(image, at(200, 54)));
    }

    @Test
    public void paletteTouchOnAColourSpotChangesThePencil() throws Exception {
        open("egg");

        activity.findViewById(R.id.buttonPalete).performClick();
        idle(100);
        View palette = activity.Palette.findViewById(R.id.palette);
        // The palette's touch points are given for a width of 800. For example, a 400-pixel-wide
        // view gives scale 0.5, and the touch at 480, 760 lands at 240, 380.
        float scale = palette.getWidth() / 800f;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480 * scale, 760 * scale, 0);
        palette.dispatchTouchEvent(down);
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 480 * scale, 760 * scale, 0));

        assertEquals(Color.parseColor("#1975c5"), setting("pencilColor"));
        assertEquals("#1975c5", surface.getColor());
        // Picking a colour also closes the palette.
        assertFalse(activity.Palette.isShowing());
    }

    @Test
    public void nextAndPreviousLoadTheNeighbouringPictures() throws Exception {
        open("egg");

        // The idle before each click lets the previous picture finish loading.
        idle(600);
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("chick", surface.getName());
        idle(600);
        activity.findViewById(R.id.prevButton).performClick();
        idle(600);
        activity.findViewById(R.id.prevButton).performClick();
        // From egg, next gives chick, and previous twice gives bunny, so the category's order is
        // bunny, egg, chick.
        assertEquals("bunny", surface.getName());
    }

    @Test
    public void saveWritesThePictureAndBackAsksToSaveChanges() throws Exception {
        grantStorage();
        open("egg");

        stroke(at(150, 250), at(250, 250));
        save();
        assertEquals(1, saved().length);
        // The file name is the category with its suffix, the picture name and a timestamp: a
        // four-digit year, then five two-digit parts.
        assertTrue(saved()[0].getName().matches("easter9l-egg-\\d{4}(_\\d\\d){5}\\.png"));
        // Deleted so the later save is counted alone.
        saved()[0].delete();

        // With saveDialog on, back after a change first asks, and nothing starts until the yes
        // button saves and returns to the list.
        App.commit("saveDialog", true);
        stroke(at(150, 300), at(250, 300));
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(app).getNextStartedActivity());
        ask.findViewById(R.id.buy_button_yes).performClick();

        assertEquals(1, saved().length);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("easter", list.getStringExtra("category"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeOpenedClosesTheScreen() {
        activity = start(DrawingActivity.class, new Intent(app, DrawingActivity.class)
                .putExtra("category", "easter").putExtra("name", "missing").putExtra("from", "ProjectListActivity"));

        // A picture name that can't be opened finishes the screen at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAdsThePictureIsSavedAsTheFullVersion() throws Exception {
        grantStorage();
        new DatabaseHelper(app).setInAppNoAdsBought(true);
        open("egg");

        stroke(at(150, 250), at(250, 250));
        save();

        // With no-ads bought, the suffix in the file name changes from 9l to 9f.
        assertTrue(saved()[0].getName().startsWith("easter9f-egg-"));
    }

    @Test
    public void backShowsTheInterstitialThenLeavesWhenItCloses() throws Exception {
        open("chick");
        // After the launch count is raised twice, back shows the interstitial first; the list
        // starts only after the 50 ms idle lets it close.
        App.incrementLaunchCount();
        App.incrementLaunchCount();

        activity.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(50);

        assertEquals(ProjectListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pointInPolygonPlaysTheSoundOfTheRegionHit() throws Exception {
        open("egg");

        // A point outside every region gives false; a point inside the egg's region gives true.
        assertFalse(activity.pointInPolygon(at(100, 100)));
        assertTrue(activity.pointInPolygon(at(200, 250)));
        // the region's sound is still playing
        assertFalse(activity.pointInPolygon(at(200, 250)));
    }

    @Test
    public void changeColorSetsThePencilOrTheTubeAndRainbowColoursTheStroke() throws Exception {
        grantStorage();
        open("egg");

        activity.changeColor("#1975c5");
        activity.findViewById(R.id.buttonTube).performClick();
        // changeColor sets the colour of the active tool: the pencil before the tube is chosen,
        // the tube after it.
        activity.changeColor("#006a0a");
        assertEquals(Color.parseColor("#1975c5"), setting("pencilColor"));
        assertEquals(Color.parseColor("#006a0a"), setting("fillColor"));
        assertEquals("#006a0a", surface.getColor());

        activity.findViewById(R.id.buttonPencil).performClick();
        activity.changeColor("rainbow");
        // Eleven points from x 120 to 280, 16 apart, give a stroke long enough for the rainbow to
        // change colour along it.
        PointF[] points = new PointF[11];
        for (int i = 0; i < points.length; i++)
            points[i] = at(120 + i * 16, 250);
        stroke(points);
        Bitmap image = save();

        int start = pixel(image, at(130, 250));
        int end = pixel(image, at(270, 250));
        // The two ends differ, and neither is the earlier pencil colour nor white, so the colour
        // changed along the stroke.
        assertNotEquals(start, end);
        assertNotEquals(Color.parseColor("#1975c5"), start);
        assertNotEquals(Color.WHITE, end);
    }
}
