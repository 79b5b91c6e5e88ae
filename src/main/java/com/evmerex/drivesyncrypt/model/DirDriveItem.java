/*
 * Pairs a Google Drive API File with a thumbnail string. Items are ordered by the Drive file's
 * name through the shared NAME comparator, and compareTo delegates to that comparator, so sorting
 * a list and using NAME directly give the same order.
 */
package com.evmerex.drivesyncrypt.model;

import android.support.annotation.NonNull;

import com.google.api.services.drive.model.File;

import java.util.Comparator;

public class DirDriveItem implements Comparable<DirDriveItem> {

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
	public int compareTo(@NonNull DirDriveItem another) {
		return Comparators.NAME.compare(this, another);
	}

	public static class Comparators {

		public static Comparator<DirDriveItem> NAME = new Comparator<DirDriveItem>() {
			@Override
			public int compare(DirDriveItem lhs, DirDriveItem rhs) {
				// Compares the names with case-sensitive String.compareTo, so "Zeta" sorts before
				// "alpha". Both items need a file with its name set.
				return lhs.getFilename().getName().compareTo(rhs.getFilename().getName());
			}
		};
	}
}
