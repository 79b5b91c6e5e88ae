/*
 * Holds one sync pair as an in-memory object: the local directory, the Drive directory and its id,
 * and the settings that match the sync_dir columns. SyncDirActivity takes one from the options
 * step, fills in the directories and hands it to SyncDirDataSource.
 */
package com.evmerex.drivesyncrypt.db;

public class SyncDir {
    /**
     * Row id of the matching sync_dir row.
     */
    private long id;
    /**
     * Unique in sync_dir, as is driveDirId, so two objects with the same value cannot both be
     * stored.
     */
    private String localDir;
    private String driveDir;
    private String driveDirId;
    private boolean active;
    /**
     * Kept as the SyncType enum here; the table stores it in an integer column.
     */
    private SyncType syncType;
    private boolean instantUpload;
    private boolean encryption;
    /**
     * Together with lastSync, kept in an integer sync_dir column; both are non-null there.
     */
    private long startLastSync;
    private long lastSync;
    /**
     * The only setting whose column allows null, so this field may be null.
     */
    private String exclude;
    /**
     * Its column defaults to 0, so rows that existed before version 4 read as false.
     */
    private boolean skipDelete;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getDriveDir() {
        return driveDir;
    }

    public void setDriveDir(String driveDir) {
        this.driveDir = driveDir;
    }

    public String getDriveDirId() {
        return driveDirId;
    }

    public void setDriveDirId(String driveDirId) {
        this.driveDirId = driveDirId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    public boolean isInstantUpload() {
        return instantUpload;
    }

    public void setInstantUpload(boolean instantUpload) {
        this.instantUpload = instantUpload;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public long getStartLastSync() {
        return startLastSync;
    }

    public void setStartLastSync(long startLastSync) {
        this.startLastSync = startLastSync;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }
    public boolean isSkipDelete() {
        return skipDelete;
    }

    public void setSkipDelete(boolean skipDelete) {
        this.skipDelete = skipDelete;
    }

}
