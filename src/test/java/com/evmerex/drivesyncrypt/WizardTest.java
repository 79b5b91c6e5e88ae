/*
 * Robolectric tests of SyncDirActivity's three-step wizard. Step one picks a folder on external
 * storage, step two a folder on the Drive server, and step three sets the sync options. FINISH
 * then stores a SyncDir row and starts DirectoryObserverService. The private helpers find the
 * RecyclerView of the fragment on top and force a layout so its view holders exist; they then read
 * or click rows by their tvTitle text. waitForDrive polls the tvDirectory label because Drive
 * listings arrive asynchronously. setUp builds Music/Rock and Photos on storage and Docs/Work on
 * Drive. Tests cover refusals, error toasts, new folders, option switches and back navigation.
 */
package com.evmerex.drivesyncrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;
import com.evmerex.drivesyncrypt.services.DirectoryObserverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.BillingService;
import standin.Device;
import standin.DriveServer;

/** J3: the three-step wizard that adds a sync entry. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Server returned by Device.setUp. Tests add folders to it, make its requests fail and read
     * its children back.
     */
    private DriveServer drive;
    private File storage;
    /**
     * Id of the Docs folder. It is the parent for folders put during a test and the expected drive
     * dir id of the stored entry.
     */
    private String docsId;

    @Before
    public void setUp() throws Exception {
        drive = Device.setUp(Device.tempDir("drive"), true);
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "Music/Rock").mkdirs();
        new File(storage, "Photos").mkdirs();
        docsId = drive.put(drive.rootId(), "Docs", null);
        drive.put(docsId, "Work", null);
    }

    /**
     * Without an exact measure and layout the RecyclerView has bound no view holders, and
     * findViewHolderForAdapterPosition would return null. A 1000 by 3000 pixel area fits every row
     * these tests list.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = lastList(activity.getWindow().getDecorView());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The list of the fragment on top: the last one shown in the container. */
    private static RecyclerView lastList(View view) {
        // Depth-first walk that overwrites found with each later match, so the result is the last
        // shown RecyclerView in view order. A list that is not shown, such as one under a hidden
        // fragment, is skipped.
        RecyclerView found = view instanceof RecyclerView && view.isShown() ? (RecyclerView) view : null;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView inner = lastList(group.getChildAt(i));
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private static String titles(Activity activity) {
        RecyclerView list = list(activity);
        StringBuilder out = new StringBuilder();
        // Joins every row's title with a space and trims the trailing one, so rows '..' and 'Rock'
        // give '.. Rock'. An empty list gives an empty string.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvTitle))
                    .getText()).append(' ');
        }
        return out.toString().trim();
    }

    private static void open(Activity activity, String title) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
                // Clicking a row moves the list into that folder. idle runs the posted work so
                // that the next list call sees the new contents.
                item.performClick();
                Device.idle();
                return;
            }
        }
        // The message lists the titles actually present, which makes a wrong name easy to see.
        throw new AssertionError(title + " not in " + titles(activity));
    }

    private static void waitForDrive(Activity activity, String path) {
        assertTrue(Device.waitFor(() -> lastText(activity, R.id.tvDirectory).equals(path), 10000));
    }

    private static String lastText(Activity activity, int id) {
        RecyclerView list = list(activity);
        // The label is looked up from the list's parent rather than from the activity, which ties
        // the lookup to the fragment on top.
        return ((TextView) ((View) list.getParent()).findViewById(id)).getText().toString();
    }

    private static String error(Activity activity) {
        TextView error = (TextView) ((View) list(activity).getParent()).findViewById(R.id.tvError);
        // Returns an empty string when the error view is not visible, so expecting "" means no
        // error is shown.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    private static Button next(Activity activity) {
        return (Button) activity.findViewById(R.id.button_next);
    }

    private static void newFolder(Activity activity, String name) {
        // Opens the new-folder dialog through the menu action, types the name into the first
        // EditText that Device.find returns and confirms. Local work finishes on idle, but Drive
        // creation may still be pending, so callers wait for it.
        Device.clickAction(activity, R.id.action_new_dir);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    private Activity startWizard(MainActivity main) {
        Device.clickAction(main, R.id.action_add_syncdir);
        // peek leaves the intent queued, so the test can take it again later and feed it to
        // receiveResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SyncDirActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the wizard is built from the
        // same intent.
        return Robolectric.buildActivity(SyncDirActivity.class, intent).setup().get();
    }

    @Test
    public void addsEntryThroughLocalDriveAndOptionsSteps() throws Exception {
        MainActivity main = Device.launch(Device.ACCOUNT).get();
        Activity wizard = startWizard(main);

        // The storage root shows the two folders made in setUp and no '..' row.
        assertEquals("Music Photos", titles(wizard));
        open(wizard, "Music");
        assertEquals(".. Rock", titles(wizard));
        open(wizard, "..");
        open(wizard, "Photos");
        // Photos is neither the root nor already used, so Next is enabled.
        assertTrue(next(wizard).isEnabled());
        next(wizard).performClick();
        Device.idle();

        waitForDrive(wizard, "/");
        assertEquals("Docs", titles(wizard));
        // Put after the root listing, so it shows up only because Docs is listed anew when opened.
        drive.put(docsId, "(old)", null);
        open(wizard, "Docs");
        waitForDrive(wizard, "/Docs");
        // a name that sorts before ".." keeps its own row; row 0 still goes up
        assertEquals(".. (old) Work", titles(wizard));
        open(wizard, "..");
        waitForDrive(wizard, "/");
        open(wizard, "Docs");
        waitForDrive(wizard, "/Docs");
        assertTrue(next(wizard).isEnabled());
        next(wizard).performClick();
        Device.idle();
        // On the last step Next's text reads FINISH.
        assertEquals("FINISH", next(wizard).getText().toString());

        ((Spinner) wizard.findViewById(R.id.spinner_sync_type)).setSelection(2);
        Device.idle();
        ((SwitchCompat) wizard.findViewById(R.id.switch_instant)).setChecked(true);
        ((EditText) wizard.findViewById(R.id.etExclude)).setText("*.tmp");
        // Clears services started earlier, such as at launch, so that getNextStartedService
        // returns the one FINISH starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        next(wizard).performClick();
        Device.idle();
        assertTrue(wizard.isFinishing());

        SyncDirDataSource source = new SyncDirDataSource(wizard);
        source.open();
        List<SyncDir> dirs = source.getSyncDirs();
        assertEquals(1, dirs.size());
        SyncDir dir = dirs.get(0);
        assertEquals(new File(storage, "Photos").getAbsolutePath(), dir.getLocalDir());
        assertEquals("/Docs", dir.getDriveDir());
        assertEquals(docsId, dir.getDriveDirId());
        assertEquals(SyncType.Upload, dir.getSyncType());
        assertTrue(dir.isInstantUpload() && dir.isActive());
        assertEquals("*.tmp", dir.getExclude());
        assertEquals(DirectoryObserverService.ACTION_START, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getAction());

        // Hands the wizard's result code back to main as if the wizard had returned. Main then
        // shows a toast and lists the new entry.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(wizard).getResultCode(), null);
        Device.idle();
        assertEquals("Added new sync directory", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.screenText(main).contains(dir.getLocalDir()));
    }
    @Test
    public void refusesStorageRootDriveRootAndFoldersAlreadyUsed() throws Exception {
        // Seeds two entries: one uses Music locally, the other uses Docs/Used on Drive by its id.
        // This gives each step a used folder to refuse.
        SyncDirDataSource source = new SyncDirDataSource(RuntimeEnvironment.getApplication());
        source.open();
        source.createSyncDir(new File(storage, "Music").getAbsolutePath(), "/Docs/Work", "used-id", true,
                SyncType.TwoWay, false, false, 0L, 0L, null, false);
        String usedId = drive.put(docsId, "Used", null);
        source.createSyncDir(new File(storage, "Other").getAbsolutePath(), "/Docs/Used", usedId, true,
                SyncType.TwoWay, false, false, 0L, 0L, null, false);
        // Built directly from an empty intent, without MainActivity.
        Activity wizard = Robolectric.buildActivity(SyncDirActivity.class).setup().get();

        // The storage root is refused before any click, and Next stays disabled.
        assertEquals("External storage root directory can't be used for sync", error(wizard));
        assertFalse(next(wizard).isEnabled());
        open(wizard, "Music");
        assertEquals("Directory already exists on a sync entry", error(wizard));
        assertFalse(next(wizard).isEnabled());
        open(wizard, "..");
        open(wizard, "Photos");
        assertEquals("", error(wizard));
        // No idle here, because waitForDrive polls instead.
        next(wizard).performClick();

        waitForDrive(wizard, "/");
        // On the free version the Drive root is refused. The premium test below shows it accepted.
        assertEquals("Google Drive root directory can't be used for sync on free version", error(wizard));
        assertFalse(next(wizard).isEnabled());
        open(wizard, "Docs");
        waitForDrive(wizard, "/Docs");
        open(wizard, "Used");
        waitForDrive(wizard, "/Docs/Used");
        assertEquals("Directory already exists on a sync entry", error(wizard));
        assertFalse(next(wizard).isEnabled());
    }

    @Test
    public void premiumDriveStepWaitsForTheListingBeforeNext() throws Exception {
        // With the premium purchase recorded the Drive root is allowed, so Next's state at '/'
        // depends only on whether the listing has arrived.
        BillingService.recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), "premium.upgrade_1");
        Activity wizard = startWizard(Device.launch(Device.ACCOUNT).get());
        open(wizard, "Photos");
        next(wizard).performClick();
        // Commits the fragment switch without running the looper, so the Drive listing has not
        // arrived yet. Next must be disabled in this window.
        wizard.getFragmentManager().executePendingTransactions();
        assertFalse(next(wizard).isEnabled());
        waitForDrive(wizard, "/");
        assertTrue(next(wizard).isEnabled());
    }

    @Test
    public void driveErrorsAreToldAndEndTheProgress() {
        Activity wizard = Robolectric.buildActivity(SyncDirActivity.class).setup().get();
        open(wizard, "Photos");
        // Makes the server fail the files listing request, so the Drive step must report it
        // instead of listing.
        drive.fail("GET /drive/v3/files", 1);
        next(wizard).performClick();
        // The label still reads '/' after the failure, and a toast tells the user.
        waitForDrive(wizard, "/");
        assertEquals("Google Drive folders could not be read", ShadowToast.getTextOfLatestToast());

        drive.fail("POST /drive/v3/files", 1);
        newFolder(wizard, "New");
        assertTrue(Device.waitFor(() -> "The folder could not be created on Google Drive"
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The progress bar is hidden again after the failed create, so a failure does not leave it
        // showing.
        assertEquals(View.GONE, ((View) list(wizard).getParent()).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void newFolderActionCreatesLocalAndDriveFolderWhereTheListStands() {
        Activity wizard = Robolectric.buildActivity(SyncDirActivity.class).setup().get();
        open(wizard, "Music");
        newFolder(wizard, "Jazz");
        assertTrue(new File(storage, "Music/Jazz").isDirectory());
        // The new local folder joins the current list between '..' and Rock.
        assertEquals(".. Jazz Rock", titles(wizard));

        open(wizard, "Jazz");
        next(wizard).performClick();
        waitForDrive(wizard, "/");
        open(wizard, "Docs");
        waitForDrive(wizard, "/Docs");
        // The same name as the local folder, created under Docs on Drive because the list stands
        // there.
        newFolder(wizard, "Music");
        // The Drive list refreshes asynchronously, so the test waits for the new row.
        assertTrue(Device.waitFor(() -> titles(wizard).equals(".. Music Work"), 10000));
        boolean created = false;
        for (java.util.Map<String, Object> f : drive.children(docsId)) {
            // Both the name and the folder mime type must match, so a plain file named Music would
            // not count.
            created |= f.get("name").equals("Music") && DriveServer.FOLDER.equals(f.get("mimeType"));
        }
        assertTrue(created);
    }

    @Test
    public void optionsEnableSwitchesByTypeAndRefuseEncryptionWithoutPassword() {
        Activity wizard = Robolectric.buildActivity(SyncDirActivity.class).setup().get();
        open(wizard, "Photos");
        next(wizard).performClick();
        waitForDrive(wizard, "/");
        open(wizard, "Docs");
        waitForDrive(wizard, "/Docs");
        next(wizard).performClick();
        Device.idle();

        Spinner type = (Spinner) wizard.findViewById(R.id.spinner_sync_type);
        SwitchCompat instant = (SwitchCompat) wizard.findViewById(R.id.switch_instant);
        SwitchCompat encryption = (SwitchCompat) wizard.findViewById(R.id.switch_encryption);
        SwitchCompat skipDelete = (SwitchCompat) wizard.findViewById(R.id.switch_skip_delete);
        // The enabled state of the instant, encryption and skip-delete switches for each type
        // position. Position 0, bi-directional, enables only instant; position 2, mirrored to
        // Drive, enables all three.
        String[] expected = {"true false false", "false false true", "true true true"};
        String[] summaries = {"bi-directionally", "mirrored to local", "mirrored to Drive"};
        for (int position = 0; position < 3; position++) {
            type.setSelection(position);
            Device.idle();
            assertEquals(expected[position], instant.isEnabled() + " " + encryption.isEnabled() + " " + skipDelete.isEnabled());
            assertTrue(((TextView) wizard.findViewById(R.id.tvSyncSummary)).getText().toString().contains(summaries[position]));
        }

        // With no password stored, the switch turns itself back off and a toast explains why.
        encryption.setChecked(true);
        assertFalse(encryption.isChecked());
        assertEquals("No password set. Encryption can't be enabled", ShadowToast.getTextOfLatestToast());
        // Storing any password in the settings lets the next attempt keep the switch on.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit()
                .putString("password", "stored").commit();
        encryption.setChecked(true);
        assertTrue(encryption.isChecked());
    }

    @Test
    public void backStepsBackAndClosesOnFirstStep() {
        Activity wizard = Robolectric.buildActivity(SyncDirActivity.class).setup().get();
        open(wizard, "Photos");
        next(wizard).performClick();
        waitForDrive(wizard, "/");
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.button_back).getVisibility());

        wizard.findViewById(R.id.button_back).performClick();
        Device.idle();
        // On the first step the back button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.button_back).getVisibility());
        assertNotNull(wizard.getFragmentManager().findFragmentByTag("local_selector"));
        // Going back removes the drive_selector fragment rather than only hiding it.
        assertEquals(null, wizard.getFragmentManager().findFragmentByTag("drive_selector"));
        assertFalse(wizard.isFinishing());
        // On the first step, back finishes the wizard.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }
}
