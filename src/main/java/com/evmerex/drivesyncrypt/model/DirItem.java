/*
 * Pairs a local java.io.File with a thumbnail string. Items are ordered by file name through the
 * shared NAME comparator, and compareTo delegates to it, so natural ordering and NAME always
 * agree.
 */
package com.evmerex.drivesyncrypt.model;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Comparator;

public class DirItem implements Comparable<DirItem> {

    private File filename;
    private String thumbnail;

    public File getFilename() {
        return filename;
    }

    public void setFilename(File filename) {
        this.filename = filename;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public int compareTo(@NonNull DirItem another) {
        return Comparators.NAME.compare(this, another);
    }

    public static class Comparators {
        public static Comparator<DirItem> NAME = new Comparator<DirItem>() {
            @Override
            public int compare(DirItem lhs, DirItem rhs) {
                // File.getName returns only the last path segment, so two items with the same name
                // in different folders compare as equal. The comparison is case-sensitive, so "B"
                // sorts before "a".
                return lhs.getFilename ().getName ().compareTo ( rhs.getFilename ().getName () );
            }
        };
    }
}
