/*
 * Stores and reads sync directory settings in the "sync_dir" table, where rows are found by their
 * local_dir path. Every update and delete matches rows on that path, and createSyncDir inserts
 * only when no row with that path exists yet. open must be called before any other method, because
 * it fetches from the shared helper the database handle that every query here uses. close closes
 * that helper. Rows become SyncDir objects by column position, so syncDirColumns and the indexes
 * in cursorToSyncDir must stay in the same order.
 */
package com.evmerex.drivesyncrypt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncDirDataSource {
	

	private static final String TAG = SyncDirDataSource.class.getSimpleName();

	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * The order is significant: cursorToSyncDir reads index 0 as _id through index 11 as
	 * skip_delete in exactly this sequence, so inserting or reordering a name shifts every field
	 * read after it.
	 */
	private String[] syncDirColumns = { "_id", "local_dir", "drive_dir",
			"drive_dir_id", "active", "sync_type", 
			"instant_upload", "encryption", "start_last_sync",
			"last_sync", "exclude", "skip_delete"};

	public SyncDirDataSource ( Context context ){
		dbHelper = SQLiteHelper.getInstance ( context );
	}
	
	public void open () throws SQLException {
		database = dbHelper.getDatabase ();
	}
	
	public void close () {
		dbHelper.close ();
	}
	
	public void createSyncDir ( String localDir, String driveDir, String driveDirID, boolean active, SyncType syncType, 
			boolean instantUpload, boolean encryption, long startLastSync, long lastSync, String exclude,  boolean skipDelete ) {
		
		Log.d ( TAG, "Create SyncDir: " + localDir );
		
		// Looks for an existing row first. A second call for the same localDir is silently ignored
		// and keeps the first call's settings, and the caller is not told.
		Cursor cursor = database.query ( "sync_dir", syncDirColumns, 
		        "local_dir = ?", new String[]{localDir}, null, null, null );
		        
		ContentValues values = new ContentValues();
		// Insert only if no entry exists for this local directory
		if ( !cursor.moveToFirst() ){
			values.put ( "local_dir", localDir );
			values.put ( "drive_dir", driveDir );
			values.put ( "drive_dir_id", driveDirID );
			values.put ( "active", active );
			// The mode is stored as its integer code, and cursorToSyncDir turns it back with
			// SyncType.valueOf(int).
			values.put ( "sync_type", syncType.getValue () );
			values.put ( "instant_upload", instantUpload );
			values.put ( "encryption", encryption );
			values.put ( "start_last_sync", startLastSync );
			values.put ( "last_sync", lastSync );
			values.put ( "exclude", exclude );
			values.put ( "skip_delete", skipDelete );
			database.insert ( "sync_dir", null, values );
		}
		
		cursor.close ();
	}
	
	public void createSyncDir ( SyncDir syncDir ) {
		createSyncDir ( syncDir.getLocalDir (), syncDir.getDriveDir (), syncDir.getDriveDirId (), syncDir.isActive (), syncDir.getSyncType (), syncDir.isInstantUpload (),
				syncDir.isEncryption (), syncDir.getStartLastSync (), syncDir.getLastSync (), syncDir.getExclude (), syncDir.isSkipDelete () );
	}
	
	public int deleteSyncDir ( String localDir ){
		Log.d ( TAG, "Delete SyncDir: " + localDir );
		
	    // Returns the number of rows removed, which is 0 when no row has this path.
	    return database.delete ( "sync_dir", "local_dir = ?", new String[]{localDir} );
	}
	
	public int syncDirSetActive ( String localDir, boolean active ){
		Log.i ( TAG, "SyncDir: " + localDir + ( active ? " activated" : " deactivated" ) );
		
		ContentValues values = new ContentValues();
		// Written as 1 or 0, because cursorToSyncDir treats only the value 1 as true.
		values.put ( "active", ( active ? 1 : 0 ) );
				
		// Returns the number of rows changed, which is 0 when localDir has no row.
		return database.update ( "sync_dir", values, "local_dir = ?", new String[]{localDir} );
	}	
	
	public List<SyncDir> getSyncDirs (){
		List<SyncDir> syncDirs = new ArrayList<SyncDir>();
	    Cursor cursor = database.query ( "sync_dir", syncDirColumns, null, null, null, null, null );
	
	    // On an empty table moveToFirst fails and the cursor is already after the last row, so the
	    // loop never runs and an empty list is returned.
	    cursor.moveToFirst ();
	    while ( !cursor.isAfterLast () ) {
	      SyncDir syncDir = cursorToSyncDir ( cursor );
	      syncDirs.add ( syncDir );
	      cursor.moveToNext ();
	    }
	    
	    cursor.close ();
	    return syncDirs;
	}
	
	public int getSyncDirsCount (){
		// Count query
	    String countQuery = "select count(*) from sync_dir";
	    int count = 0;
	 
	    Cursor cursor = database.rawQuery ( countQuery, null );
	    cursor.moveToFirst ();
	    // count(*) always returns exactly one row, so reading column 0 is valid even for an empty
	    // table, where it gives 0.
	    count = cursor.getInt ( 0 );
	    
	    cursor.close ();
	    return count;
	}
	
	public void updateLastSync ( String localDir, long lastSync ){
		// lastSync is passed to Date(long), so it is treated as milliseconds since the epoch.
		Log.i ( TAG,"Update " + localDir + " last sync: " + new Date ( lastSync ) );
		
		ContentValues values = new ContentValues();
		values.put ( "last_sync", lastSync );
				
		database.update ( "sync_dir", values, "local_dir = ?", new String[]{localDir} );
	}
	
	public void updateStartLastSync ( String localDir, long startLastSync ){
		Log.i ( TAG, "Update " + localDir + " start last sync: " + new Date ( startLastSync ) );
		
		ContentValues values = new ContentValues();
		values.put ( "start_last_sync", startLastSync );
		database.update ( "sync_dir", values, "local_dir = ?", new String[]{localDir} );
	}
	
	/**
	 * Rewrites only instant_upload, encryption, skip_delete and exclude. The drive folder, active
	 * flag, sync type and timestamps keep their stored values, and the row is found by the
	 * object's local path, not by its id.
	 */
	public void updateSyncDir ( SyncDir syncDir ){
		Log.i ( TAG, "Update " + syncDir.getLocalDir () );
		
		ContentValues values = new ContentValues();
		values.put ( "instant_upload", syncDir.isInstantUpload () ? 1 : 0 );
		values.put ( "encryption", syncDir.isEncryption () ? 1 : 0 );
		values.put ( "skip_delete", syncDir.isSkipDelete () ? 1 : 0 );
		values.put ( "exclude", syncDir.getExclude () );
		
		database.update ( "sync_dir", values, "local_dir = ?", new String[]{syncDir.getLocalDir ()} );
	}
	
	private SyncDir cursorToSyncDir ( Cursor cursor ) {
		SyncDir syncDir = new SyncDir ();
		
		syncDir.setId ( cursor.getLong ( 0 ) );
		syncDir.setLocalDir ( cursor.getString ( 1 ) );
		syncDir.setDriveDir ( cursor.getString ( 2 ) );
		syncDir.setDriveDirId ( cursor.getString ( 3 ) );
		// A flag is true only when the stored integer is exactly 1, and any other value reads as
		// false.
		syncDir.setActive ( cursor.getInt ( 4 ) == 1 );
		// SyncType.valueOf returns null for a code other than 0, 1 or 2, so such a row yields a
		// SyncDir whose sync type is null.
		syncDir.setSyncType ( SyncType.valueOf ( cursor.getInt ( 5 ) ) );
		syncDir.setInstantUpload ( cursor.getInt ( 6 ) == 1 );
		syncDir.setEncryption ( cursor.getInt ( 7 ) == 1 );
		syncDir.setStartLastSync ( cursor.getLong ( 8 ) );
		syncDir.setLastSync ( cursor.getLong ( 9 ) );
		syncDir.setExclude ( cursor.getString ( 10 ) );
		syncDir.setSkipDelete ( cursor.getInt ( 11 ) == 1 );
		return syncDir;
	}
	
}
