/*
 * Keeps a log of file changes: one row per file name, holding its last modified time, the action
 * taken and a dirty flag. createFileLog inserts or overwrites the row and always marks it dirty.
 * getDirtyFileLogs returns the pending rows. The two clean methods clear the flag for one file or
 * for every file under a path prefix. open must run before any other call, and each open should be
 * matched by one close, because the connection is shared through SQLiteHelper.
 */
package com.evmerex.drivesyncrypt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FileLogDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;
    /**
     * The order matters: cursorToFileLog reads these columns by position 0 to 4.
     */
    private String[] fileLogColumns = {
            SQLiteHelper.TBL_FL_ID,
            SQLiteHelper.TBL_FL_FILENAME,
            SQLiteHelper.TBL_FL_MOD_TIME,
            SQLiteHelper.TBL_FL_ACTION,
            SQLiteHelper.TBL_FL_DIRTY
    };
    private static final String TAG = FileLogDataSource.class.getSimpleName();
    public FileLogDataSource(Context context) {
        dbHelper = SQLiteHelper.getInstance(context);
    }

    public void open() throws SQLException {
        // Until this runs, database is null and every other method here fails.
        database = dbHelper.getDatabase();
    }

    /**
     * The connection is shared by every data source that uses SQLiteHelper; it closes once all that
     * opened it have closed it.
     */
    public void close() {
        dbHelper.close();
    }

    public void createFileLog(String fileName,long lastModified,String action) {
        Log.d(TAG, "Create FileLog: " + fileName);
        // filename is unique in file_log, so this finds at most one row. It decides between insert
        // and update.
        Cursor cursor = database.query(SQLiteHelper.TABLE_FILE_LOG,fileLogColumns,
                SQLiteHelper.TBL_FL_FILENAME + " = ?",new String[]{fileName},null,null,null);
        ContentValues values = new ContentValues();
        if (!cursor.moveToFirst()) {
            values.put(SQLiteHelper.TBL_FL_FILENAME, fileName);
            values.put(SQLiteHelper.TBL_FL_MOD_TIME, lastModified);
            values.put(SQLiteHelper.TBL_FL_ACTION, action);
            values.put(SQLiteHelper.TBL_FL_DIRTY, 1);
            database.insert(SQLiteHelper.TABLE_FILE_LOG, null, values);
        } else {
            values.put(SQLiteHelper.TBL_FL_MOD_TIME, lastModified);
            values.put(SQLiteHelper.TBL_FL_ACTION, action);
            values.put(SQLiteHelper.TBL_FL_DIRTY, 1);
            database.update(SQLiteHelper.TABLE_FILE_LOG, values, SQLiteHelper.TBL_FL_FILENAME + " = ?", new String[]{fileName});
        }
        cursor.close();
    }

    public int deleteFileLog(String fileName) {
        Log.d(TAG, "Delete FileLog: " + fileName);
        // Returns the number of rows removed: 0 or 1, since filename is unique.
        return database.delete(SQLiteHelper.TABLE_FILE_LOG, SQLiteHelper.TBL_FL_FILENAME + " = ?", new String[]{fileName});
    }
    /**
     * Clears only the flag; the row and its action remain.
     */
    public void cleanFileLog(String fileName) {
        Log.d(TAG, "Clean FileLog: " + fileName);
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.TBL_FL_DIRTY, 0);
        database.update(SQLiteHelper.TABLE_FILE_LOG, values, SQLiteHelper.TBL_FL_FILENAME + " = ?", new String[]{fileName});
    }

    public void cleanFileLogs(String path) {
        Log.d(TAG, "Clean FileLog path: " + path);
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.TBL_FL_DIRTY, 0);
        // A prefix match. "/sd/a" matches "/sd/a/x.txt" and also "/sd/ab.txt". Any % or _ inside
        // path acts as a LIKE wildcard.
        database.update(SQLiteHelper.TABLE_FILE_LOG, values, SQLiteHelper.TBL_FL_FILENAME + " like ?", new String[]{path + "%"});
    }
    public List<FileLog> getDirtyFileLogs() {
        List<FileLog> filelogs = new ArrayList<>();

        Cursor cursor = database.query(SQLiteHelper.TABLE_FILE_LOG,fileLogColumns, SQLiteHelper.TBL_FL_DIRTY + " = 1", null, null, null, null);

        // On an empty result the cursor is already after the last row, so the loop does not run
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileLog fileLog = cursorToFileLog(cursor);
            filelogs.add(fileLog);
            cursor.moveToNext();
        }
        cursor.close();
        return filelogs;

    }

    private FileLog cursorToFileLog(Cursor cursor) {
        FileLog fileLog = new FileLog();
        fileLog.setId(cursor.getLong(0));
        fileLog.setFileName(cursor.getString(1));
        fileLog.setMod_time(cursor.getLong(2));
        fileLog.setAction(cursor.getString(3));
        fileLog.setDirty(cursor.getInt(4));

        return fileLog;
    }
}
