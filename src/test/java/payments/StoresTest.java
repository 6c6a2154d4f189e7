/*
 * Runs each payment store class against a store that owns nothing. Restore must report no
 * transactions, and a buy must leave the product unbought without starting any activity.
 * restoreThenBuy builds the store by reflection through its Context constructor, connects it, and
 * restores on the settings screen. It then builds a second instance on the main menu and buys
 * through it. The last test checks the two-way mapping between product skus and the item ids one
 * store uses.
 */
package payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fingerpen.easter.R;
import com.garvarel.pen.ColoringBookActivity;
import com.garvarel.pen.SettingsActivity;
import com.nokia.payment.iap.aidl.UnpaidNokiaIAPService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import units.App;
import units.DatabaseHelper;
import units.Host;

public class StoresTest extends Host {
    private static final String ANIMALS = "itss.fingerpen.animals";

    /**
     * Every store class needs a public constructor taking a Context; getConstructor throws
     * otherwise.
     */
    private static PaymentsInterface store(Class<? extends PaymentsInterface> storeClass, Context context) throws Exception {
        return storeClass.getConstructor(Context.class).newInstance(context);
    }

    // Restores through the store on the settings screen, then buys through it on the main menu.
    private void restoreThenBuy(Class<? extends PaymentsInterface> storeClass) throws Exception {
        SettingsActivity settings = start(SettingsActivity.class);
        PaymentsInterface restoring = store(storeClass, settings);
        // Each call is followed by idle so that work the store posts to the main looper runs
        // before the next step and before the asserts.
        restoring.connect(false);
        idle(50);
        restoring.restoreTransactions(null);
        idle(50);
        assertEquals(settings.getString(R.string.cRESTORE_NO_TRANSACTIONS, 0),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ColoringBookActivity menu = start(ColoringBookActivity.class);
        PaymentsInterface buying = store(storeClass, menu);
        buying.connect(true);
        idle(50);
        buying.buy(ANIMALS);
        idle(50);
        // A failed buy records nothing and opens no purchase screen.
        assertFalse(App.checkPurchased(menu, ANIMALS));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nokiaFindsNothingAndABuyFails() throws Exception {
        // Binding to this store's billing intent reaches an unpaid fake service, so the store
        // connects but finds no purchases.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND").setPackage("com.nokia.payment.iapenabler"),
                new ComponentName("com.nokia.payment.iapenabler", "IAP"), new UnpaidNokiaIAPService());
        restoreThenBuy(NokiaXMarket.class);
    }

    @Test
    public void amazonFindsNothingAndABuyFails() throws Exception {
        restoreThenBuy(AmazonStore.class);
        // This store also shows the purchase-failed toast after the buy.
        assertEquals(app.getString(R.string.cPURCHASE_FAILED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungFindsNothingAndABuyFails() {
        ColoringBookActivity menu = start(ColoringBookActivity.class);
        SamsungStore store = new SamsungStore(menu);
        // This store is called with no idles between steps, and only the outcome after the buy is
        // checked.
        store.connect(true);
        store.restoreTransactions(null);
        store.buy(ANIMALS);
        idle(50);
        assertFalse(App.checkPurchased(menu, ANIMALS));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void samsungMapsEachSkuToItsItemAndBack() {
        for (String sku : new DatabaseHelper(app).getSkus())
            if (!sku.equals("finger.pen.free_sample"))
                assertEquals(sku, SamsungStore.getSku(SamsungStore.getItemId(sku)));
        // The no-ads sku is not among the database skus, so it is checked on its own; unknown
        // values map to null in both directions.
        String noAds = "itss.fingerpen.easter.noads";
        assertEquals(noAds, SamsungStore.getSku(SamsungStore.getItemId(noAds)));
        assertNull(SamsungStore.getItemId("unknown.sku"));
        assertNull(SamsungStore.getSku("unknown.item"));
    }
}
