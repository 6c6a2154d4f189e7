/*
 * Checks the units package. It covers purchase markers read per install hash, interstitial timing,
 * seeding and upgrading the category database, Project XML parsing and sorting, SecurePreferences,
 * optimized bitmap loading and Config.getColor. The helpers write the install hash into the
 * settings preferences, set the unlock flag through SecurePreferences, and run
 * DatabaseHelper.onUpgrade from 10 to 11 on a writable database. That lets each test build the
 * state it then reads.
 */
package units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.fingerpen.easter.R;
import com.garvarel.pen.ColoringBookActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends Host {
    private static final String ANIMALS = "itss.fingerpen.animals";
    private static final String EASTER = "itss.fingerpen.easter";

    private void hash(String hash) {
        app.getSharedPreferences("settings", 0).edit().putString("hash", hash).commit();
    }

    private void unlockCategories() {
        new SecurePreferences(app, app.getString(R.string.secPreference), "SECURE_PREFERENCES_KEY", true)
                .put(R.string.app_key_christmas_categories_unlocked, true);
    }

    private void upgrade() {
        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 10, 11);
        db.close();
    }

    @Test
    public void checkPurchasedReadsThisInstallsMarkers() {
        hash("abc");
        // The free sample counts as bought with no marker at all.
        assertTrue(App.checkPurchased(app, "finger.pen.free_sample"));
        assertFalse(App.checkPurchased(app, ANIMALS));

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // The marker is hash, then 1, then sku, here abc1itss.fingerpen.animals, which counts as
        // bought for install abc.
        db.execSQL("UPDATE categories SET purchased_by_upgrade = ? WHERE sku = ?", new Object[] { "abc1" + ANIMALS, ANIMALS });
        db.close();
        assertTrue(App.checkPurchased(app, ANIMALS));
        // checkPurchasedEx does not accept the upgrade marker; only updatePurchase below satisfies
        // it.
        assertFalse(App.checkPurchasedEx(app, ANIMALS));

        new DatabaseHelper(app).updatePurchase(ANIMALS);
        assertTrue(App.checkPurchasedEx(app, ANIMALS));
        // A different hash makes the same markers stop counting, so purchases stay tied to this
        // install.
        hash("another install");
        assertFalse(App.checkPurchased(app, ANIMALS));
        assertFalse(App.checkPurchased(app, "unknown.sku"));
    }

    @Test
    public void theInstallHashIsNeverEmptyWhichWouldReadAsNoHashYet() {
        for (int i = 0; i < 2000; i++)
            assertFalse(ColoringBookActivity.randomString().isEmpty());
    }

    @Test
    public void interstitialsWaitForTheSecondLaunchAndTheIntervalAndStopWithoutAds() {
        App.prepare(Robolectric.buildActivity(Activity.class).setup().get());
        // One launch shows no interstitial, but after the second one does.
        App.incrementLaunchCount();
        assertFalse(App.ifShowInterstitialAds());
        App.incrementLaunchCount();
        assertTrue(App.ifShowInterstitialAds());

        // The no-ads purchase stops interstitials even after the second launch.
        new DatabaseHelper(app).setInAppNoAdsBought(true);
        assertFalse(App.ifShowInterstitialAds());
        new DatabaseHelper(app).setInAppNoAdsBought(false);
        // Clearing no-ads is not enough on its own once the time since the last ad is reset.
        App.resetTimeFromLastAd();
        assertFalse(App.ifShowInterstitialAds());
    }

    @Test
    public void easterIsSeededBoughtOnlyWithTheUnlockFlag() {
        hash("abc");
        assertFalse(App.checkPurchased(app, EASTER));

        // Deleting the database makes the next DatabaseHelper seed it afresh, now with the unlock
        // flag set.
        app.deleteDatabase("ColorItDB");
        unlockCategories();
        assertTrue(App.checkPurchased(app, EASTER));
        assertFalse(App.checkPurchased(app, ANIMALS));
        // Seeding still creates all ten categories.
        assertEquals(10, new DatabaseHelper(app).getCategories().size());
    }

    @Test
    public void upgradeCarriesPurchasesOverUnlessCategoriesAreUnlocked() {
        hash("abc");
        new DatabaseHelper(app).updatePurchase(ANIMALS);
        // Without the unlock flag, the upgrade keeps the animals purchase and leaves easter
        // unbought.
        upgrade();
        assertTrue(App.checkPurchased(app, ANIMALS));
        assertFalse(App.checkPurchased(app, EASTER));

        unlockCategories();
        upgrade();
        // With the flag set, the upgrade drops the animals purchase and marks easter bought.
        assertFalse(App.checkPurchased(app, ANIMALS));
        assertTrue(App.checkPurchased(app, EASTER));
    }

    @Test
    public void projectReadsItsXmlAndSortsByPriority() throws Exception {
        Project fish = new Project("<project><name>fish</name><image>fish.png</image><orientation>land</orientation>"
                + "<priority>5</priority><color>#000000</color><color>#000000</color>"
                + "<coordinates><coordinate><x>1</x><y>2</y></coordinate><coordinate><x>3</x></coordinate><sound>a.wav</sound></coordinates>"
                + "<coordinates><coordinate><y>7</y></coordinate></coordinates></project>");
        assertEquals("fish.png", fish.getImageFileName());
        // land reads as 0, port as 1 and anything else as -1.
        assertEquals(0, fish.getOrientation());
        assertEquals(Arrays.asList("#000000", "#000000"), fish.getColors());
        List<PictureElement> elements = fish.getPictureElements();
        assertEquals(2, elements.size());
        // The second coordinate has no y and takes 2 from the one before it. In the next block the
        // lone point has no x and takes 3, the last x seen, so missing values carry over even
        // across blocks.
        assertEquals(Arrays.asList(new PointF(1, 2), new PointF(3, 2)), elements.get(0).coordinates);
        assertEquals(Arrays.asList(new PointF(3, 7)), elements.get(1).coordinates);
        // The sound tag inside the first coordinates block ends up on the second element.
        assertEquals("a.wav", elements.get(1).getSoundFileName());
        assertEquals(1, new Project("<project><orientation>port</orientation></project>").getOrientation());
        assertEquals(-1, new Project("<project><orientation>up</orientation></project>").getOrientation());

        List<Project> projects = new ArrayList<Project>(Arrays.asList(
                new Project("<project><priority>1</priority></project>"), fish, new Project("<project><name>none</name></project>")));
        // new Project() serves as the comparator, and the result runs from the highest priority
        // down, with a project lacking a priority last at -1.
        Collections.sort(projects, new Project());
        assertEquals(Arrays.asList(5, 1, -1), Arrays.asList(projects.get(0).getPriority(), projects.get(1).getPriority(), projects.get(2).getPriority()));
    }

    @Test
    public void securePreferencesKeepValuesUnreadableAndOnlyForTheirSecret() {
        SecurePreferences preferences = new SecurePreferences(app, "secure", "one", true);
        preferences.put("first_launch_time", 1234L);
        preferences.put(R.string.coloringbook_key_show_ads, false);
        assertEquals(1234L, preferences.getLong("first_launch_time", -1));
        assertFalse(preferences.getBoolean(R.string.coloringbook_key_show_ads, true));
        String file = app.getSharedPreferences("secure", 0).getAll().toString();
        // The stored map shows neither the key name nor the value in plain form.
        assertFalse(file.contains("first_launch_time") || file.contains("1234"));

        SecurePreferences other = new SecurePreferences(app, "secure", "two", true);
        // A reader with another secret over the same file gets the defaults, not the values
        // written with the first secret.
        assertEquals(-1L, other.getLong("first_launch_time", -1));
        assertTrue(other.getBoolean(R.string.coloringbook_key_show_ads, true));
    }

    @Test
    public void anOptimizedLoadDecodesTheWholeStream() throws Exception {
        File file = picture("optimized.png", 40, 30, 0);
        // optimizeMode is a static flag, so the finally block resets it for the other tests.
        BitmapLoader.optimizeMode = true;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Bitmap bitmap = BitmapLoader.getBitmapFromInputStream(app, in);
            // Width 40 shows the whole image was decoded at full size from the buffered stream.
            assertEquals(40, bitmap.getWidth());
        } finally {
            BitmapLoader.optimizeMode = false;
        }
    }

    @Test
    public void getColorNamesPaletteColoursAndFallsBackToRed() {
        // Palette colours come back as given.
        assertEquals("#1975c5", Config.getColor("#1975c5"));
        for (String colour : new String[] { "#ea5297", "#f39200", "#006a0a", "#00a14d" })
            assertEquals(colour, Config.getColor(colour));
        // An input without # and an unknown colour both come back as #f30600, the red fallback,
        // while rainbow passes through unchanged.
        assertEquals("#f30600", Config.getColor("f30600"));
        assertEquals("rainbow", Config.getColor("rainbow"));
        assertEquals("#f30600", Config.getColor("#123456"));
    }
}
