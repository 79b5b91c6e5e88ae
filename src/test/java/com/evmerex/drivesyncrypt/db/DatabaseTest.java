/*
 * Robolectric tests of the SQLite layer through its data sources. FileLogDataSource must merge
 * repeated entries for one path, and clear entries by exact file or by folder prefix.
 * SyncDirDataSource must keep working after another data source is closed. A hand-built version-1
 * database must be upgraded without losing its sync entries. Device.newProcess runs before each
 * test, and each data source is opened before use.
 */
package com.evmerex.drivesyncrypt.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.Device;

/** file_log's upsert and clean by path, and the upgrade of an old database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        Device.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void fileLogUpsertAndCleanByPath() throws Exception {
        FileLogDataSource log = new FileLogDataSource(context);
        log.open();
        // The same path twice: the second call updates the row instead of adding one. The three
        // dirty rows therefore hold x.txt only once, with the later action and time.
        log.createFileLog("/sd/A/x.txt", 1L, "modify");
        log.createFileLog("/sd/A/x.txt", 2L, "delete");
        log.createFileLog("/sd/A/sub/y.txt", 3L, "modify");
        log.createFileLog("/sd/B/z.txt", 4L, "modify");

        List<FileLog> dirty = log.getDirtyFileLogs();
        assertEquals(3, dirty.size());
        assertEquals("delete", dirty.get(0).getAction());
        assertEquals(2L, dirty.get(0).getMod_time());

        // Clears by folder prefix, so /sd/A/x.txt and the nested /sd/A/sub/y.txt both go while
        // /sd/B/z.txt stays.
        log.cleanFileLogs("/sd/A");
        dirty = log.getDirtyFileLogs();
        assertEquals(1, dirty.size());
        assertEquals("/sd/B/z.txt", dirty.get(0).getFileName());

        log.cleanFileLog("/sd/B/z.txt");
        assertTrue(log.getDirtyFileLogs().isEmpty());
        // A cleaned path becomes dirty again when it is logged anew.
        log.createFileLog("/sd/B/z.txt", 5L, "modify");
        assertEquals(1, log.getDirtyFileLogs().size());
    }

    @Test
    public void closingOneDataSourceLeavesTheOthersWorking() throws Exception {
        SyncDirDataSource entries = new SyncDirDataSource(context);
        entries.open();
        ObsDirDataSource observed = new ObsDirDataSource(context);
        observed.open();
        // entries is still used after observed closes, so closing one source must not end the
        // connection the other one uses.
        observed.close();
        entries.createSyncDir("/sd/A", "/A", "a", true, SyncType.TwoWay, false, false, 0L, 0L, null, false);
        entries.close();

        // A new source reads what the previous one wrote.
        SyncDirDataSource again = new SyncDirDataSource(context);
        again.open();
        assertEquals(1, again.getSyncDirs().size());
    }

    @Test
    public void upgradeFromVersion1KeepsSyncEntries() throws Exception {
        // The version-1 schema is built by hand under the app's database file name, so opening a
        // data source runs the upgrade.
        File path = context.getDatabasePath("drivesyncrypt.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table file_log(_id integer primary key autoincrement, filename text not null unique, "
                + "mod_time integer not null, action text not null, dirty integer not null);");
        // This sync_dir has no columns behind exclude, skip-delete or the start last-sync value.
        // The upgrade must add them.
        old.execSQL("create table sync_dir(_id integer primary key autoincrement, local_dir text not null unique,"
                + "drive_dir text not null,drive_dir_id text not null unique,active integer not null,"
                + "sync_type integer not null,instant_upload integer not null,encryption integer not null,"
                + "last_sync integer not null);");
        old.execSQL("create table obs_dir(_id integer primary key autoincrement, sync_dir text not null,"
                + "directory text not null);");
        // sync_type 2 must read back as Upload, and last_sync 1234 must also fill the start
        // last-sync value.
        old.execSQL("insert into sync_dir(local_dir,drive_dir,drive_dir_id,active,sync_type,instant_upload,"
                + "encryption,last_sync) values('/sd/Photos','/Photos','id1',1,2,1,1,1234)");
        // Version 1 is what makes the next open take the upgrade path.
        old.setVersion(1);
        old.close();

        SyncDirDataSource source = new SyncDirDataSource(context);
        source.open();
        List<SyncDir> dirs = source.getSyncDirs();
        assertEquals(1, dirs.size());
        SyncDir dir = dirs.get(0);
        assertEquals("/sd/Photos", dir.getLocalDir());
        assertEquals(SyncType.Upload, dir.getSyncType());
        assertEquals(1234L, dir.getLastSync());
        assertEquals(1234L, dir.getStartLastSync());
        assertNull(dir.getExclude());
        assertFalse(dir.isSkipDelete());
        assertTrue(dir.isEncryption());
    }
}
