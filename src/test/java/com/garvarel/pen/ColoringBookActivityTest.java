/*
 * Robolectric tests of the main menu screen, built on Host for app, start, follow, grantStorage
 * and billing. Each test clicks a menu view and checks what follows: the next activity started,
 * the latest toast or dialog, or the restarted screen. Together they cover opening screens, the
 * storage permission step, the exit dialog, and the no-ads purchase paths: locked, unpaid, bought
 * through the activity result, and already owned.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.fingerpen.easter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import units.App;
import units.Host;

public class ColoringBookActivityTest extends Host {

    private String nextStarted() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call reads
        // the next start in order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        ColoringBookActivity menu = start(ColoringBookActivity.class);

        menu.findViewById(R.id.btnColoringSheets).performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), list.getComponent().getClassName());
        // The menu opens the picture list for the easter category.
        assertEquals("easter", list.getStringExtra("category"));

        menu.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted());

        menu.findViewById(R.id.like).performClick();
        // The like button starts a view intent whose data is that URI.
        assertEquals("fb://page/100000000000001", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void galleryAsksForStorageFirst() {
        ColoringBookActivity menu = start(ColoringBookActivity.class);

        menu.findViewById(R.id.btnGallery).performClick();
        // Without the permission, the first click only requests storage; Robolectric records the
        // request as a started ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        grantStorage();
        // After the grant, a granted permission result opens the gallery.
        menu.onRequestPermissionsResult(42, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(GalleryActivity.class.getName(), nextStarted());
    }

    @Test
    public void backAsksAndExitFinishes() {
        ColoringBookActivity menu = start(ColoringBookActivity.class);

        menu.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // On the exit dialog, the button with this id leaves: it closes the dialog and finishes
        // the menu.
        exit.findViewById(R.id.buy_button_cancel).performClick();

        assertFalse(exit.isShowing());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void noAdsPurchaseIsRefusedWhileLockedAndFailsUnpaid() {
        ColoringBookActivity menu = start(ColoringBookActivity.class);
        View noAds = menu.findViewById(R.id.btnNoads);

        // With lockpurchase set, a click only shows the lock alert.
        App.commit("lockpurchase", true);
        noAds.performClick();
        assertEquals(menu.getString(R.string.lockPurcharseAlert), ShadowToast.getTextOfLatestToast());

        App.commit("lockpurchase", false);
        // Unlocked but not paid, the click shows the failure toast, leaves ads on, and starts no
        // screen.
        noAds.performClick();
        assertEquals(menu.getString(R.string.cPURCHASE_FAILED), ShadowToast.getTextOfLatestToast());
        assertTrue(ColoringBookActivity.showAds);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void boughtNoAdsTurnsAdsOff() throws Exception {
        ColoringBookActivity menu = start(ColoringBookActivity.class);
        Intent data = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"itss.fingerpen.easter.noads\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");

        // Request code 1001 with the no-ads productId is handled as a bought no-ads purchase: the
        // menu finishes and restarts.
        menu.onActivityResult(1001, Activity.RESULT_OK, data);

        assertTrue(menu.isFinishing());
        // follow builds the restarted menu from the started intent, which has the no-ads button
        // hidden.
        Activity restarted = follow(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, restarted.findViewById(R.id.btnNoads).getVisibility());
    }

    @Test
    public void ownedNoAdsIsRecordedAtOnce() throws Exception {
        // With the no-ads SKU marked owned, a click records it without a purchase screen, and the
        // menu restarts without the button.
        billing.markOwned("itss.fingerpen.easter.noads");
        ColoringBookActivity menu = start(ColoringBookActivity.class);

        menu.findViewById(R.id.btnNoads).performClick();

        Activity restarted = follow(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, restarted.findViewById(R.id.btnNoads).getVisibility());
    }
}
