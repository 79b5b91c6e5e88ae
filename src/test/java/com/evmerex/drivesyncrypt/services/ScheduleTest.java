package com.evmerex.drivesyncrypt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.evmerex.drivesyncrypt.MainActivity;
import com.evmerex.drivesyncrypt.R;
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
import standin.DriveServer;

/** J8, instant upload, and J9, the periodic sync. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private DriveServer drive;
    private Context context;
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
        Thread.sleep(300);

        Files.write(new File(cam, "new.jpg").toPath(), "picture".getBytes());
        long written = System.currentTimeMillis();
        assertTrue(Device.waitFor(() -> !drive.children(folder).isEmpty() && !Device.isSyncing(), 20000));
        assertTrue(System.currentTimeMillis() - written >= 5000);
        assertEquals("new.jpg", drive.children(folder).get(0).get("name"));
        assertEquals("SYNC_IU", ShadowContentResolver.getStatus(account, MainActivity.AUTHORITY).syncExtras
                .getString("SYNC_ACTION"));
    }

    @Test
    public void syncFrequencySchedulesPeriodicSyncAndNeverRemovesIt() {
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
