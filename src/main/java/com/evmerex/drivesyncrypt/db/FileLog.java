package com.evmerex.drivesyncrypt.db;

/**
 * In-memory form of one file_log row: a local path, the time of its last change, the action
 * ("modify" or "delete") and whether it still waits for a sync (dirty = 1).
 */
public class FileLog {
    private long id;
    private String fileName;
    private long mod_time;
    private String action;
    private int dirty;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getMod_time() {
        return mod_time;
    }

    public void setMod_time(long mod_time) {
        this.mod_time = mod_time;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }
}
