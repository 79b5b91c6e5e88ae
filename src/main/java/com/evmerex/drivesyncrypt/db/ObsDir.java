package com.evmerex.drivesyncrypt.db;

/**
 * One row of obs_dir: a directory watched on behalf of the sync root synDir.
 */
public class ObsDir {
    private long id;
    private String synDir;
    private String directory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSynDir() {
        return synDir;
    }

    public void setSynDir(String synDir) {
        this.synDir = synDir;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

}
