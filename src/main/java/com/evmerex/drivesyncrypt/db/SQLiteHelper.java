/*
 * Defines the schema for the three tables (file_log, sync_dir, obs_dir) and upgrades older
 * databases one version at a time. getInstance makes one helper per process and opens a single
 * writable connection. Each data source's open calls getDatabase, which counts users and reopens
 * the connection if it was closed. close lowers the count and shuts the connection only at zero.
 * Column and table names are public constants, so the data sources' queries and projections stay
 * in step with the schema created here.
 */
package com.evmerex.drivesyncrypt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Static so every data source in the process shares one helper and one connection.
     */
    private static SQLiteHelper instance;
    private static SQLiteDatabase mDatabase;
    /**
     * Counts getDatabase calls not yet matched by close. The connection opened in getInstance is
     * not counted.
     */
    private int mOpenCount;
    private static final String TAG = SQLiteHelper.class.getSimpleName();

    /**
     * The file name and version given to SQLiteOpenHelper; a version higher than the one on disk
     * triggers onUpgrade.
     */
    private static final String DB_NAME = "drivesyncrypt.db";
    private static final int DB_VERSION = 4;  //upgrade version at any schema change

    /**
     * These tables are queried by their data source classes through the constants below.
     */
    public static final String TABLE_FILE_LOG = "file_log";
    public static final String TABLE_SYNC_DIR = "sync_dir";
    public static final String TABLE_OBS_DIR = "obs_dir";

    //filelog columns
    public static final String TBL_FL_ID = "_id";
    public static final String TBL_FL_FILENAME = "filename";
    public static final String TBL_FL_MOD_TIME = "mod_time";
    public static final String TBL_FL_ACTION = "action";
    public static final String TBL_FL_DIRTY = "dirty";

    //syncdir columns
    public static final String TBL_SD_ID = "_id";
    public static final String TBL_SD_LOCAL_DIR = "local_dir";
    public static final String TBL_SD_DRIVE_DIR = "drive_dir";
    public static final String TBL_SD_DRIVE_DIR_ID = "drive_dir_id";
    public static final String TBL_SD_ACTIVE = "active";
    public static final String TBL_SD_SYNC_TYPE = "sync_type";
    public static final String TBL_SD_INSTANT_UPLOAD = "instant_upload";
    public static final String TBL_SD_ENCRYPTION = "encryption";
    public static final String TBL_SD_START_LAST_SYNC = "start_last_sync";
    public static final String TBL_SD_LAST_SYNC = "last_sync";
    public static final String TBL_SD_EXCLUDE = "exclude";
    public static final String TBL_SD_SKIP_DELETE = "skip_delete";

    //obsdir columns
    public static final String TBL_OD_ID = "_id";
    /**
     * Stores the sync root's path as text, not a sync_dir row id.
     */
    public static final String TBL_OD_SYNCDIR = "sync_dir";
    public static final String TBL_OD_DIRECTORY = "directory";


    /**
     * Private so that getInstance is the only way to build one; a null factory gives the default
     * cursors.
     */
    private SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION); //factory = null
    }

    /**
     * Runs only when the database file does not exist yet. It builds the current schema directly,
     * so a fresh install never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String dbCreateFileLog = "create table " + TABLE_FILE_LOG + "(" +
                TBL_FL_ID + " integer primary key autoincrement, " +
                TBL_FL_FILENAME + " text not null unique, " +
                TBL_FL_MOD_TIME + " integer not null, " +
                TBL_FL_ACTION + " text not null, " +
                TBL_FL_DIRTY + " integer not null" + ");";
        // Speeds up lookups and ordering by modification time.
        String dbCreateFileLogIndex = "create index idx_mod_time" + " on " + TABLE_FILE_LOG + "(" + TBL_FL_MOD_TIME +");";
        db.execSQL(dbCreateFileLog);
        db.execSQL(dbCreateFileLogIndex);

        // local_dir and drive_dir_id are unique, so a second pair with the same local folder or
        // the same Drive folder id fails to insert.
        String dbCreateSyncDir = "create table " + TABLE_SYNC_DIR + "(" +
                TBL_SD_ID + " integer primary key autoincrement, " +
                TBL_SD_LOCAL_DIR + " text not null unique," +
                TBL_SD_DRIVE_DIR + " text not null," +
                TBL_SD_DRIVE_DIR_ID + " text not null unique," +
                TBL_SD_ACTIVE + " integer not null," +
                TBL_SD_SYNC_TYPE + " integer not null," +
                TBL_SD_INSTANT_UPLOAD + " integer not null," +
                TBL_SD_ENCRYPTION + " integer not null," +
                TBL_SD_START_LAST_SYNC + " integer not null," +
                TBL_SD_LAST_SYNC + " integer not null," +
                TBL_SD_EXCLUDE + " text," +
                TBL_SD_SKIP_DELETE + " integer not null" + ");";
        db.execSQL(dbCreateSyncDir);

        String dbCreateObsDir = "create table " + TABLE_OBS_DIR + "(" +
                TBL_OD_ID + " integer primary key autoincrement, " +
                TBL_OD_SYNCDIR + " text not null," +
                TBL_OD_DIRECTORY + " text not null" + ");";

        // The unique index on (sync_dir, directory) backs the duplicate check in createObsDir.
        String dbCreateObsDirIndex = "create unique index idx_obs_dir" + " on " + TABLE_OBS_DIR + "(" + TBL_OD_SYNCDIR +"," + TBL_OD_DIRECTORY +");";
        db.execSQL(dbCreateObsDir);
        db.execSQL(dbCreateObsDirIndex);

    }
    private void upgradeToVersion2(SQLiteDatabase db) {
        // SQLite can add a NOT NULL column only with a non-null default. The existing rows then
        // copy last_sync into the new column.
        String dbUpgrade = "alter table " + TABLE_SYNC_DIR + " add column "+ TBL_SD_START_LAST_SYNC +" integer not null default 0;";
        db.execSQL(dbUpgrade);
        dbUpgrade = "update " +  TABLE_SYNC_DIR + " set "+ TBL_SD_START_LAST_SYNC +" = " + TBL_SD_LAST_SYNC +";";
        db.execSQL(dbUpgrade);
    }
    private void upgradeToVersion3(SQLiteDatabase db) {
        // Nullable, so no default is needed and existing rows get null.
        String dbUpgrade = "alter table " + TABLE_SYNC_DIR + " add column "+ TBL_SD_EXCLUDE +" text;";
        db.execSQL(dbUpgrade);
    }
    private void upgradeToVersion4(SQLiteDatabase db) {
        String dbUpgrade = "alter table " + TABLE_SYNC_DIR + " add column "+ TBL_SD_SKIP_DELETE +" integer not null default 0;";
        db.execSQL(dbUpgrade);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        if (oldVersion < 2) {
            upgradeToVersion2(db);
            oldVersion++;
        }
        if (oldVersion < 3) {
            upgradeToVersion3(db);
            oldVersion++;
        }
        if (oldVersion < 4) {
            upgradeToVersion4(db);
            oldVersion++;
        }
    }


    /**
     * Synchronized so that concurrent first calls build only one helper. Only the first call's
     * context is used. getWritableDatabase may run onCreate or onUpgrade before this returns.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context);
            mDatabase = instance.getWritableDatabase();
        }
        return instance;
    }

    /**
     * Each call is a data source's open and counts until its close. A database that the last close
     * shut is opened again.
     */
    public synchronized SQLiteDatabase getDatabase() {
        // Reopens after the last close shut the connection, so a later open keeps working.
        if (!mDatabase.isOpen())
            mDatabase = getWritableDatabase();
        mOpenCount++;
        return mDatabase;
    }

    /**
     * Closes the shared database only once every data source that opened it has closed it, so the
     * others keep working.
     */
    @Override
    public synchronized void close(){
        if (instance != null && --mOpenCount == 0)
            mDatabase.close();
    }

}
