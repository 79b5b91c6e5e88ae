/*
 * A started service that keeps one DirectoryObserver per watched folder and turns their notices
 * into sync requests. onCreate opens the file log, sync directory and observed directory data
 * sources. ACTION_START, or a null restart intent, creates observers for the stored folders of
 * every sync directory and registers a periodic sync. The add, delete, sync-dir delete and stop
 * actions change mDirectoryObserversMap and the observed directory records. ACTION_SYNC schedules
 * a delayed sync request on a single-thread scheduler, and a status listener keeps mSyncActive
 * current so that a request is skipped while a sync is running.
 */
package com.evmerex.drivesyncrypt.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evmerex.drivesyncrypt.MainActivity;
import com.evmerex.drivesyncrypt.db.FileLogDataSource;
import com.evmerex.drivesyncrypt.db.ObsDir;
import com.evmerex.drivesyncrypt.db.ObsDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DirectoryObserverService extends Service {

	private static String TAG = DirectoryObserverService.class.getSimpleName();
	public static final String SERVICE_NAME = DirectoryObserverService.class
			.getCanonicalName();
	public static final String ACTION_START = SERVICE_NAME + ".action.START";
	public static final String ACTION_STOP_DIRECTORY = SERVICE_NAME
			+ ".action.STOP_DIRECTORY";
	public static final String ACTION_ADD_DIRECTORY = SERVICE_NAME
			+ ".action.ADD_DIRECTORY";
	public static final String ACTION_DEL_DIRECTORY = SERVICE_NAME
			+ ".action.DEL_DIRECTORY";
	public static final String ACTION_DEL_SYNC_DIR = SERVICE_NAME
			+ ".action.DEL_SYNC_DIR";

	public static final String ACTION_SYNC = SERVICE_NAME + ".action.SYNC";
	/**
	 * The sync_freq setting is read in minutes and multiplied by this value, because
	 * addPeriodicSync takes seconds.
	 */
	public static final long SECONDS_PER_MINUTE = 60L;

	private FileLogDataSource mFileLogDataSource; // Database FileLog connection
													// helper
	private SyncDirDataSource mSyncDirDataSource;
	private ObsDirDataSource mObsDirDataSource;

	// Maintains the link between the local folder names and the Java objects
	// that observe them
	private Map<String, DirectoryObserver> mDirectoryObserversMap;

	/**
	 * Handle returned by addStatusChangeListener. It stays null until the first doStartSync runs.
	 */
	private Object mSyncStatusHandler; // Handle of the sync status listener
	private Account account;
	private String mAccountName;
	/**
	 * Volatile because sync status callbacks write it and the scheduler thread reads it.
	 */
	private volatile boolean mSyncActive;

	/**
	 * Has a single thread, so scheduled starters never run at the same time.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);
	// Handle to the future of the pending start action
	private ScheduledFuture starterHandle;

	/**
	 * Delay in seconds before a requested sync actually starts, during which further requests
	 * restart the wait.
	 */
	private final int IU_DELAY = 5; // Seconds to wait for other changes before
									// calling sync

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and only accepts work through started
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mFileLogDataSource = new FileLogDataSource(this);
		mSyncDirDataSource = new SyncDirDataSource(this);
		mObsDirDataSource = new ObsDirDataSource(this);

		// If opening throws, the exception is only printed and the service keeps running with data
		// sources that were not opened.
		try {
			mFileLogDataSource.open();
			mSyncDirDataSource.open();
			mObsDirDataSource.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mDirectoryObserversMap = new HashMap<String, DirectoryObserver>();

	}

	@Override
	public void onDestroy() {
		if (mSyncStatusHandler != null) {
			ContentResolver.removeStatusChangeListener(mSyncStatusHandler);
			mSyncStatusHandler = null;
		}
		// No pending starter runs after this with the closed data sources.
		scheduler.shutdownNow();
		mFileLogDataSource.close();
		mSyncDirDataSource.close();
		mObsDirDataSource.close();
		Log.d(TAG, "Stopped watching");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system redelivers a START_STICKY service with a null intent, which is treated like
		// ACTION_START.
		if (intent == null || ACTION_START.equals(intent.getAction())) {
			startWatching();
			startPeriodicSync();
			if (intent == null)
				Log.d(TAG, "Started with intent null");
			else
				Log.d(TAG, "Started with ACTION_START");
		} else if (ACTION_ADD_DIRECTORY.equals(intent.getAction())) {
			String syncDir = intent.getStringExtra("sync_dir");
			String dirPath = intent.getStringExtra("dir_path");
			boolean instantUpload = intent.getBooleanExtra("instant_upload",
					false);
			// For example, sync_dir "/sdcard/Photos" and dir_path "Trip" give
			// "/sdcard/Photos/Trip".
			String fullPath = syncDir + File.separator + dirPath;
			addDirectoryObserver(fullPath, instantUpload);
			// The row is stored under the entry's sync root, as sync_dir is the folder whose
			// observer saw the new one and may lie below that root.
			for (SyncDir entry : mSyncDirDataSource.getSyncDirs()) {
				// The last matching entry in the list wins. For roots "/a" and "/a/b" and the path
				// "/a/b/c", both match and the later one is used. If none matches, syncDir keeps
				// the observer's own path.
				if (fullPath.startsWith(entry.getLocalDir() + File.separator))
					syncDir = entry.getLocalDir();
			}
			mObsDirDataSource.createObsDir(syncDir, fullPath);
			logObservers();
		} else if (ACTION_DEL_DIRECTORY.equals(intent.getAction())) {
			String dirPath = intent.getStringExtra("dir_path");
			// Here dir_path is the full path that the deleted directory's observer sent.
			delDirectoryObserver(dirPath);
			logObservers();
		} else if (ACTION_DEL_SYNC_DIR.equals(intent.getAction())) {
			String syncDir = intent.getStringExtra("sync_dir");
			delSyncDirObserver(syncDir);
			logObservers();
		} else if (ACTION_STOP_DIRECTORY.equals(intent.getAction())) {
			String syncDir = intent.getStringExtra("sync_dir");
			stopWatching(syncDir);
			logObservers();
		} else if(ACTION_SYNC.equals(intent.getAction())){
			startSync();
		}
		// Asks the system to recreate the service after it is killed, which arrives here as the
		// null intent handled above.
		return START_STICKY;
	}

	private void logObservers() {
		for (Map.Entry<String, DirectoryObserver> pairs : mDirectoryObserversMap
				.entrySet()) {
			Log.d(TAG, "DirectoryObserver: " + pairs.getKey());
		}
	}

	/**
	 * Reuses any observer already mapped to the path, so repeated adds never create duplicates,
	 * though startWatching is called again. An existing observer keeps its original instant-upload
	 * setting.
	 */
	private void addDirectoryObserver(String path, boolean instantUpload) {
		DirectoryObserver directoryObserver = mDirectoryObserversMap.get(path);
		if (directoryObserver == null) {
			directoryObserver = new DirectoryObserver(path, mFileLogDataSource,
					instantUpload, this);
			mDirectoryObserversMap.put(path, directoryObserver);
		}
		directoryObserver.startWatching();
		Log.d(TAG, "Started watching: " + path);
	}

	/**
	 * The map entry is removed even when no observer exists, and the observed directory record is
	 * left untouched.
	 */
	private void delDirectoryObserver(String path) {
		DirectoryObserver directoryObserver = mDirectoryObserversMap.get(path);
		if (directoryObserver != null) {
			directoryObserver.stopWatching();
		}
		mDirectoryObserversMap.remove(path);
		Log.d(TAG, "Stopped watching: " + path);
	}

	/**
	 * Stops the observers of every recorded folder under the root, then deletes those records.
	 */
	private void delSyncDirObserver(String syncDir) {
		List<ObsDir> obsDirs = mObsDirDataSource.getObsDirs(syncDir);
		for (ObsDir obsDir : obsDirs) {
			delDirectoryObserver(obsDir.getDirectory());
		}
		mObsDirDataSource.deleteObsSyncDir(syncDir);
	}

	/**
	 * Uses the recorded folders of each sync directory and falls back to getObsDirsFromFS only
	 * when none are recorded. Observers started here are not written back as records.
	 */
	private void startWatching() {
		List<SyncDir> syncDirs = mSyncDirDataSource.getSyncDirs();
		for (SyncDir syncDir : syncDirs) {
			List<ObsDir> obsDirs = mObsDirDataSource.getObsDirs(syncDir
					.getLocalDir());
			if (obsDirs.isEmpty()) {
				obsDirs = mObsDirDataSource.getObsDirsFromFS(syncDir
						.getLocalDir());
			}
			for (ObsDir obsDir : obsDirs) {
				addDirectoryObserver(obsDir.getDirectory(),
						syncDir.isInstantUpload());
			}
		}
	}

	/**
	 * Stops the observers but keeps them in the map and keeps their records, so a later add for
	 * the same path reuses the same object.
	 */
	private void stopWatching(String syncDir) {
		List<ObsDir> obsDirs = mObsDirDataSource.getObsDirs(syncDir);
		for (ObsDir obsDir : obsDirs) {
			// Stop file listener
			DirectoryObserver directoryObserver = mDirectoryObserversMap
					.get(obsDir.getDirectory());
			if (directoryObserver != null) {
				directoryObserver.stopWatching();
			}
		}
	}

	/**
	 * Get the account selected by the user
	 */
	public static Account getSyncAccount(Context context, String accountName) {
		// Type and name are compared without regard to case. If several accounts match, the last
		// one wins, and null is returned when none match.
		Account account = null;
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		for (Account acc : accounts) {
			if (acc.type.equalsIgnoreCase(MainActivity.ACCOUNT_TYPE)
					&& acc.name.equalsIgnoreCase(accountName)) {
				account = acc;
			}
		}
		return account;
	}

	/**
	 * Method that is being called by the delayed starter of startSync. It
	 * requests the synchronization unless one is already active.
	 */
	private void doStartSync() {
		// A sync that is already active is not requested again, and the change that triggered the
		// call waits for a later request.
		if (mSyncActive) {
			Log.d(TAG, "doStartSync: there is a sync active, return");
		} else {
			Log.d(TAG, "doStartSync");
			SharedPreferences sp = getSharedPreferences("settings",
					Context.MODE_MULTI_PROCESS);
			// Defaults to an empty name, in which case getSyncAccount may return null.
			mAccountName = sp.getString("gaccount", "");
			account = getSyncAccount(this, mAccountName);
			Bundle settingsBundle = new Bundle();
			// MANUAL and EXPEDITED ask the sync framework to run this request now and ahead of
			// queued ones, rather than wait for scheduled syncing.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			settingsBundle.putBoolean(
					ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			settingsBundle.putString(SyncryptAdapter.SYNC_ACTION,
					SyncryptAdapter.SYNC_IU);
			ContentResolver.requestSync(account, MainActivity.AUTHORITY,
					settingsBundle);
			// Added once; onDestroy removes the listener whose handle is stored here.
			if (mSyncStatusHandler == null)
				mSyncStatusHandler = ContentResolver.addStatusChangeListener(
						ContentResolver.SYNC_OBSERVER_TYPE_PENDING
								| ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
						new MySyncStatusObserver());
		}
	}

	private void startPeriodicSync() {
		SharedPreferences sp = getSharedPreferences("settings",
				Context.MODE_MULTI_PROCESS);
		mAccountName = sp.getString("gaccount", "");
		account = getSyncAccount(this, mAccountName);
		if (account == null || mAccountName.isEmpty()) {
			// No account for the synchronization
			return;
		}
		String syncFreq = sp.getString("sync_freq", "0");
		// For example, "15" gives 15 * 60 = 900 seconds, and the default "0" gives 0, so no
		// periodic sync is added. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		long syncInterval = Integer.valueOf(syncFreq) * SECONDS_PER_MINUTE;
		List<PeriodicSync> ps = ContentResolver.getPeriodicSyncs(account,
				MainActivity.AUTHORITY);
		Log.i(TAG, "startPeriodicSync, sync interval: " + syncInterval
				+ " ps size: " + ps.size());
		// The periodic sync is added only when none exists for the account, so a changed frequency
		// is not applied while an older periodic sync is registered.
		if (syncInterval != 0 && ps.isEmpty()) {
			Log.i(TAG, "Add periodicSync, sync interval: " + syncInterval);
			ContentResolver.addPeriodicSync(account, MainActivity.AUTHORITY,
					Bundle.EMPTY, syncInterval);
		}
	}

	/**
	 * Debounces requests: each call cancels the pending starter and schedules a new one, so a
	 * burst of events spaced under 5 seconds apart yields one request 5 seconds after the last
	 * event. cancel(false) lets a starter that is already running finish.
	 */
	private void startSync() {
		Log.d(TAG, "startSync");
		// Cancel the previously scheduled task.

		if (starterHandle != null)
			starterHandle.cancel(false);
		final Runnable starter = new Runnable() {
			public void run() {
				doStartSync();
			}
		};
		// Post the starter on the executor with a delay of IU_DELAY
		starterHandle = scheduler.schedule(starter, IU_DELAY, TimeUnit.SECONDS);
	}

	/**
	 * Implementation of the SyncStatusObserver interface
	 */
	private class MySyncStatusObserver implements SyncStatusObserver {
		public void onStatusChanged(int which) {
			// The pending notification is checked but leads to no action, and only the active
			// state is tracked.
			if (which == ContentResolver.SYNC_OBSERVER_TYPE_PENDING) {
				if (ContentResolver.isSyncPending(account, MainActivity.AUTHORITY)) {
				}
			} else if (which == ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE) {
				// account is the value last set by doStartSync or startPeriodicSync, so the status
				// is read for that account.
				mSyncActive = ContentResolver.isSyncActive(account,
						MainActivity.AUTHORITY);
			}
		}
	}
}
