/*
 * Mirrors local directories with Google Drive folders as an Android sync adapter. onPerformSync
 * reads the shared preferences and aborts on the account, WiFi, charging or battery checks. It
 * then builds a Drive client, loads the directory and dirty-file tables, and hands each active
 * directory to syncDirectory, pausing the directory observer around it. syncDirectory stores
 * per-directory state in fields (sync type, last-sync times, exclude patterns) that the decision
 * helpers read, so those helpers are only valid after it has set them. It runs a local pass
 * (upload, create Drive folders, delete local entries) and then a Drive pass (download, create
 * local folders, trash on Drive), comparing names with the AES suffix stripped.
 */
package com.evmerex.drivesyncrypt.services;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.evmerex.crypto.AES;
import com.evmerex.crypto.MD5;
import com.evmerex.drivesyncrypt.MainActivity;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.FileLog;
import com.evmerex.drivesyncrypt.db.FileLogDataSource;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sync adapter whose fields hold the state of one run and of the directory being synced;
 * onPerformSync resets the cancel flag and reloads every setting each run, and syncDirectory
 * overwrites the per-directory fields before each directory.
 */
public class SyncryptAdapter extends AbstractThreadedSyncAdapter {
    private final String TAG = SyncryptAdapter.class.getSimpleName();
    private final String APPLICATION_NAME = "com.evmerex.drivesyncrypt";
    private final String PREF_GOOGLE_ACCOUNT = "gaccount";


    /**
     * Downloads are written under this prefix in the target directory and renamed to the final
     * name only after the checksum matches; the path guard in checkDriveFolder also checks the
     * prefixed names.
     */
    public final static String TEMP_PREFIX = ".~";

    private final HttpTransport mTransport;
    private final JsonFactory mJsonFactory;
    /**
     * The credential and Drive client are rebuilt in every onPerformSync run, so they follow the
     * account and root URL stored at that moment.
     */
    private GoogleAccountCredential mCredential;
    private Drive mDrive;

    private final Context mContext;
    ContentResolver mContentResolver;
    /**
     * Read from the preference "unused"; when false, the loop in onPerformSync returns once one
     * directory has been synced.
     */
    private boolean mPremium;

    public final static String SYNC_ACTION = "SYNC_ACTION";
    /**
     * Either SYNC_FULL or SYNC_IU; SYNC_IU limits the sync to directories holding dirty files and,
     * in the local pass, to directories and dirty files.
     */
    private String mSyncAction;
    public final static String SYNC_FULL = "SYNC_FULL";
    public final static String SYNC_IU = "SYNC_IU";

    /**
     * This field and the three below are overwritten by syncDirectory for each directory and read
     * by the need-update and need-delete helpers.
     */
    private SyncType mSyncType;
    private boolean mEncryption;
    private boolean mSkipDelete;
    private String mExclude;
    private List<String> mExcludeList;
    /**
     * Written by onSyncCanceled and by getDriveFiles on a listing failure, and polled at the top
     * of each loop; volatile so the sync thread sees a write made from another thread.
     */
    private volatile boolean mCanceled = false;

    private SimpleDateFormat gFormat;
    /**
     * Plain password decrypted from preferences; when empty, uploads are not encrypted and
     * suffixed downloads are not decrypted.
     */
    private String password;

    private boolean mShowNotifications;
    private boolean mReleaseNotifications;
    private NotificationManager mNotifyManager;
    private static final int NOTIFICATION_ID = 1;
    private NotificationCompat.Builder mBuilder;

    private FileLogDataSource mFileLogDataSource;
    private SyncDirDataSource mSyncDirDataSource;
    private List<SyncDir> mSyncDirs;
    /**
     * Loaded once per run; isFileDirty matches entries against absolute local paths, and
     * fileDriveNeedsDelete reads their action.
     */
    private List<FileLog> mDirtyFileLogs;

    private boolean mIsCharging;
    private float mBatteryPct;
    /**
     * Compared against level/scale as a fraction, e.g. level 15 of scale 100 gives 0.15, which is
     * <= 0.15 and aborts the sync.
     */
    private static final float BATTERY_LOW_PERC = 0.15f;

    /**
     * Start time of this directory's previous completed sync; deletion checks treat anything last
     * modified before it as present at that sync.
     */
    private Date mStartLastSync;
    /**
     * End time of the previous completed sync; if both sides were last modified before it, the
     * update checks return false without hashing.
     */
    private Date mLastSync;

    public SyncryptAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize);

        mTransport = AndroidHttp.newCompatibleTransport();
        mJsonFactory = GsonFactory.getDefaultInstance();

        mContext = context;
        mContentResolver = context.getContentResolver();
        // Formats timestamps as UTC with millisecond precision and a literal Z.
        gFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        gFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mFileLogDataSource = new FileLogDataSource(context);
        mSyncDirDataSource = new SyncDirDataSource(context);

        // Default action until onPerformSync reads the extras.
        mSyncAction = SYNC_FULL;
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        Log.i(TAG, "onPerformSync for account: " + account.name);
        // Cleared so that a cancel from an earlier run does not stop this one.
        mCanceled = false;

        // preferences
        if (account != null) {
            @SuppressWarnings("deprecation")
            SharedPreferences sp = mContext.getSharedPreferences("settings",
                    Context.MODE_MULTI_PROCESS);
            // With the default "", any real account name fails the comparison, so nothing syncs
            // until an account is stored under this key.
            String accountName = sp.getString(PREF_GOOGLE_ACCOUNT, "");
            if (accountName == null) {
                Log.w(TAG, "No account selected");
                return;
            } else if (!accountName.equals(account.name)) {
                Log.w(TAG, "Account " + account.name + " doesn't match " + accountName);
                return;
            }


            mPremium = sp.getBoolean("unused", false);

            AES aes = new AES();
            aes.setPassword(APPLICATION_NAME);
            String pass = sp.getString("password", "");
            // The stored password preference is kept encrypted and is decrypted here with an AES
            // instance keyed by the application name.
            password = aes.decryptString(pass);

            // When data_usage is false the sync only runs on a WiFi connection.
            boolean data_usage = sp.getBoolean("data_usage", false);
            if (!data_usage) {
                if (!checkWifiState()) {
                    Log.i(TAG,"Sync aborted, no WiFi connection");
                    return;
                }
            }

            // Must run before the two checks below, which read mIsCharging and mBatteryPct.
            getPowerStatus();
            boolean sync_charging_only = sp.getBoolean("sync_charging_only", false);
            if (sync_charging_only) {
                if (!mIsCharging) {
                    Log.i(TAG,"Sync aborted, sync while charging only");
                    return;
                }
            }

            boolean sync_skip_low_battery = sp.getBoolean("sync_skip_low_battery", false);
            if (sync_skip_low_battery) {
                if (mBatteryPct <= BATTERY_LOW_PERC) {
                    Log.i(TAG,"Sync aborted, low battery, " + mBatteryPct);
                    return;
                }
            }

            // Read before any notification is shown; showNotification and updateNotification
            // return early when this is false.
            mShowNotifications = sp.getBoolean("notifications", false);
            mReleaseNotifications = sp.getBoolean("notifications_release", false);


            mCredential = GoogleAccountCredential.usingOAuth2(
                    mContext, Arrays.asList(DriveScopes.DRIVE));
            mDrive = new Drive.Builder(mTransport, mJsonFactory,
                    mCredential).setApplicationName(APPLICATION_NAME)
                    .setRootUrl(sp.getString("drive_root_url", Drive.DEFAULT_ROOT_URL)).build();
            mCredential.setSelectedAccountName(accountName);

            // A failure to open is only printed; the run continues with the data sources as they
            // are.
            try {
                mSyncDirDataSource.open();
                mFileLogDataSource.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Dirty logs must be loaded before getSyncDirFromDirty, which iterates them.
            mDirtyFileLogs = mFileLogDataSource.getDirtyFileLogs();

            mSyncAction = extras.getString(SYNC_ACTION);
            // Must be assigned before the SYNC_IU branch, because getSyncDirFromFile searches
            // mSyncDirs.
            mSyncDirs = mSyncDirDataSource.getSyncDirs();

            // No action in the extras means a full sync.
            if (mSyncAction == null) {
                mSyncAction = SYNC_FULL;
            } else if (mSyncAction.equals(SYNC_IU)) {
                // Keeps only directories containing at least one dirty file, in the order their
                // first dirty file appears.
                mSyncDirs = getSyncDirFromDirty();
            }

            Log.i(TAG, "Sync action: " + mSyncAction);
            Log.i(TAG, "Found " + mSyncDirs.size() + " syncing point(s)");
            int cnt = 0;
            for (SyncDir syncDir : mSyncDirs) {
                // cnt counts synced directories and is checked before the active test, so with
                // mPremium false the run returns after the first synced directory and skips
                // hideNotification.
                if (!mPremium && cnt >= 1) {
                    Log.i(TAG, "Can't sync more than 1 entries on Free version");
                    return;
                }

                // Checked between directories; a cancel during syncDirectory is handled inside its
                // own loops.
                if (mCanceled) return;

                if (!syncDir.isActive()) {
                    Log.i(TAG, syncDir.getLocalDir() + " is not active. Skip sync.");
                    continue;
                }

                // The adapter's own writes in this directory happen while its observer is stopped;
                // the restart intent carries no directory extra.
                stopWatching(syncDir.getLocalDir());
                syncDirectory(syncDir);
                startWatching();
                cnt++;
            }

            // Cancels the notification only when the notifications_release preference is set.
            hideNotification();
        }
    }

    @Override
    public void onSyncCanceled() {
        mCanceled = true;
        Log.i(TAG, "Sync Cancelled");
    }

    /**
     * Asks DirectoryObserverService to stop observing the directory passed in the sync_dir extra.
     */
    private void stopWatching(String syncDir) {
        Intent intent = new Intent(mContext, DirectoryObserverService.class);
        intent.setAction(DirectoryObserverService.ACTION_STOP_DIRECTORY);
        intent.putExtra("sync_dir", syncDir);
        mContext.startService(intent);
    }

    private void startWatching() {
        Intent intent = new Intent(mContext, DirectoryObserverService.class);
        intent.setAction(DirectoryObserverService.ACTION_START);
        mContext.startService(intent);
    }

    /**
     * True only when an active network exists and its type is WiFi; no active network gives false.
     */
    private boolean checkWifiState() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) {
            return true;
        }
        return false;
    }

    /**
     * Requests the same field set as the listing and uploads so the comparison helpers always find
     * md5Checksum and modifiedTime; returns null on IOException.
     */
    private File getDriveFile(String fileId) {
        File file = null;
        try {
            file = mDrive.files().get(fileId).setFields("id,md5Checksum,modifiedTime,name,parents,size,mimeType").execute();
            if (file != null) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Moves the file or folder to the Drive trash by updating trashed to true rather than deleting
     * it; errors are only printed.
     */
    private void deleteDriveFile(String fileId) {
        File content = null;
        try {
            content = new File();
            content.setTrashed(true);

            mDrive.files().update(fileId, content).execute();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the destination when missing, then copies the whole source through file channels,
     * closing both in the finally block.
     */
    public static void copyLocalFile(java.io.File sourceFile, java.io.File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Returns false when the source is missing or the rename fails.
     */
    public static boolean moveLocalFile(java.io.File sourceFile, java.io.File destFile) {
        boolean ret = false;
        if (sourceFile.exists()) {
            ret = sourceFile.renameTo(destFile);
        }
        return ret;
    }

    /**
     * Downloads only when no local counterpart exists or fileLocalNeedsUpdate says Drive is newer.
     * The content goes to TEMP_PREFIX plus the Drive name, is checked against the Drive MD5,
     * optionally decrypted and then renamed to its final name; a mismatch deletes the temp file.
     * Returns the temp-path object after an attempt, or null when skipped or on IOException.
     */
    private java.io.File downloadFile(java.io.File parent, java.io.File localFile, File driveFile) {
        java.io.File dest = null;
        if (localFile == null || fileLocalNeedsUpdate(localFile, driveFile)) {
            try {
                dest = new java.io.File(parent, TEMP_PREFIX + driveFile.getName());

                OutputStream out = new FileOutputStream(dest);
                Drive.Files.Get request = null;
                try {
                    request =  mDrive.files().get(driveFile.getId());

                    MediaHttpDownloader downloader = request.getMediaHttpDownloader();
                    // Disabling direct download makes the downloader fetch in ranged chunks, here
                    // 1 MiB, reporting progress after each.
                    downloader.setDirectDownloadEnabled(false);
                    downloader.setProgressListener(new FileDownloadProgressListener(driveFile.getName(), driveFile.getSize()));
                    downloader.setChunkSize(1024 * 1024);
                    request.executeMediaAndDownloadTo(out);
                } finally {
                    out.flush();
                    if (out != null)
                        out.close();
                }

                String md5 = MD5.calculateMD5(dest);
                // A checksum mismatch deletes the temp file and leaves any existing local file
                // untouched.
                if (md5.equalsIgnoreCase(driveFile.getMd5Checksum())) {
                    String title;

                    int idx = driveFile.getName().lastIndexOf(AES.SUFFIX);
                    // Decryption needs both the suffix in the name and a non-empty password;
                    // otherwise the downloaded bytes are kept as they are.
                    if (idx != -1 && !password.isEmpty()) {
                        AES aes = new AES();
                        aes.setPassword(password);
                        aes.decryptFile(dest);
                        // The rename below looks for TEMP_PREFIX plus the stripped title, e.g.
                        // ".~photo.jpg" for "photo.jpg" with the suffix, so it only finds a file
                        // if decryptFile wrote one under that name.
                        title = stripSuffix(driveFile.getName());
                        dest.delete();
                    } else {
                        title = driveFile.getName();
                    }

                    // Rebuilds the temp path from the final title so the plain and decrypted cases
                    // share the same rename.
                    dest = new java.io.File(parent, TEMP_PREFIX + title);
                    java.io.File newLocalFile = new java.io.File(parent, title);

                    moveLocalFile(dest, newLocalFile);
                    Log.i(TAG, "Downloaded file from drive: " + newLocalFile.getName());
                } else {
                    dest.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                dest = null;
            }
        }

        return dest;
    }

    /**
     * Creates a Drive folder under the given parent, which must not be null; returns null on
     * IOException.
     */
    private File createDriveFolder(File parent, String name) {
        File folder = new File();
        File gFile = null;

        folder.setName(name);
        folder.setMimeType("application/vnd.google-apps.folder");
        List<String> fileParents = new ArrayList<>();
        fileParents.add(parent.getId());
        folder.setParents(fileParents);

        try {
            gFile = mDrive.files().create(folder).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return gFile;
    }

    /**
     * Example: 500 gives "500B", 1536 gives "2KB" because %.0f rounds 1.5 up, and 1572864 gives
     * "1.5MB"; String.format uses the default locale, so the separator may be a comma.
     */
    private String fileSizeToString(long size) {
        String res;
        if (size < 1024) {
            res = String.valueOf(size) + "B";
        } else if (size < 1024 * 1024) {
            res = String.format("%.0f", size / 1024.0) + "KB";
        } else {
            res = String.format("%.1f", size / (1024.0 * 1024.0)) + "MB";
        }
        return res;
    }

    /**
     * Uploads when Drive has no counterpart or fileDriveNeedsUpdate says the local copy is newer.
     * With encryption on and a password set, the encrypted file returned by encryptFile is
     * uploaded and deleted afterwards, on success or IOException. Returns the created or updated
     * Drive file, or null when skipped or failed.
     */
    private File uploadFile(File parent, java.io.File localFile, File driveFile) {
        File file = null;
        if (driveFile == null || fileDriveNeedsUpdate(driveFile, localFile)) {
            boolean temp = false;
            try {
                if (mEncryption) {
                    if (!password.isEmpty()) {
                        AES aes = new AES();
                        aes.setPassword(password);
                        localFile = aes.encryptFile(localFile);
                        temp = true;
                    }
                }
                Uri fileUri = Uri.fromFile(localFile);
                ContentResolver cR = mContext.getContentResolver();
                // The MIME type comes from the content resolver for the file URI and may be null.
                String mimeType = cR.getType(fileUri);

                FileContent mediaContent = new FileContent(mimeType, localFile);

                File body = new File();
                body.setName(localFile.getName());
                body.setMimeType(mimeType);
                List<String> fileParents = new ArrayList<>();
                fileParents.add(parent.getId());
                // Setting Drive's modified time to the local one makes both sides carry the same
                // time after the upload, so the next comparisons see no change.
                body.setModifiedTime(new DateTime(localFile.lastModified()));
                body.setCreatedTime(body.getModifiedTime());

                // Only a create sets the parent; an update sends just the new modified time and
                // content, keeping the name and parents.
                if (driveFile == null) {
                    body.setParents(fileParents);
                    Drive.Files.Create request = mDrive.files().create(body, mediaContent);
                    MediaHttpUploader uploader = request.getMediaHttpUploader();
                    uploader.setDirectUploadEnabled(false);
                    // Disabling direct upload makes the uploader send resumable chunks of the
                    // library's minimum chunk size, firing progress events per chunk.
                    uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                    uploader.setProgressListener(new FileUploadProgressListener(localFile.getName(), localFile.length()));
                    file = request.setFields("id,md5Checksum,modifiedTime,name,parents,size,mimeType").execute();
                    Log.i(TAG, "Uploaded (insert) file to drive: " + file.getName());
                } else {
                    File updatedFile = new File();
                    updatedFile.setModifiedTime(body.getModifiedTime());
                    // This changes only the in-memory driveFile; the request body is updatedFile.
                    driveFile.setCreatedTime(updatedFile.getModifiedTime());
                    Drive.Files.Update request = mDrive.files().update(driveFile.getId(), updatedFile, mediaContent);
                    MediaHttpUploader uploader = request.getMediaHttpUploader();
                    uploader.setDirectUploadEnabled(false);
                    uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                    uploader.setProgressListener(new FileUploadProgressListener(localFile.getName(), localFile.length()));
                    file = request.setFields("id,md5Checksum,modifiedTime,name,parents,size,mimeType").execute();
                    Log.i(TAG, "Uploaded (update) file to drive: " + file.getName());
                }
                if (temp) localFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                if (temp) localFile.delete();
            }
        }
        return file;
    }

    /**
     * A missing Drive time becomes the epoch, so that side counts as older than any sync time.
     */
    private Date gDate2Date(DateTime dateTime) {
        Date date;
        if (dateTime == null) dateTime = new DateTime(0);
        date = new Date(dateTime.getValue());
        return date;
    }

    /**
     * Returns the first local entry named like the Drive file, with or without the AES suffix, or
     * null.
     */
    private java.io.File fileLocalExists(java.io.File parent, File driveFile) {
        java.io.File localFile = null;
        for (java.io.File file : parent.listFiles()) {
            if (file.getName().equals(driveFile.getName()) ||
                    file.getName().equals(stripSuffix(driveFile.getName())) ) {
                localFile = file;
                break;
            }
        }
        return localFile;
    }

    /**
     * Example: local "a.txt" matches Drive "a.txt" or "a.txt" followed by the AES suffix; the
     * first match in listing order wins.
     */
    private File fileDriveExists(List<File> driveFiles, java.io.File localFile) {
        File driveFile = null;
        for (File file : driveFiles) {
            if (localFile.getName().equals(file.getName()) ||
                    localFile.getName().equals(stripSuffix(file.getName())) ) {
                driveFile = file;
                break;
            }
        }
        return driveFile;
    }

    /**
     * Skips hashing when neither side changed since mLastSync. Equal checksums mean no upload;
     * otherwise the local copy must be strictly newer. Example: last sync 10:00, local 10:05,
     * Drive 09:00 with differing checksums gives true; a null Drive checksum leaves the times to
     * decide.
     */
    private boolean fileDriveNeedsUpdate(File driveFile, java.io.File localFile) {
        boolean result = false;

        Date chDrive = gDate2Date(driveFile.getModifiedTime());
        Date chLocal = new Date(localFile.lastModified());

        // neither side changed since the last sync
        if (chDrive.before(mLastSync) && chLocal.before(mLastSync)) return false;

        String dMd5 = driveFile.getMd5Checksum();
        String lMd5 = MD5.calculateMD5(localFile);
        if (dMd5 != null && lMd5 != null && lMd5.equalsIgnoreCase(dMd5)) {
            result = false;
        } else {
            result = (chLocal.after(chDrive));
        }

        return result;
    }

    /**
     * Called only for local entries with no Drive counterpart. Skip-delete gives false and Upload
     * gives false; Download keeps the default true. Any other type deletes only entries last
     * modified before the previous sync started: with that start at 10:00, a file from 09:00 is
     * deleted, one from 10:30 is kept and uploaded.
     */
    private boolean fileLocalNeedsDelete(java.io.File localFile) {
        boolean result = true;
        if (mSkipDelete) {
            result = false;
        } else {
            if (mSyncType != SyncType.Download) {
                Date chLocal = new Date(localFile.lastModified());
                result = (mStartLastSync.after(chLocal));
                if (mSyncType == SyncType.Upload) result = false;
            }
        }
        return result;
    }

    /**
     * Mirror of fileDriveNeedsUpdate: downloads only when checksums differ (or one is missing) and
     * the Drive time is strictly newer than the local one.
     */
    private boolean fileLocalNeedsUpdate(java.io.File localFile, File driveFile) {
        boolean result = false;
        Date chDrive = gDate2Date(driveFile.getModifiedTime());
        Date chLocal = new Date(localFile.lastModified());

        // neither side changed since the last sync
        if (chDrive.before(mLastSync) && chLocal.before(mLastSync)) return false;

        String dMd5 = driveFile.getMd5Checksum();
        String lMd5 = MD5.calculateMD5(localFile);
        if (dMd5 != null && lMd5 != null && lMd5.equalsIgnoreCase(dMd5)) {
            result = false;
        } else {
            result = (chDrive.after(chLocal));
        }
        return result;
    }

    /**
     * Called only for Drive entries with no local counterpart. Skip-delete gives false and
     * Download gives false; Upload keeps the default true. Any other type trashes only when the
     * dirty log for the would-be local path says "delete" and Drive was last modified before the
     * previous sync started.
     */
    private boolean fileDriveNeedsDelete(File driveFile, java.io.File pseudoLocalFile) {
        boolean result = true;
        if (mSkipDelete) {
            result = false;
        } else {
            if (mSyncType != SyncType.Upload) {
                Date chDrive = gDate2Date(driveFile.getModifiedTime());
                boolean needsDelete = (isFileDirty(pseudoLocalFile) != null) &&
                        isFileDirty(pseudoLocalFile).getAction().equals("delete");
                result = (needsDelete && mStartLastSync.after(chDrive));
                if (mSyncType == SyncType.Download) result = false;
            }
        }
        return result;
    }

    /**
     * Deletes depth first; after the first failure the && stops further recursive calls and the
     * result is false.
     */
    public boolean deleteLocalRecursive(java.io.File path) {
        boolean ret = true;
        if (path.isDirectory()){
            for(java.io.File f : path.listFiles()){
                ret = ret && deleteLocalRecursive(f);
            }
        }
        return ret && path.delete();
    }

    /**
     * Runs the local pass then the Drive pass for one directory and, unless cancelled, records the
     * new sync times and clears its file logs. A cancelled or aborted sync keeps the old times, so
     * the next run compares against them again.
     */
    private void syncDirectory(SyncDir syncDir) {
        Log.i(TAG, "Sync local: " + syncDir.getLocalDir() + ", remote: " + syncDir.getDriveDir());

        mStartLastSync = new Date(syncDir.getStartLastSync());
        mLastSync = new Date(syncDir.getLastSync());
        // Captured before either pass and stored as the new start time, so files changed during
        // this sync count as newer on the next one.
        Date now = new Date();


        mSyncType = syncDir.getSyncType();
        // Encryption applies only to Upload directories, so only they upload encrypted files and
        // strip the suffix from file names in the Drive pass.
        mEncryption  = ( syncDir.isEncryption() && mSyncType == SyncType.Upload );
        mExclude = syncDir.getExclude();
        mSkipDelete = syncDir.isSkipDelete();

        buildExcludeList(mExclude);

        Log.i(TAG, "Sync method: " + mSyncType.toString());
        // Aborts before touching any files if the Drive folder cannot be read.
        File di = getDriveFile(syncDir.getDriveDirId());
        if (di == null) {
            Log.w(TAG, "Could not get Drive dir id. Abort sync");
            return;
        }

        java.io.File localDir = new java.io.File(syncDir.getLocalDir());
        if (!localDir.exists()) {
            Log.w(TAG, "Could not get local path. Abort sync");
            return;
        }

        showNotification("Sync started", "local: " + localDir);

        // The local pass runs first, so files it uploads already exist locally when the Drive pass
        // meets them and are not trashed.
        checkLocalFolder(localDir, di);
        checkDriveFolder(localDir, di);

        updateNotification("Sync completed", "local: " + localDir, -1);

        if (!mCanceled) {
            Date endSync = new Date();

            // Both times are written only after an uncancelled run.
            mSyncDirDataSource.updateStartLastSync(syncDir.getLocalDir(), now.getTime());
            mSyncDirDataSource.updateLastSync(syncDir.getLocalDir(), endSync.getTime());

            mFileLogDataSource.cleanFileLogs(syncDir.getLocalDir());
        }
    }

    /**
     * Lists the non-trashed children of a Drive folder in pages of 100. A page failure sets
     * mCanceled and returns the entries read so far; null is returned only when building the
     * request fails.
     */
    private List<File> getDriveFiles(String id) {
        List<File> driveFiles = new ArrayList<>();
        Drive.Files.List request = null;
        try {
            request = mDrive.files().list()
                    .setPageSize(100)
                    .setFields("nextPageToken, files(id,md5Checksum,modifiedTime,name,parents,size,mimeType)")
                    .setQ("'" + id + "' in parents and trashed=false");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (request != null) {
            do {
                try {
                    FileList files = request.execute();
                    driveFiles.addAll(files.getFiles());
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    e.printStackTrace();
                    // The list is incomplete, so the sync stops as if cancelled: nothing is
                    // deleted on its account and the last-sync times stay.
                    mCanceled = true;
                    break;
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

        } else {
            return null;
        }
        return driveFiles;
    }

    /**
     * For each local entry, decides between deleting it locally, creating its Drive folder, or
     * uploading it, recursing into directories. With SYNC_IU, files without a dirty log are
     * skipped but directories are always descended, and each handled entry's log is cleared;
     * excluded entries skip that clearing.
     */
    private void checkLocalFolder(java.io.File localDir, File di) {
        Log.d(TAG, "Checking local directory: " + localDir);

        List<File> driveFiles = getDriveFiles(di.getId());
        for ( java.io.File file : localDir.listFiles()) {
            if (mCanceled) break;

            if (mSyncAction.equals(SYNC_IU)) {
                // Directories pass so that dirty files deeper in the tree are still reached.
                if (!file.isDirectory() && isFileDirty(file) == null) continue;
            }

            if (checkExcludeList(file.getName())) {
                Log.i(TAG, "File " + file.getName() + " in exclude list. Skipping.");
                continue;
            }

            File driveFile = fileDriveExists(driveFiles, file);

            if (file.isDirectory()) {
                if (driveFile == null && fileLocalNeedsDelete(file)) {
                    deleteLocalRecursive(file);
                    Log.i(TAG, "Deleted local directory " + file.getName());
                } else {
                    if (driveFile == null) {
                        // A directory kept locally but missing on Drive is created there before
                        // recursing.
                        driveFile = createDriveFolder(di, file.getName());
                    }
                    checkLocalFolder(file, driveFile);
                }
            } else if (file.isFile()) {
                if (driveFile == null && fileLocalNeedsDelete(file)) {
                    file.delete();
                    Log.i(TAG, "Deleted local file " + file.getName());
                } else {
                    // Download-only directories never upload.
                    if (mSyncType != SyncType.Download) {
                        File uf = uploadFile(di, file, driveFile);
                        if (uf != null) Log.d(TAG, uf.getMd5Checksum());
                    }
                }
            }

            if (mSyncAction.equals(SYNC_IU)) {
                mFileLogDataSource.cleanFileLog(file.getAbsolutePath());
            }
        }
    }

    /**
     * Cuts the name at the last occurrence of the AES suffix, dropping it and anything after;
     * names without it are returned unchanged.
     */
    private String stripSuffix(String fileName) {
        String newFileName;
        int idx = fileName.lastIndexOf(AES.SUFFIX);
        if (idx != -1) {
            newFileName = fileName.substring(0, idx);
        } else {
            newFileName = fileName;
        }
        return newFileName;
    }

    /**
     * For each Drive entry, decides between trashing it, creating a local folder, or downloading
     * it, recursing into folders. Only non-folder names are stripped of the suffix, and only when
     * encryption is on.
     */
    private void checkDriveFolder(java.io.File localDir, File di) {
        Log.d(TAG, "Checking drive directory: " + di.getName());

        List<File> driveFiles = getDriveFiles(di.getId());
        for (File file : driveFiles) {
            if (mCanceled) break;
            String fileName;

            if (mEncryption && !file.getMimeType().equals("application/vnd.google-apps.folder")) {
                fileName = stripSuffix(file.getName());
            } else {
                fileName = file.getName();
            }

            if (checkExcludeList(fileName)) {
                Log.d(TAG, "File " + fileName + " in exclude list. Skipping.");
                continue;
            }

            // Every local name the download may use (plain, temp-prefixed, stripped and both) must
            // resolve inside localDir; a name such as "../x" canonicalizes outside and the entry
            // is skipped.
            if (!isInsideDir(localDir, file.getName()) ||
                    !isInsideDir(localDir, TEMP_PREFIX + file.getName()) ||
                    !isInsideDir(localDir, stripSuffix(file.getName())) ||
                    !isInsideDir(localDir, TEMP_PREFIX + stripSuffix(file.getName())) ||
                    !isInsideDir(localDir, fileName)) {
                Log.w(TAG, "File " + file.getName() + " resolves outside " + localDir + ". Skipping.");
                continue;
            }

            java.io.File localFile = fileLocalExists(localDir, file);
            // Absolute path the entry would have locally; dirty logs are keyed by such paths, so
            // it is used for the deletion check even when no file exists.
            java.io.File pseudoLocalFile = new java.io.File(localDir, fileName);

            if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                if (localFile == null && fileDriveNeedsDelete(file, pseudoLocalFile)) {
                    deleteDriveFile(file.getId());
                    Log.i(TAG, "Deleted drive directory " + fileName);
                } else {
                    if (localFile == null) {
                        // A folder kept on Drive but missing locally is created with mkdir, whose
                        // result is not checked, before recursing.
                        localFile = new java.io.File(localDir + java.io.File.separator + fileName);
                        localFile.mkdir();
                    }
                    checkDriveFolder(localFile, file);
                }
            } else {
                if (localFile == null && fileDriveNeedsDelete(file, pseudoLocalFile)) {
                    deleteDriveFile(file.getId());
                    Log.i(TAG, "Deleted drive file " + fileName);
                } else {
                    // Upload-only directories never download.
                    if (mSyncType != SyncType.Upload) {
                        downloadFile(localDir, localFile, file);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, adding a trailing separator so "/data/a" does not accept
     * "/data/ab/x"; a name resolving to the directory itself, or an IOException, gives false.
     */
    private boolean isInsideDir(java.io.File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new java.io.File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first sync directory whose path plus a separator occurs anywhere in the file
     * path, or null.
     */
    private SyncDir getSyncDirFromFile(String file) {
        for ( SyncDir syncDir : mSyncDirs) {
            if (file.contains(syncDir.getLocalDir() + java.io.File.separator)) return syncDir;
        }
        return null;
    }

    /**
     * Collects distinct sync directories containing dirty files; duplicates are detected with the
     * SyncDir equals method.
     */
    private List<SyncDir> getSyncDirFromDirty() {
        List<SyncDir> syncDirs = new ArrayList<>();
        for ( FileLog fileLog : mDirtyFileLogs) {
            SyncDir syncDir = getSyncDirFromFile(fileLog.getFileName());
            if (syncDir != null) {
                if (!syncDirs.contains(syncDir)) syncDirs.add(syncDir);
            }
        }
        return syncDirs;
    }

    /**
     * Linear search of the dirty logs by absolute path; returns the log entry or null.
     */
    private FileLog isFileDirty(java.io.File file) {
        for ( FileLog fileLog : mDirtyFileLogs) {
            if (fileLog.getFileName().equals(file.getAbsolutePath()))
                return fileLog;
        }
        return null;
    }

    /**
     * Builds a new builder each time and posts it under the same ID, replacing any shown
     * notification and clearing its progress bar; tapping it opens MainActivity.
     */
    private void showNotification(final String title, final String msg) {
        if (!mShowNotifications) return;
        mNotifyManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);

        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, intent, 0);


        mBuilder.setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setColor(mContext.getResources().getColor(R.color.color_primary))
                .setSmallIcon(R.drawable.ic_notify_launcher)
                .setProgress(0,0, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Does nothing before showNotification has created a builder. Null title or message keeps the
     * previous text; -1 removes the progress bar, other values show a determinate bar out of 100.
     */
    private void updateNotification(final String title, final String msg, int progress) {
        if (mBuilder == null || !mShowNotifications) return;
        if (title != null) mBuilder.setContentTitle(title);
        if (msg != null) mBuilder.setContentText(msg);
        if (progress != -1) {
            mBuilder.setProgress(100, progress, false);
        } else {
            mBuilder.setProgress(0,0, false);
        }
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * mNotifyManager is null until a notification has been shown, so nothing is cancelled
     * otherwise.
     */
    private void hideNotification() {
        if (mNotifyManager != null && mReleaseNotifications) mNotifyManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything; charging or full both count as charging. Example: level 42 of scale 100 gives
     * 0.42.
     */
    private void getPowerStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        mIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        mBatteryPct = level / (float)scale;
    }

    /**
     * Shows a notification named after the file as soon as it is constructed, then updates it from
     * the downloader's progress fraction.
     */
    class FileDownloadProgressListener implements MediaHttpDownloaderProgressListener {
        private String mFileName;
        private long mFileSize;

        public FileDownloadProgressListener(String fileName, long fileSize) {
            mFileName = fileName;
            mFileSize = fileSize;
            showNotification(mFileName, "Downloading");
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                    // Example: progress 0.5 of a 4 MiB file shows "Download: 2.0MB" with the bar
                    // at 50.
                    updateNotification(null, "Download: " + fileSizeToString((long)(downloader.getProgress() * mFileSize)), (int)(downloader.getProgress() * 100));
                    break;
                case MEDIA_COMPLETE:
                    updateNotification("Download", "Completed", -1);
                    break;
                case NOT_STARTED:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike the download listener, shows its notification only when the upload initiation starts.
     */
    class FileUploadProgressListener implements MediaHttpUploaderProgressListener {
        private String mFileName;
        private long mFileSize;

        public FileUploadProgressListener(final String fileName, long fileSize) {
            mFileName = fileName;
            mFileSize = fileSize;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException
        {
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    showNotification(mFileName, "Uploading");
                    break;
                case MEDIA_IN_PROGRESS:
                    // Bytes sent are estimated as the progress fraction times the size of the file
                    // being uploaded, which is the encrypted file when encryption is on.
                    updateNotification(null, "Upload: " + fileSizeToString((long)(uploader.getProgress() * mFileSize)), (int)(uploader.getProgress() * 100));
                    break;
                case MEDIA_COMPLETE:
                    updateNotification("Uploading", "Completed", -1);
                    break;
                case NOT_STARTED:
                    break;
            }
        }

    }

    /**
     * Splits the comma list, trimming spaces around commas, and turns each wildcard into a regex.
     * Dots are escaped first so the "." produced for "?" stays a wildcard; "*" becomes ".+", so it
     * needs at least one character. Example: "*.log, ~?" gives ".+[.]log" and "~.". An empty or
     * null string gives an empty list that matches nothing.
     */
    private void buildExcludeList(String exclude) {
        if (exclude != null && !exclude.isEmpty()) {
            String[] alist = exclude.split("\\s*,\\s*");
            // Arrays.asList gives a fixed-size list backed by the array, which still allows set in
            // the loop below.
            mExcludeList = Arrays.asList(alist);
            // turn the wildcard patterns into regular expressions
            for ( int i = 0; i < mExcludeList.size(); i++ ) {
                String s = mExcludeList.get(i).replace(".", "[.]")
                        .replace("?", ".")
                        .replace("*", ".+");
                mExcludeList.set(i, s);
            }
        } else {
            mExcludeList = new ArrayList<>();
        }
    }

    /**
     * String.matches must cover the whole name; true on the first pattern that does.
     */
    private boolean checkExcludeList(String fileName) {
        boolean match = false;
        for (String filter : mExcludeList) {
            if (fileName.matches(filter)) {
                match = true;
                break;
            }
        }
        return match;
    }
}
