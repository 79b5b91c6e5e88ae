/*
 * Keeps the list of directories watched for each sync root in obs_dir. getObsDirsFromFS walks the
 * filesystem under a root and records the root and every subdirectory. It returns an ObsDir for
 * each newly inserted row and null for each one already recorded. getObsDirs reads the stored rows
 * back. Rows are removed one directory at a time or for a whole root. As with the other data
 * sources, open must come first, and close releases one count on the connection shared through
 * SQLiteHelper.
 */
package com.evmerex.drivesyncrypt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObsDirDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;
    /**
     * cursorToObsDir reads these by position, so the order must stay id, sync root, directory.
     */
    private String[] obsDirColumns = {
            SQLiteHelper.TBL_OD_ID,
            SQLiteHelper.TBL_OD_SYNCDIR,
            SQLiteHelper.TBL_OD_DIRECTORY
    };
    private static final String TAG = ObsDirDataSource.class.getSimpleName();
    public ObsDirDataSource(Context context) {
        dbHelper = SQLiteHelper.getInstance(context);
    }

    public void open() throws SQLException {
        // Must run before any query; database stays null until then.
        database = dbHelper.getDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns null when the (syncDir, dir) pair already exists, so only newly inserted rows come
     * back as objects.
     */
    public ObsDir createObsDir(String syncDir,String dir) {
        Log.d(TAG, "Create ObsDir: " + syncDir + ", "+dir);
        ObsDir obsDir = null;
        // Checks for the exact (syncDir, dir) pair; the unique index idx_obs_dir also enforces it
        // in the table.
        Cursor cursor = database.query(SQLiteHelper.TABLE_OBS_DIR,obsDirColumns,
                SQLiteHelper.TBL_OD_SYNCDIR + " = ? and " + SQLiteHelper.TBL_OD_DIRECTORY + " = ?",new String[]{syncDir,dir},null,null,null);
        ContentValues values = new ContentValues();
        if (!cursor.moveToFirst()) {
            values.put(SQLiteHelper.TBL_OD_SYNCDIR, syncDir);
            values.put(SQLiteHelper.TBL_OD_DIRECTORY, dir);
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            long id = database.insert(SQLiteHelper.TABLE_OBS_DIR, null, values);
            obsDir = new ObsDir();
            obsDir.setId(id);
            obsDir.setSyncDir(syncDir);
            obsDir.setDirectory(dir);
        }
        cursor.close();
        return obsDir;
    }

    public int deleteObsDir(String fileName) {
        Log.d(TAG, "Delete ObsDir: " + fileName);
        // Matches only the directory column, so the path is removed under every sync root that
        // lists it. Returns the row count.
        return database.delete(SQLiteHelper.TABLE_OBS_DIR, SQLiteHelper.TBL_OD_DIRECTORY + " = ?", new String[]{fileName});
    }

    public int deleteObsSyncDir(String syncDir) {
        Log.d(TAG, "Delete ObsSyncDir: " + syncDir);
        // Drops every watched directory recorded for that root, including the root's own row.
        return database.delete(SQLiteHelper.TABLE_OBS_DIR, SQLiteHelper.TBL_OD_SYNCDIR + " = ?", new String[]{syncDir});

    }
    public List<ObsDir> getObsDirs(String syncDir) {
        List<ObsDir> obsDirs = new ArrayList<>();

        // Exact string match on the root as it was stored.
        Cursor cursor = database.query(SQLiteHelper.TABLE_OBS_DIR,obsDirColumns, SQLiteHelper.TBL_OD_SYNCDIR + " = ?", new String[] {syncDir}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObsDir obsDir = cursorToObsDir(cursor);
            obsDirs.add(obsDir);
            cursor.moveToNext();
        }
        cursor.close();
        return obsDirs;

    }

    /**
     * Depth-first walk that adds the absolute path of each subdirectory, parent before its
     * children. A null or empty path, a missing directory or one that can't be listed (a plain
     * file, an unreadable folder) adds nothing.
     */
    private void getDirectories(String directory,List<String> directories) {
        if ((directory == null) || directory.isEmpty()) {
            return;
        }
        File dir = new File(directory);
        if (dir.exists()) {
            // listFiles gives null when the path is not a directory or cannot be read.
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File file: files) {
                if (file.isDirectory()) {
                    // Children are stored as absolute paths; the root row keeps the syncDir string
                    // exactly as passed.
                    String name = file.getAbsolutePath();
                    directories.add(name);
                    getDirectories(name,directories);
                }
            }
        }
    }
    /**
     * Example: for root /sd/r holding /sd/r/a and /sd/r/a/b, the first call inserts and returns
     * three objects. A second call returns a list of three nulls. The list always has one entry
     * for the root plus one per subdirectory found, so callers must skip nulls.
     */
    public List<ObsDir> getObsDirsFromFS(String syncDir) {
        List<String> directories = new ArrayList<>();
        List<ObsDir> obsDirs = new ArrayList<>();
        getDirectories(syncDir,directories);
        // The root is recorded first, even when it does not exist on disk and the walk found
        // nothing.
        obsDirs.add(createObsDir(syncDir,syncDir));
        for (String dir: directories) {
            obsDirs.add(createObsDir(syncDir,dir));
        }
        return obsDirs;

    }

    private ObsDir cursorToObsDir(Cursor cursor) {
        ObsDir obsDir = new ObsDir();
        obsDir.setId(cursor.getLong(0));
        obsDir.setSyncDir(cursor.getString(1));
        obsDir.setDirectory(cursor.getString(2));
        return obsDir;
    }
}
