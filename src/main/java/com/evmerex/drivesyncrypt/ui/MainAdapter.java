/*
 * Shows a RecyclerView list whose position 0 is an account card (email and Drive storage quota)
 * and whose later positions each show one SyncDir loaded from SyncDirDataSource, so list index is
 * always adapter position minus one. At most one sync card can be selected by long click:
 * mSelectedPosition holds its adapter position or -1, and the OnSyncDirSelected listener is told
 * of each select and unselect. The selected entry can be updated or deleted through the data
 * source, and deleting also sends ACTION_DEL_SYNC_DIR to DirectoryObserverService. The account
 * card stays unfilled until setDriveAbout is called and that row is rebound.
 */
package com.evmerex.drivesyncrypt.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.model.About;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.db.SyncType;
import com.evmerex.drivesyncrypt.services.DirectoryObserverService;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {

    private final static String TAG = MainAdapter.class.getSimpleName();
    /**
     * Bytes in a binary gigabyte (2^30), so 5368709120 bytes / GB formats as 5.00 GB.
     */
    private final long GB = 1073741824;
    private List<SyncDir> mSyncDirList;
    private SyncDirDataSource mSyncDirDataSource;
    private Context mContext;
    private OnSyncDirSelected onSyncDirSelectedListener;
    private About mAbout;

    /**
     * Adapter position of the selected card, or -1 for none; since only sync cards react to long
     * clicks, a selected value is 1 or more and maps to list index mSelectedPosition - 1.
     */
    public int mSelectedPosition = -1;

    /**
     * Opens the database connection kept for the adapter's lifetime and loads the list once; later
     * reloads happen only in refresh.
     */
    public MainAdapter(Context context, OnSyncDirSelected listener) {
        mContext = context;
        mSyncDirDataSource = new SyncDirDataSource(context);
        try {
            mSyncDirDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mSyncDirList = mSyncDirDataSource.getSyncDirs();
        onSyncDirSelectedListener = listener;
    }



    /**
     * Toggles selection: with nothing selected the given position becomes selected, and the same
     * position again clears it; any other position while a card is selected is ignored, so
     * selecting 3 while 2 is selected changes nothing. notifyItemChanged rebinds that row so its
     * card colour updates.
     */
    public void notifyItem(int position) {
        if (mSelectedPosition == -1) {
            mSelectedPosition = position;
            onSyncDirSelectedListener.onSyncDirSelected();
            notifyItemChanged(position);
        } else if (mSelectedPosition == position) {
            mSelectedPosition = -1;
            onSyncDirSelectedListener.onSyncDirUnselected();
            notifyItemChanged(position);
        }
    }

    /**
     * Goes through notifyItem so the listener's onSyncDirUnselected fires and the card is redrawn
     * unselected.
     */
    public void unselectItem() {
        if (mSelectedPosition != -1) {
            notifyItem(mSelectedPosition);
        }
    }

    public void setDriveAbout(About about) {
        mAbout = about;
    }

    public SyncDir getSelected() {

        // Converts the adapter position to a list index, e.g. selected position 3 returns
        // mSyncDirList.get(2).
        return (mSelectedPosition == -1) ? null : mSyncDirList.get(mSelectedPosition - 1);
    }

    /**
     * Writes the given SyncDir to the database, then reloads the whole list; mSelectedPosition is
     * kept, so the same row stays highlighted.
     */
    public void updateSelected(SyncDir syncDir) {

        if (mSelectedPosition != -1) {
            mSyncDirDataSource.updateSyncDir(syncDir);
            refresh();
        }
    }

    public void deleteSelected() {

        if (mSelectedPosition != -1) {
            // The local dir is read before the list entry is removed because the database delete
            // and the service intent both need it.
            String localDir = mSyncDirList.get(mSelectedPosition - 1).getLocalDir();
            mSyncDirDataSource.deleteSyncDir(localDir);
            mSyncDirList.remove(mSelectedPosition - 1);
            // Selection is cleared before notifyDataSetChanged so the rebind paints every card
            // unselected and getSelected returns null.
            mSelectedPosition = -1;
            notifyDataSetChanged();
            onSyncDirSelectedListener.onSyncDirUnselected();
            Intent intent = new Intent(mContext, DirectoryObserverService.class);
            intent.setAction(DirectoryObserverService.ACTION_DEL_SYNC_DIR);
            // The service receives the removed directory's local path under the "sync_dir" extra.
            intent.putExtra("sync_dir", localDir);
            mContext.startService(intent);
        }
    }

    /**
     * Replaces the in-memory list with a fresh query and rebinds every row, including the account
     * card.
     */
    public void refresh() {
        mSyncDirList = mSyncDirDataSource.getSyncDirs();
        notifyDataSetChanged();
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        MainViewHolder holder;
        // viewType 1 comes from getItemViewType for positions above 0; anything else gets the
        // account card layout.
        if (viewType == 1) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cardview_syncdir, viewGroup, false);

            holder = new SyncDirViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cardview_info, viewGroup, false);

            holder = new InfoViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final MainViewHolder holder, final int position) {

        // Each quota field is set only when its value is non-null; String.format uses the default
        // locale, so the decimal separator may be a comma.
        if (position == 0 && mAbout != null) {
            ((InfoViewHolder) holder).tvEmail.setText(mAbout.getUser().getEmailAddress());

            About.StorageQuota storageQuota = mAbout.getStorageQuota();
            if (storageQuota != null) {
                if (storageQuota.getLimit() != null) {
                    double limit = (double)storageQuota.getLimit() / GB;
                    ((InfoViewHolder) holder).tvQuota.setText(String.format("%1.2f GB", limit));
                }
                if (storageQuota.getUsageInDrive() != null) {
                    double usedDrive = (double)storageQuota.getUsageInDrive() / GB;
                    ((InfoViewHolder) holder).tvUsedDrive.setText(String.format("%1.2f GB", usedDrive));
                }
                if (storageQuota.getUsage() != null) {
                    double usedTotal = (double)storageQuota.getUsage() / GB;
                    ((InfoViewHolder) holder).tvUsedTotal.setText(String.format("%1.2f GB", usedTotal));
                }
                if (storageQuota.getUsage() != null && storageQuota.getLimit() != null) {
                    // Available space is limit minus total usage, e.g. 16106127360 - 5368709120
                    // bytes gives 10.00 GB.
                    double available = (double) (storageQuota.getLimit() - storageQuota.getUsage()) / GB;
                    ((InfoViewHolder) holder).tvAvailable.setText(String.format("%1.2f GB", available));
                }
            }
        }

        // Rows above 0 read mSyncDirList at position - 1, the offset left by the account card.
        if (position > 0) {

            // get the sync title from the full localdir (get the last dir name)
            String title = mSyncDirList.get(position - 1).getLocalDir();
            int pos = title.lastIndexOf(File.separator);
            // lastIndexOf gives -1 when there is no separator, so pos+1 is 0 and the whole path is
            // used; "/sdcard/DCIM/Camera" becomes "Camera".
            title = title.substring(pos+1, title.length());

            ((SyncDirViewHolder) holder).mSyncTitle.setText(title);
            ((SyncDirViewHolder) holder).mLocalDir.setText(mSyncDirList.get(position - 1).getLocalDir());
            ((SyncDirViewHolder) holder).mDriveDir.setText(mSyncDirList.get(position - 1).getDriveDir());
            ((SyncDirViewHolder) holder).mInstant.setText(mSyncDirList.get(position - 1).isInstantUpload() ? "Enabled" : "Disabled");
            ((SyncDirViewHolder) holder).mEncryption.setText(mSyncDirList.get(position - 1).isEncryption() ? "Enabled" : "Disabled");
            ((SyncDirViewHolder) holder).mSkipDelete.setText(mSyncDirList.get(position - 1).isSkipDelete() ? "Enabled" : "Disabled");

            String exclude = mSyncDirList.get(position - 1).getExclude();
            ((SyncDirViewHolder) holder).mExclude.setText(exclude == null || exclude.isEmpty() ? "None" : exclude);

            // show the sync direction icon
            SyncType syncType = mSyncDirList.get(position - 1).getSyncType();
            // Only these three SyncType values set an icon.
            if (syncType == SyncType.TwoWay) {
                ((SyncDirViewHolder) holder).mSyncType.setImageResource(R.drawable.ic_action_import_export);
            } else if (syncType == SyncType.Download) {
                ((SyncDirViewHolder) holder).mSyncType.setImageResource(R.drawable.ic_action_download);
            } else if (syncType == SyncType.Upload) {
                ((SyncDirViewHolder) holder).mSyncType.setImageResource(R.drawable.ic_action_upload);
            }

            // set last sync datetime
            long date = mSyncDirList.get(position - 1).getLastSync();
            // A last-sync value of 0 is shown as "-"; otherwise DateUtils gives a relative string
            // for times within a day and a date with time beyond that.
            if (date != 0) {
                ((SyncDirViewHolder) holder).mLastSync.setText(
                        DateUtils.getRelativeDateTimeString(mContext, date, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
            } else {
                ((SyncDirViewHolder) holder).mLastSync.setText("-");
            }

            // drop the listener of a recycled holder so setChecked doesn't fire it for another item
            ((SyncDirViewHolder) holder).mActive.setOnCheckedChangeListener(null);
            ((SyncDirViewHolder) holder).mActive.setChecked(mSyncDirList.get(position - 1).isActive());
            ((SyncDirViewHolder) holder).mActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is captured at bind time; the new state goes to both the in-memory
                    // SyncDir and the database without reloading the list.
                    SyncDir syncDir = mSyncDirList.get(position - 1);
                    syncDir.setActive(isChecked);
                    mSyncDirDataSource.syncDirSetActive(syncDir.getLocalDir(), isChecked);

                    String title = syncDir.getLocalDir();
                    int pos = title.lastIndexOf(File.separator);
                    title = title.substring(pos+1, title.length());
                    Toast.makeText(mContext, "Sync of " + title + (isChecked ? " activated" : " deactivated"), Toast.LENGTH_SHORT).show();
                }
            });

            // Every other card gets the unselected colour, as a recycled holder may still show the
            // selected one.
            if (position == mSelectedPosition) {
                ((SyncDirViewHolder) holder).mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_view_selected));
            } else {
                ((SyncDirViewHolder) holder).mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_view_unselected));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the viewType check in onCreateViewHolder: 0 is the account card, 1 a
        // sync dir card.
        return position > 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the account card, so an empty list still shows one item.
        return mSyncDirList.size() + 1;
    }


    /**
     * Implemented by the object passed to the constructor; notifyItem and deleteSelected call it
     * when the selection changes.
     */
    public interface OnSyncDirSelected {
        public void onSyncDirSelected();
        public void onSyncDirUnselected();
    }

    /**
     * Non-static so its click listeners can reach the adapter's selection methods.
     */
    public class SyncDirViewHolder extends MainViewHolder {
        public ImageView mSyncType;
        public TextView mSyncTitle, mLocalDir;
        public TextView mDriveDir, mEncryption, mSkipDelete;
        public TextView mInstant;
        public TextView mExclude, mLastSync;
        public SwitchCompat mActive;
        public CardView mCardView;

        public SyncDirViewHolder(View v) {
            super(v);
            mSyncTitle = ((TextView) v.findViewById(R.id.tvSyncTitle));
            mLocalDir = ((TextView) v.findViewById(R.id.tvLocalDir));
            mDriveDir = ((TextView) v.findViewById(R.id.tvDriveDir));
            mActive = ((SwitchCompat) v.findViewById(R.id.sw_active));
            mInstant = ((TextView) v.findViewById(R.id.tvInstant));
            mEncryption = ((TextView) v.findViewById(R.id.tvEncryption));
            mSkipDelete = ((TextView) v.findViewById(R.id.tvSkipDelete));
            mExclude = ((TextView) v.findViewById(R.id.tvExclude));
            mLastSync = ((TextView) v.findViewById(R.id.tvLastSync));
            mSyncType = ((ImageView) v.findViewById(R.id.ivSyncType));

            mCardView = (CardView) itemView.findViewById(R.id.card_view_syncdir);

            mCardView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // getAdapterPosition gives the row's current position; returning true consumes
                    // the long click so the plain click handler does not also run.
                    notifyItem(getAdapterPosition());
                    return true;
                }
            });

            mCardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A plain click on any sync card clears the current selection; clicks never
                    // select.
                    unselectItem();
                }
            });
        }
    }

    /**
     * Shared base type so one adapter can hold both account and sync dir holders.
     */
    public static class MainViewHolder extends RecyclerView.ViewHolder {

        public MainViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class InfoViewHolder extends MainViewHolder {

        public TextView tvEmail;
        public TextView tvQuota;
        public TextView tvUsedDrive;
        public TextView tvUsedTotal;
        public TextView tvAvailable;

        public InfoViewHolder(View v) {
            super(v);
            tvEmail = (TextView) v.findViewById(R.id.tvEmail);
            tvQuota = (TextView) v.findViewById(R.id.tvQuota);
            tvUsedDrive = (TextView) v.findViewById(R.id.tvUsedDrive);
            tvUsedTotal = (TextView) v.findViewById(R.id.tvUsedTotal);
            tvAvailable = (TextView) v.findViewById(R.id.tvAvailable);
        }
    }

}
