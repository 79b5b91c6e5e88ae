/*
 * End-to-end tests of "Sync now". Each test seeds files on external storage and folders on the
 * Drive server, and stores a SyncDir entry with entry(). It then presses the refresh action, waits
 * until no sync is running and compares both sides. driveTree flattens a Drive folder into a
 * sorted map from path to content, so a whole tree can be checked as one string. Cases cover
 * two-way copies and deletions, a failed listing, encryption with the stored password, exclude
 * patterns and skip-delete, MD5 mismatch, the free version's limits, cancel, unchanged files and
 * battery settings.
 */
package com.evmerex.drivesyncrypt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;

import com.evmerex.crypto.AES;

import com.evmerex.drivesyncrypt.MainActivity;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import standin.Device;
import standin.DriveServer;

/** J7: "Sync now" syncs each active entry with its Drive folder. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private DriveServer drive;
    private Context context;

    @Before
    public void setUp() throws Exception {
        drive = Device.setUp(Device.tempDir("drive"), true);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes UTF-8 content under external storage, creating parent folders, and returns the file
     * for later checks.
     */
    private File local(String path, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The Drive path is '/' plus the local folder name. The entry is active, instant upload is
     * off, and both last-sync values are 0.
     */
    private void entry(String localDir, String driveId, SyncType type, boolean encryption, boolean skipDelete,
                       String exclude) throws Exception {
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        source.createSyncDir(new File(Environment.getExternalStorageDirectory(), localDir).getAbsolutePath(),
                "/" + localDir, driveId, true, type, false, encryption, 0L, 0L, exclude, skipDelete);
    }

    /** name -> content (null for a folder) of what Drive holds under the folder, recursively. */
    private Map<String, String> driveTree(String folderId, String prefix) throws Exception {
        // TreeMap keeps the keys sorted, so keySet().toString() is stable, for example '[inner/,
        // inner/t.txt.enc, s.txt.enc]'. A folder maps to null under its name plus '/', and its
        // children are added with that prefix.
        Map<String, String> tree = new TreeMap<>();
        for (Map<String, Object> f : drive.children(folderId)) {
            String name = prefix + f.get("name");
            if (DriveServer.FOLDER.equals(f.get("mimeType"))) {
                tree.put(name + "/", null);
                tree.putAll(driveTree((String) f.get("id"), name + "/"));
            } else {
                tree.put(name, new String(Files.readAllBytes(drive.content((String) f.get("id")).toPath()),
                        StandardCharsets.UTF_8));
            }
        }
        return tree;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private Activity syncNow(Activity activity) {
        // Null launches the main activity, while passing an activity reuses it for a further sync.
        if (activity == null) activity = Device.launch(Device.ACCOUNT).get();
        Device.clickAction(activity, R.id.action_refresh);
        // Returns only once the sync has ended, or fails after 20000 ms.
        assertTrue(Device.waitFor(() -> !Device.isSyncing(), 20000));
        return activity;
    }

    @Test
    public void twoWayCopiesBothWaysAndCarriesDeletions() throws Exception {
        File a = local("Docs/a.txt", "local a");
        local("Docs/sub/b.txt", "local b");
        String folder = drive.put(drive.rootId(), "Docs", null);
        drive.put(folder, "c.txt", "drive c".getBytes());
        String dsub = drive.put(folder, "dsub", null);
        drive.put(dsub, "d.txt", "drive d".getBytes());
        entry("Docs", folder, SyncType.TwoWay, false, false, null);
        // A short pause so that times recorded later differ from the ones just written.
        Thread.sleep(20);

        Activity activity = syncNow(null);
        File docs = a.getParentFile();
        assertEquals("drive c", read(new File(docs, "c.txt")));
        assertEquals("drive d", read(new File(docs, "dsub/d.txt")));
        Map<String, String> tree = driveTree(folder, "");
        assertEquals("local a", tree.get("a.txt"));
        assertEquals("local b", tree.get("sub/b.txt"));
        assertFalse(Device.screenText(activity).contains("\n-\n"));

        // a file deleted here is trashed on Drive, one trashed on Drive is deleted here,
        // and a newer local change replaces Drive's copy
        Thread.sleep(20);
        assertTrue(new File(docs, "c.txt").delete());
        for (Map<String, Object> f : drive.children(folder)) {
            if (f.get("name").equals("a.txt")) drive.trash((String) f.get("id"));
        }
        local("Docs/sub/b.txt", "local b, edited");
        Thread.sleep(300);
        syncNow(activity);
        // a.txt was trashed on Drive, so the sync deletes it here.
        assertFalse(new File(docs, "a.txt").exists());
        tree = driveTree(folder, "");
        assertFalse(tree.toString(), tree.containsKey("c.txt"));
        assertFalse(tree.containsKey("a.txt"));
        assertEquals("local b, edited", tree.get("sub/b.txt"));
    }
    @Test
    public void failedListingStopsTheSyncWithoutDeleting() throws Exception {
        File a = local("Keep/a.txt", "a");
        String folder = drive.put(drive.rootId(), "Keep", null);
        entry("Keep", folder, SyncType.TwoWay, false, false, null);
        Thread.sleep(20);
        Activity activity = syncNow(null);
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        long lastSync = source.getSyncDirs().get(0).getLastSync();

        // The listing requests fail, so this sync must stop: the local file stays and the last
        // sync time does not change.
        drive.fail("GET /drive/v3/files", 2);
        syncNow(activity);
        assertTrue(a.exists());
        assertEquals(lastSync, source.getSyncDirs().get(0).getLastSync());
    }

    @Test
    public void uploadEncryptsAndDownloadDecryptsWithPassword() throws Exception {
        AES aes = new AES();
        // The settings hold the password encrypted under the package name as key, and the plain
        // password is 'pw'.
        aes.setPassword("com.evmerex.drivesyncrypt");
        context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit()
                .putString("password", aes.encryptString("pw")).putBoolean("notifications", true).commit();
        local("Secret/s.txt", "plain secret");
        local("Secret/inner/t.txt", "plain t");
        String folder = drive.put(drive.rootId(), "Secret", null);
        // old.txt exists only on Drive. The Upload sync without skip-delete must remove it, as the
        // expected key list shows.
        drive.put(folder, "old.txt", "old".getBytes());
        entry("Secret", folder, SyncType.Upload, true, false, null);

        syncNow(null);
        Map<String, String> tree = driveTree(folder, "");
        assertEquals(tree.keySet().toString(), "[inner/, inner/t.txt.enc, s.txt.enc]", tree.keySet().toString());
        assertFalse(tree.get("s.txt.enc").contains("plain"));
        // Encryption happens only on the way up, and no .enc file is left locally.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Secret/s.txt.enc").exists());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications setting is on, so a completion notification with id 1 is posted.
        assertEquals("Sync completed", shadowOf(nm).getNotification(1).extras.getString("android.title"));

        // the same Drive folder downloaded elsewhere: decrypted, and local extras removed
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        // The Secret entry is deleted first, so only the Download entry syncs this Drive folder.
        source.deleteSyncDir(new File(Environment.getExternalStorageDirectory(), "Secret").getAbsolutePath());
        File extra = local("Restore/extra.txt", "extra");
        local("Restore/olddir/o.txt", "o");
        entry("Restore", folder, SyncType.Download, false, false, null);
        // the app reopened: its observers now include olddir, which the sync removes
        syncNow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("plain secret", read(new File(extra.getParentFile(), "s.txt")));
        assertEquals("plain t", read(new File(extra.getParentFile(), "inner/t.txt")));
        assertFalse(extra.exists());
        assertFalse(new File(extra.getParentFile(), "olddir").exists());
        assertFalse(new File(extra.getParentFile(), "s.txt.enc").exists());
    }

    @Test
    public void excludePatternsAndSkipDeleteHold() throws Exception {
        local("Pics/a.jpg", "a");
        local("Pics/b.tmp", "b");
        local("Pics/x.log", "x");
        local("Pics/xy.log", "xy");
        String folder = drive.put(drive.rootId(), "Pics", null);
        drive.put(folder, "extra.txt", "extra".getBytes());
        // Patterns are split on commas with spaces allowed, and '?' stands for one character:
        // x.log is excluded while xy.log is kept. Skip-delete keeps Drive's extra.txt even in an
        // Upload sync.
        entry("Pics", folder, SyncType.Upload, false, true, "*.tmp, ?.log");

        syncNow(null);
        assertEquals("[a.jpg, extra.txt, xy.log]", driveTree(folder, "").keySet().toString());
    }

    @Test
    public void downloadWhoseMd5DoesNotMatchIsDiscarded() throws Exception {
        String folder = drive.put(drive.rootId(), "In", null);
        drive.put(folder, "good.txt", "good".getBytes());
        String bad = drive.put(folder, "bad.txt", "bad".getBytes());
        // Overwrites bad.txt's stored content after the put, so the bytes served no longer match
        // the md5 recorded for it.
        Files.write(drive.content(bad).toPath(), "changed in transit".getBytes());
        new File(Environment.getExternalStorageDirectory(), "In").mkdirs();
        entry("In", folder, SyncType.Download, false, false, null);

        syncNow(null);
        File in = new File(Environment.getExternalStorageDirectory(), "In");
        assertEquals("[good.txt]", java.util.Arrays.toString(in.list()));
    }

    @Test
    public void freeVersionSyncsFirstEntryOnlyAndOnlyOverWifi() throws Exception {
        local("One/1.txt", "1");
        local("Two/2.txt", "2");
        String one = drive.put(drive.rootId(), "One", null);
        String two = drive.put(drive.rootId(), "Two", null);
        entry("One", one, SyncType.Upload, false, false, null);
        entry("Two", two, SyncType.Upload, false, false, null);

        // Over mobile data the free version syncs nothing.
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        Activity activity = syncNow(null);
        assertTrue(driveTree(one, "").isEmpty());

        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        syncNow(activity);
        assertEquals("[1.txt]", driveTree(one, "").keySet().toString());
        // Only the first entry is synced on the free version.
        assertTrue(driveTree(two, "").isEmpty());
    }

    @Test
    public void toolbarShowsProgressAndCancelStopsTheSync() throws Exception {
        // 24 MiB of zeros makes the upload long enough for the cancel to come while it is still
        // running.
        byte[] big = new byte[24 * 1024 * 1024];
        File file = new File(Environment.getExternalStorageDirectory(), "Big/big.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), big);
        String folder = drive.put(drive.rootId(), "Big", null);
        entry("Big", folder, SyncType.Upload, false, false, null);
        Activity activity = Device.launch(Device.ACCOUNT).get();

        Device.clickAction(activity, R.id.action_refresh);
        // While the sync runs, the toolbar progress is shown and the menu offers Cancel instead of
        // Sync now.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_progress).getVisibility());
        assertTrue(Device.screenText(activity), Device.screenText(activity).contains("| Cancel"));

        Device.clickAction(activity, R.id.action_cancel);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_progress).getVisibility());
        assertTrue(Device.screenText(activity).contains("| Sync now"));
        // Half a second for the cancelled work to stop. A last sync of 0 shows it never completed.
        Thread.sleep(500);
        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        assertEquals(0L, source.getSyncDirs().get(0).getLastSync());
    }
    @Test
    public void equalContentIsNotTransferredEitherWay() throws Exception {
        String folder = drive.put(drive.rootId(), "Same", null);
        String id = drive.put(folder, "same.txt", "same".getBytes());
        // Drive's time is recorded before the local copy is written, so the local file is newer
        // but has the same content.
        Object driveTime = drive.children(folder).get(0).get("modifiedTime");
        Thread.sleep(20);
        File same = local("Same/same.txt", "same");
        long localTime = same.lastModified();
        entry("Same", folder, SyncType.TwoWay, false, false, null);

        syncNow(null);
        assertEquals(1, drive.children(folder).size());
        assertEquals(id, drive.children(folder).get(0).get("id"));
        // Neither side is rewritten: the Drive id and time and the local time all stay as they
        // were.
        assertEquals(driveTime, drive.children(folder).get(0).get("modifiedTime"));
        assertEquals(localTime, same.lastModified());
    }

    @Test
    public void chargingOnlyAndLowBatterySettingsAbortTheSync() throws Exception {
        local("Pow/p.txt", "p");
        String folder = drive.put(drive.rootId(), "Pow", null);
        entry("Pow", folder, SyncType.Upload, false, false, null);
        context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("sync_charging_only", true).putBoolean("sync_skip_low_battery", true).commit();

        // Discharging at 80 fails the charging-only rule, and charging at 10 fails the low-battery
        // rule. Only charging at 80 lets the upload happen.
        Device.setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Activity activity = syncNow(null);
        assertTrue(driveTree(folder, "").isEmpty());
        Device.setBattery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        syncNow(activity);
        assertTrue(driveTree(folder, "").isEmpty());
        Device.setBattery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        syncNow(activity);
        assertEquals("[p.txt]", driveTree(folder, "").keySet().toString());
    }
}
