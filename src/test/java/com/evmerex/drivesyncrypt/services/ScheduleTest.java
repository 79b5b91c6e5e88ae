/*
 * Tests of when syncs are requested. A file written into an instant-upload folder must reach Drive
 * no sooner than five seconds later, through a sync tagged SYNC_IU, without adding status
 * listeners on a second burst. A new nested folder must be stored as an observed directory under
 * its root entry, while an entry whose local path is a plain file must not stop the launch. The
 * sync_freq setting must add a periodic sync, which is removed when the value is set to 0. The
 * tests share one account and read syncs for MainActivity.AUTHORITY.
 */
package com.evmerex.drivesyncrypt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.evmerex.drivesyncrypt.MainActivity;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.FileLogDataSource;
import com.evmerex.drivesyncrypt.db.ObsDir;
import com.evmerex.drivesyncrypt.db.ObsDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Device;
import standin.DeviceContentResolver;
import standin.DriveServer;

/** J8, instant upload, and J9, the periodic sync. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private DriveServer drive;
    private Context context;
    /**
     * The account whose sync status and periodic syncs are read, with account type com.google.
     */
    private final Account account = new Account(Device.ACCOUNT, "com.google");

    @Before
    public void setUp() throws Exception {
        drive = Device.setUp(Device.tempDir("drive"), true);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void changedFileIsUploadedFiveSecondsLater() throws Exception {
        File cam = new File(Environment.getExternalStorageDirectory(), "Cam");
        cam.mkdirs();
        String folder = drive.put(drive.rootId(), "Cam", null);
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        source.createSyncDir(cam.getAbsolutePath(), "/Cam", folder, true, SyncType.TwoWay, true, false, 0L, 0L, null, false);
        Device.launch(Device.ACCOUNT);
        // Gives the observer service time to start watching before the file is written.
        Thread.sleep(300);

        Files.write(new File(cam, "new.jpg").toPath(), "picture".getBytes());
        long written = System.currentTimeMillis();
        // Waits until the upload lands and no sync is running, for at most 20000 ms.
        assertTrue(Device.waitFor(() -> !drive.children(folder).isEmpty() && !Device.isSyncing(), 20000));
        // The upload must not land sooner than 5000 ms after the write.
        assertTrue(System.currentTimeMillis() - written >= 5000);
        assertEquals("new.jpg", drive.children(folder).get(0).get("name"));
        // The sync's extras record SYNC_IU as the action of this instant-upload sync.
        assertEquals("SYNC_IU", ShadowContentResolver.getStatus(account, MainActivity.AUTHORITY).syncExtras
                .getString("SYNC_ACTION"));

        // a second burst adds no second status listener
        int listeners = DeviceContentResolver.listenerCount();
        Files.write(new File(cam, "next.jpg").toPath(), "picture".getBytes());
        assertTrue(Device.waitFor(() -> drive.children(folder).size() == 2 && !Device.isSyncing(), 20000));
        assertEquals(listeners, DeviceContentResolver.listenerCount());
    }

    @Test
    public void nestedNewFolderIsStoredUnderItsRootAndAPlainFileEntryIsSkipped() throws Exception {
        File plain = new File(Environment.getExternalStorageDirectory(), "Plain");
        // Plain is a file, not a folder, yet it has an entry, and launching must not fail on it.
        Files.write(plain.toPath(), "not a folder".getBytes());
        File nest = new File(Environment.getExternalStorageDirectory(), "Nest");
        new File(nest, "a").mkdirs();
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        source.createSyncDir(plain.getAbsolutePath(), "/Plain", "p", true, SyncType.TwoWay, true, false, 0L, 0L, null, false);
        source.createSyncDir(nest.getAbsolutePath(), "/Nest", "n", true, SyncType.TwoWay, true, false, 0L, 0L, null, false);
        Device.launch(Device.ACCOUNT);

        new File(nest, "a/b").mkdirs();
        FileLogDataSource log = new FileLogDataSource(context);
        log.open();
        // The observer for Nest/a is built directly and given a CREATE event with the IS_DIR flag
        // for b, the kind of event a FileObserver delivers.
        new DirectoryObserver(new File(nest, "a").getAbsolutePath(), log, false, context)
                .onEvent(FileObserver.CREATE | DirectoryObserver.IS_DIR, "b");
        Device.idle();
        ObsDirDataSource observed = new ObsDirDataSource(context);
        observed.open();
        List<String> dirs = new java.util.ArrayList<>();
        // getObsDirs is queried by the root entry's path, so b must be stored under Nest and not
        // under a.
        for (ObsDir dir : observed.getObsDirs(nest.getAbsolutePath())) dirs.add(dir.getDirectory());
        assertTrue(dirs.toString(), dirs.contains(new File(nest, "a/b").getAbsolutePath()));
    }

    @Test
    public void syncFrequencySchedulesPeriodicSyncAndNeverRemovesIt() {
        // A value of 60 gives a period of 3600 seconds, so the setting is in minutes.
        context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit().putString("sync_freq", "60").commit();
        Activity activity = Device.launch(Device.ACCOUNT).get();
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, MainActivity.AUTHORITY);
        assertEquals(1, syncs.size());
        assertEquals(3600L, syncs.get(0).period);

        Device.clickAction(activity, R.id.action_settings);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
        ((ListPreference) settings.findPreference("sync_freq")).setValue("0");
        activity.onBackPressed();
        assertTrue(Device.waitFor(() -> ContentResolver.getPeriodicSyncs(account, MainActivity.AUTHORITY).isEmpty(), 10000));
    }
}
