/*
 * Tests the settings screen and the language it sets: choosing a language, the save-dialog switch,
 * restoring purchases and the about box. click finds a preference by key, performs its click
 * against the preference screen and idles. That way the resulting dialog or restart is in place
 * before the test reads it. The Polish test writes the stored locale directly, then visits the
 * main menu, picture list, drawing screen and gallery to see their texts translated.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fingerpen.easter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import units.App;
import units.Host;

public class SettingsActivityTest extends Host {
    private SettingsActivity settings;

    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        idle(50);
    }

    /**
     * Restore reports its result as the message of the newest alert, so this reads it from there.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void choosingALanguageStoresItAndReloadsTheScreenInIt() throws Exception {
        settings = start(SettingsActivity.class);
        assertEquals("About", settings.findPreference("about").getTitle());

        click("language");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 in the language list is Polish, as the stored locale checked below shows.
        choices.getListView().performItemClick(null, 1, 0);
        idle(50);

        // The choice is kept under locale in the settings preferences, the same key the Polish
        // test writes directly.
        assertEquals("pl", settings.getSharedPreferences("settings", 0).getString("locale", null));
        assertTrue(settings.isFinishing());
        // Settings finishes and starts itself again so its titles come out in the new locale;
        // follow starts that new intent.
        SettingsActivity reloaded = (SettingsActivity) follow(shadowOf(app).getNextStartedActivity());
        assertEquals("O aplikacji", reloaded.findPreference("about").getTitle());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void polishReachesThePictureListDrawingSliderAndExitDialog() throws Exception {
        grantStorage();
        picture("easter9l-egg-2026_01_02_10_00_00.png", 20, 30, 1000000000000L);
        // The locale is written before any screen starts, so each one below opens in Polish.
        app.getSharedPreferences("settings", 0).edit().putString("locale", "pl").commit();
        ColoringBookActivity menu = start(ColoringBookActivity.class);
        // Back on the main menu opens the exit dialog, whose yes button reads as the rate label.
        menu.onBackPressed();
        assertEquals("Oceń", text(ShadowDialog.getLatestDialog().findViewById(R.id.buy_button_yes)));

        // Animals is opened so the easter row shows its count while the grid leads with the buy
        // row.
        ProjectListActivity list = start(ProjectListActivity.class, new Intent(app, ProjectListActivity.class).putExtra("category", "animals"));
        ListView categories = list.findViewById(R.id.categories);
        // Row 9 is easter with three pictures, as in the English list test.
        assertEquals("Wielkanoc (3)", text(categories.getAdapter().getView(9, null, categories).findViewById(R.id.tv)));
        assertEquals("Kup tę kategorię", text(((GridView) list.findViewById(R.id.grid)).getChildAt(0).findViewById(R.id.buyThisCategory)));

        DrawingActivity drawing = start(DrawingActivity.class, new Intent(app, DrawingActivity.class)
                .putExtra("category", "easter").putExtra("name", "egg").putExtra("from", "ProjectListActivity"));
        assertEquals("Zapisz", text(drawing.findViewById(R.id.saveButton)));

        GridView pictures = start(GalleryActivity.class).findViewById(R.id.grid);
        // The gallery holds the one picture written above, so tile 0 opens the slider.
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertEquals("Usuń", text(slider.findViewById(R.id.btnDelete)));
        assertTrue(text(slider.findViewById(R.id.createdDate)).startsWith("Utworzono"));
    }

    @Test
    public void saveDialogSwitchFlipsTheSetting() {
        settings = start(SettingsActivity.class);
        // The switch starts off.
        assertFalse(App.saveDialog());

        // Each click flips the stored flag, so a second click brings it back.
        click("savedialog");
        assertTrue(App.saveDialog());
        click("savedialog");
        assertFalse(App.saveDialog());
    }

    @Test
    public void restoreReportsWhatTheMarketFound() {
        settings = start(SettingsActivity.class);

        click("restore");
        // With nothing owned, the restore message takes the count 0.
        assertEquals(settings.getString(R.string.cRESTORE_NO_TRANSACTIONS, 0), latestMessage());

        // Once the fake store reports animals as owned, restore counts one and records the
        // purchase, which checkPurchased then sees.
        billing.markOwned("itss.fingerpen.animals");
        click("restore");
        assertEquals(settings.getString(R.string.cRESTORE_SUCCEEDED_SINGULAR, 1), latestMessage());
        assertTrue(App.checkPurchased(settings, "itss.fingerpen.animals"));
    }

    @Test
    public void aboutShowsTheVersion() {
        settings = start(SettingsActivity.class);

        click("about");

        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView3);
        assertEquals("Version 1.0", version.getText().toString());
    }
}
