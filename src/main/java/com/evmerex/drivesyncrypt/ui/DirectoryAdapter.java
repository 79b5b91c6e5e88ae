/*
 * Lets the user browse the subdirectories of the external storage directory in a RecyclerView and
 * pick one. readDirectories is the one place that moves the current directory: it maps a clicked
 * position to a new path, relists that path's subdirectories through getDirectories, puts a ".."
 * entry first whenever the path is below the storage root, and reports the new path to the
 * listener. The constructor lists the storage root with position -1, DirViewHolder clicks pass the
 * clicked adapter position, and createDirectory relists the current path after a successful mkdir.
 */
package com.evmerex.drivesyncrypt.ui;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.model.DirItem;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirViewHolder> {

    /**
     * Used only to get the user's medium date format when binding rows.
     */
    private Context mContext;
    private String mCurrentDir;
    private List<DirItem> mDirItems;
    /**
     * The top of the browsable tree; no ".." entry is shown here, so the user cannot go above it.
     */
    private final String externalStorage;
    private OnDirectoryChange onDirectoryChangeListener;

    public DirectoryAdapter(Context context, OnDirectoryChange listener) {
        mContext = context;
        externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        mCurrentDir = externalStorage;
        onDirectoryChangeListener= listener;
        // Position -1 loads the starting directory without treating any row as clicked; it still
        // calls the listener, so the host hears about the storage root while this constructor
        // runs.
        readDirectories(-1);
    }

    private void readDirectories(int position) {
        // Outside the storage root, item 0 is the ".." entry pointing to the parent
        if (position == 0 && !mCurrentDir.equals(externalStorage)) {
            // The ".." entry holds the current directory's own File (see the insertion below), so
            // its parent is one level up: with current /x/a/b, item 0 holds /x/a/b and /x/a
            // becomes current.
            mCurrentDir = mDirItems.get(position).getFilename().getParentFile().getAbsolutePath();
        } else if (position >= 0) {
            mCurrentDir = mDirItems.get(position).getFilename().getAbsolutePath();
        }
        mDirItems = getDirectories(mCurrentDir);
        // This insertion rule is the same test that readDirectories and onBindViewHolder use to
        // recognise row 0 as "..".
        if (!mCurrentDir.equals(externalStorage)) {
            DirItem dirItem = new DirItem();
            File file = new File(mCurrentDir);
            dirItem.setFilename(file.getAbsoluteFile());
            mDirItems.add(0, dirItem);
        }
        // With -1 there is no earlier list on screen to refresh, and createDirectory sends its own
        // notification after relisting.
        if (position >= 0) {
            notifyDataSetChanged();
        }
        onDirectoryChangeListener.onDirectoryChange(mCurrentDir);
    }

    @Override
    public DirViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.cardview_dirselector, viewGroup, false);
        return new DirViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DirViewHolder holder, int position) {
        DirItem dirItem = mDirItems.get(position);
        if (position == 0 && !mCurrentDir.equals(externalStorage)) {
            holder.tvTitle.setText("..");
        } else {
            holder.tvTitle.setText(dirItem.getFilename().getName());
        }
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
        // For the ".." row this is the current directory's modification date, since that row holds
        // the current directory's File.
        holder.tvDetails.setText("Modified: " + dateFormat.format(dirItem.getFilename().lastModified()));
    }

    @Override
    public int getItemCount() {
        return (mDirItems != null ? mDirItems.size() : 0);
    }

    /**
     * Returns only directories, never plain files; an unreadable parent gives an empty list, which
     * leaves just the ".." row below the root.
     */
    private List<DirItem> getDirectories(String parent) {
        List<DirItem> dirItems = new ArrayList<>();
        File file = new File(parent);
        if (file != null && file.canRead()) {
            for (File dir : file.listFiles()) {
                if (dir.isDirectory()) {
                    DirItem d = new DirItem();
                    d.setFilename(dir);
                    dirItems.add(d);
                }
            }
            // Sorting happens before readDirectories adds "..", so the ".." row stays at index 0.
            Collections.sort(dirItems, DirItem.Comparators.NAME);
        }
        return dirItems;
    }

    public void createDirectory(String name) {
        File file = new File(mCurrentDir, name);
        if (file.mkdir()) {
            // Relists the current directory so the new folder appears in sorted order; the path
            // itself does not change.
            readDirectories(-1);
            notifyDataSetChanged();
        }
    }

    public class DirViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView tvTitle;
        protected TextView tvDetails;

        public DirViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvDetails = (TextView) itemView.findViewById(R.id.tvDetails);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == itemView) {
                        // getAdapterPosition gives the row's index in mDirItems, which is what
                        // readDirectories expects.
                        readDirectories(getAdapterPosition());
                    } else if (v == tvDetails) {
                        readDirectories(getAdapterPosition());
                    }
                }
            };
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Receives the absolute path of each directory the user moves into, including the starting
     * one.
     */
    public interface OnDirectoryChange {
        public void onDirectoryChange(String directory);
    }
}
