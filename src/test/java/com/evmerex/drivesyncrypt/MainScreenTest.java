/*
 * Drives MainActivity under Robolectric over three sync entries created in setUp: a TwoWay, a
 * Download and an Upload entry. It checks what their cards show, that the active switch writes to
 * the database, and the long-press selection mode with its edit and delete actions, also across a
 * rotation and while scrolling. Entries are matched by creation order, both as adapter positions 1
 * to 3 and as indexes 0 to 2 of getSyncDirs. Device calls set up the environment, launch the
 * activity with an account, press toolbar actions and flush pending work.
 */
package com.evmerex.drivesyncrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;
import com.evmerex.drivesyncrypt.services.DirectoryObserverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Device;

/** J5, the entry cards, and J6, selecting, editing and deleting an entry. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Opened on the application context; after UI actions the tests read it to see what the
     * activity stored.
     */
    private SyncDirDataSource source;
    private String storage;

    @Before
    public void setUp() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        source = new SyncDirDataSource(RuntimeEnvironment.getApplication());
        source.open();
        // Created before launch so the activity's first load shows all three. They differ in type,
        // active state, the flags and exclude pattern the cards print, and Down alone gets a
        // nonzero time, a minute before now.
        source.createSyncDir(storage + "/Both", "/Both", "b", true, SyncType.TwoWay, true, false, 0L, 0L, null, false);
        source.createSyncDir(storage + "/Down", "/Down", "d", false, SyncType.Download, false, false, 0L,
                System.currentTimeMillis() - 60000, "", true);
        source.createSyncDir(storage + "/Up", "/Drive/Up", "u", true, SyncType.Upload, false, true, 0L, 0L, "*.tmp", false);
    }

    /**
     * Measures and lays out the list at 1000 by 4000 so that view holders are bound for the
     * requested positions; a position with no bound holder would make
     * findViewHolderForAdapterPosition return null and this helper throw.
     */
    private static View card(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Compares drawables by the resource id Robolectric recorded when each drawable was loaded.
     */
    private static int icon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.ivSyncType)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardsShowEntriesAndActiveSwitchStoresTheChange() {
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        View both = card(activity, 1);
        assertEquals("Both", text(both, R.id.tvSyncTitle));
        assertEquals(storage + "/Both", text(both, R.id.tvLocalDir));
        assertEquals("/Both", text(both, R.id.tvDriveDir));
        // One joined string checks five fields at once: for Both, instant upload is on, encryption
        // and skip-delete are off, there is no exclude pattern and there has been no sync.
        assertEquals("Enabled Disabled Disabled None -", text(both, R.id.tvInstant) + " " + text(both, R.id.tvEncryption)
                + " " + text(both, R.id.tvSkipDelete) + " " + text(both, R.id.tvExclude) + " " + text(both, R.id.tvLastSync));
        assertEquals(R.drawable.ic_action_import_export, icon(both));

        View down = card(activity, 2);
        assertEquals(R.drawable.ic_action_download, icon(down));
        assertEquals("Enabled", text(down, R.id.tvSkipDelete));
        // Down's time from setUp should appear as a last-sync value; the message prints that value
        // on failure.
        assertFalse(text(down, R.id.tvLastSync), text(down, R.id.tvLastSync).equals("-"));
        assertFalse(((SwitchCompat) down.findViewById(R.id.sw_active)).isChecked());

        View up = card(activity, 3);
        assertEquals(R.drawable.ic_action_upload, icon(up));
        assertEquals("Enabled *.tmp", text(up, R.id.tvEncryption) + " " + text(up, R.id.tvExclude));

        ((SwitchCompat) up.findViewById(R.id.sw_active)).performClick();
        // Clicking the switch shows a toast naming the entry and stores the new state at once;
        // index 2 of getSyncDirs is Up.
        assertEquals("Sync of Up deactivated", ShadowToast.getTextOfLatestToast());
        assertFalse(source.getSyncDirs().get(2).isActive());
    }

    @Test
    public void longPressSelectsThenEditAndDelete() {
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        // A long press enters selection mode, which swaps the toolbar title and actions.
        card(activity, 3).performLongClick();
        assertEquals("[toolbar] Selected | Edit | Delete", Device.screenText(activity).split("\n")[0]);

        Device.clickAction(activity, R.id.action_edit);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        SwitchCompat instant = (SwitchCompat) edit.findViewById(R.id.switch_instant);
        // For an Upload entry the edit dialog enables the instant and encryption switches and
        // shows encryption as stored.
        assertTrue(instant.isEnabled() && edit.findViewById(R.id.switch_encryption).isEnabled());
        assertTrue(((SwitchCompat) edit.findViewById(R.id.switch_encryption)).isChecked());
        instant.setChecked(true);
        ((EditText) edit.findViewById(R.id.etExclude)).setText("*.bak");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Flushes the work the positive button posts, so the database holds the edit before it is
        // read, and selection mode has ended.
        Device.idle();
        SyncDir up = source.getSyncDirs().get(2);
        assertTrue(up.isInstantUpload());
        assertEquals("*.bak", up.getExclude());
        assertTrue(Device.screenText(activity).startsWith("[toolbar] Drive Syncrypt | Sync now"));

        card(activity, 2).performLongClick();
        Device.clickAction(activity, R.id.action_edit);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a Download entry instant upload is disabled while skip-delete stays editable; Cancel
        // closes the dialog without saving.
        assertFalse(edit.findViewById(R.id.switch_instant).isEnabled());
        assertTrue(edit.findViewById(R.id.switch_skip_delete).isEnabled());
        edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();

        card(activity, 1).performLongClick();
        // A plain click on another card during selection, and Back below, each end selection mode.
        card(activity, 2).performClick();
        assertTrue(Device.screenText(activity).startsWith("[toolbar] Drive Syncrypt"));
        card(activity, 1).performLongClick();
        activity.onBackPressed();
        assertTrue(Device.screenText(activity).startsWith("[toolbar] Drive Syncrypt"));

        card(activity, 1).performLongClick();
        // Clears earlier service starts so that the next started service is the one the delete
        // sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Device.clickAction(activity, R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this entry?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Confirming removes the entry from the database and the list and tells
        // DirectoryObserverService to drop the directory, passing its local path in the sync_dir
        // extra.
        assertEquals(2, source.getSyncDirs().size());
        assertFalse(Device.screenText(activity).contains(storage + "/Both"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DirectoryObserverService.ACTION_DEL_SYNC_DIR, intent.getAction());
        assertEquals(storage + "/Both", intent.getStringExtra("sync_dir"));
    }

    @Test
    public void editDialogKeepsItsEntryOverARotation() {
        ActivityController<MainActivity> controller = Device.launch(Device.ACCOUNT);
        card(controller.get(), 3).performLongClick();
        Device.clickAction(controller.get(), R.id.action_edit);
        // recreate rebuilds the activity with the edit dialog open; both the selection mode and
        // the dialog's entry must survive it.
        controller.recreate();
        Device.idle();
        assertTrue(Device.screenText(controller.get()).startsWith("[toolbar] Selected | Edit | Delete"));

        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((SwitchCompat) edit.findViewById(R.id.switch_encryption)).isChecked());
        assertEquals("*.tmp", ((EditText) edit.findViewById(R.id.etExclude)).getText().toString());
        ((SwitchCompat) edit.findViewById(R.id.switch_instant)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        SyncDir up = source.getSyncDirs().get(2);
        // Saving after the rotation updates the same entry and keeps the settings that were not
        // touched.
        assertTrue(up.isInstantUpload() && up.isEncryption());
        assertEquals("*.tmp", up.getExclude());
        assertTrue(Device.screenText(controller.get()).startsWith("[toolbar] Drive Syncrypt | Sync now"));
    }

    @Test
    public void onlyTheSelectedCardShowsSelectedWhileScrolling() {
        // Twelve more entries make fifteen in all, far more than fit in the 600-pixel list below.
        for (int i = 0; i < 12; i++) {
            source.createSyncDir(storage + "/More" + i, "/More" + i, "m" + i, true, SyncType.Upload, false, false,
                    0L, 0L, null, false);
        }
        MainActivity activity = Device.launch(Device.ACCOUNT).get();
        card(activity, 1).performLongClick();
        // Runs the main-looper tasks due within one second so the selection settles before
        // scrolling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_recycler_view);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 600);
        int selected = activity.getResources().getColor(R.color.card_view_selected);
        for (int step = 0; step < 12; step++) {
            // Twelve steps of 300 pixels scroll 3,600 pixels, so view holders are recycled and
            // rebound; a holder that once showed the selected card must drop that color when it
            // shows another entry.
            list.scrollBy(0, 300);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                CardView card = (CardView) child.findViewById(R.id.card_view_syncdir);
                // Only the selected entry at position 1 may carry the selected color; children
                // without the card view are skipped.
                if (card != null && list.getChildAdapterPosition(child) != 1) {
                    assertFalse("card " + list.getChildAdapterPosition(child),
                            card.getCardBackgroundColor().getDefaultColor() == selected);
                }
            }
        }
    }
}
