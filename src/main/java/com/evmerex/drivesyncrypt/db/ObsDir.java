package com.evmerex.drivesyncrypt.db;

/**
 * One row of obs_dir: a directory watched on behalf of the sync root syncDir.
 */
public class ObsDir {
    private long id;
    private String syncDir;
    private String directory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSyncDir() {
        return syncDir;
    }

    public void setSyncDir(String syncDir) {
        this.syncDir = syncDir;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

}
