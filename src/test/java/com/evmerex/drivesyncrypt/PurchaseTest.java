/*
 * Walks the Premium purchase path under Robolectric. The upgrade action opens the purchase screen,
 * and a buy flow ends in an error or in success depending on whether BillingService holds a
 * recorded purchase of SKU. Premium state is checked through mPremium, a stored preference, the
 * toolbar and whether the ad line shows. Further tests cover a missing billing service, the
 * upgrade prompt for a second free entry, and a purchase already recorded at launch.
 */
package com.evmerex.drivesyncrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.BillingService;
import standin.Device;

/** J11, buying Premium; J4, the free limit; J12, the ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Product id the tests record in BillingService; a purchase of it is what turns the app
     * Premium.
     */
    private static final String SKU = "premium.upgrade_1";

    private static TextView text(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * The buy button appears only after the product details load, so this waits, with a limit of
     * 10000, before checking the title and price the screen shows.
     */
    private static void openPurchaseScreen(MainActivity activity) {
        Device.clickAction(activity, R.id.action_upgrade);
        assertTrue(Device.waitFor(() -> text(activity, R.id.btnPurchase) != null
                && text(activity, R.id.btnPurchase).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Premium: unlimited sync entries, no ads", text(activity, R.id.tvSkuTitle).getText().toString());
        assertEquals("$1.99", text(activity, R.id.tvPrice).getText().toString());
    }

    /**
     * The ad shows up as a screen-text line that is exactly "Ad".
     */
    private static boolean adShown(MainActivity activity) {
        return Device.screenText(activity).contains("\nAd\n");
    }

    @Test
    public void unpaidBuyFlowShowsTheError() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        assertTrue(adShown(activity));
        openPurchaseScreen(activity);

        text(activity, R.id.btnPurchase).performClick();
        // With no recorded purchase the flow fails, and the price field shows the error in place
        // of the price.
        Device.finishBuyFlow(activity);
        assertEquals("There was an error(0) during purchase.\nPlease try again later.",
                text(activity, R.id.tvPrice).getText().toString());
        assertFalse(activity.mPremium);
        assertTrue(adShown(activity));
    }

    @Test
    public void paidBuyFlowMakesTheAppPremium() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        openPurchaseScreen(activity);

        // Recorded before the button click so that the buy flow finds the purchase and completes.
        BillingService.recordPurchase(activity.getPackageName(), SKU);
        text(activity, R.id.btnPurchase).performClick();
        Device.finishBuyFlow(activity);
        assertEquals("Purchase completed successfully!", text(activity, R.id.tvPrice).getText().toString());
        // Success is stored under the key "unused" in the "settings" preferences.
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).getBoolean("unused", false));
        assertFalse(adShown(activity));
        activity.onBackPressed();
        Device.idle();
        // Back on the main screen, the upgrade action is gone from the toolbar text.
        assertFalse(Device.screenText(activity), Device.screenText(activity).contains("Upgrade"));
    }

    @Test
    public void withoutBillingServiceTheUpgradeToastsCantConnect() throws Exception {
        // With false here no billing service can be bound, so the upgrade action toasts and adds
        // no purchase fragment.
        Device.setUp(Device.tempDir("drive"), false);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        Device.clickAction(activity, R.id.action_upgrade);
        assertEquals("Can't connect to Google service. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("purchase"));
    }

    @Test
    public void secondEntryOnFreeVersionAsksToUpgrade() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        SyncDirDataSource source = new SyncDirDataSource(RuntimeEnvironment.getApplication());
        source.open();
        source.createSyncDir(new File(Environment.getExternalStorageDirectory(), "A").getAbsolutePath(), "/A", "a",
                true, SyncType.TwoWay, false, false, 0L, 0L, null, false);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();

        Device.clickAction(activity, R.id.action_add_syncdir);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Upgrade to Premium", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        // No activity was started for a result, so adding the second entry did not begin before
        // the prompt.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("purchase"));
    }

    @Test
    public void purchaseListedAtStartHidesTheAds() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        // Recorded before launch so that the purchase is already listed while the activity starts.
        BillingService.recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), SKU);
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        assertTrue(activity.mPremium);
        assertFalse(adShown(activity));
    }
}
