/*
 * Lists sync directories in a RecyclerView, lets the user edit or delete the selected entry from
 * the options menu, and links the screen to the platform sync framework for one Google account.
 * When the view is created it builds a Drive client from stored settings, then either uses the
 * saved account name or opens the account picker. Once a name is known, a background DriveCheck
 * reads the Drive quota and user, passes them to the adapter, resolves the device Account and
 * schedules periodic sync. A status observer, live between onStart and onStop, tells the host
 * activity when a sync starts and finishes. The host activity must implement both listener
 * interfaces.
 */
package com.evmerex.drivesyncrypt.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.services.SyncryptAdapter;

import java.io.IOException;
import java.util.Arrays;

public class InfoFragment extends Fragment implements MainAdapter.OnSyncDirSelected, SyncDirEditFragment.SyncDirEditDialogListener {

    /**
     * ACCOUNT_TYPE filters device accounts in getSyncAccount; AUTHORITY is the authority given to
     * every ContentResolver sync call in this class.
     */
    public static final String ACCOUNT_TYPE = "com.google";
    public static final String AUTHORITY = "com.evmerex.drivesyncrypt";
    /**
     * These request codes route results in onActivityResult, where REQUEST_CODE_RESOLUTION is
     * handled the same way as the account picker.
     */
    private static final int REQUEST_ACCESS = 0;
    private static final int REQUEST_ACCOUNT_PICKER = 2;
    protected static final int REQUEST_CODE_RESOLUTION = 1;
    private RecyclerView mRecyclerView;
    private MainAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private GoogleAccountCredential mCredential;
    /**
     * Built once per fragment instance and shared by the Drive client created in onCreateView.
     */
    final private HttpTransport mTransport = AndroidHttp.newCompatibleTransport();
    final private JsonFactory mJsonFactory = GsonFactory.getDefaultInstance();
    private Drive mDrive;
    /**
     * Set by the selection callbacks and read through isItemSelected.
     */
    private boolean mItemSelected = false;
    /**
     * Kept so the selection callbacks can show or hide edit and delete; it is null until
     * onCreateOptionsMenu runs.
     */
    private Menu mMenu;
    private OnSyncDirSelected onSyncDirSelectedListener;
    private OnSyncStatusChanged onSyncStatusChangedListener;
    /**
     * The stored frequency is in minutes, while addPeriodicSync takes seconds.
     */
    public static final long SECONDS_PER_MINUTE = 60L;
    private long syncInterval;
    /**
     * Stays null until DriveCheck finishes and a device account matches mAccountName;
     * startPeriodicSync and checkSyncActivity return early while it is null.
     */
    private Account account;
    private String mAccountName;
    private About mAbout;
    /**
     * Records that a sync was seen running, so that the finish is reported once, on the change
     * from active to idle.
     */
    private boolean mSyncActive = false;
    /**
     * Handle from addStatusChangeListener; it is non-null only between onStart and onStop.
     */
    private Object mSyncStatusHandler;


    public interface OnSyncDirSelected {
        public void onSyncDirSelected();
        public void onSyncDirUnselected();
    }

    public interface OnSyncStatusChanged {
        public void onSyncStarted();
        public void onSyncFinished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_info_menu, menu);
        mMenu = menu;
        // A selection kept over a rotation shows its actions again.
        if (mAdapter != null && mAdapter.getSelected() != null)
            onSyncDirSelected();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts must succeed; a failure is rethrown with a message that names the activity.
        try {
            onSyncDirSelectedListener = (OnSyncDirSelected) activity;
            onSyncStatusChangedListener = (OnSyncStatusChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InfoFragment listeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSyncDirSelectedListener = null;
        onSyncStatusChangedListener = null;
    }

    /**
     * Expects an entry to be selected, because getSelected's result is used without a check. The
     * entry's current settings fill the dialog, which reports back through onDialogPositiveClick
     * or onDialogNegativeClick.
     */
    public void editSelected() {
        SyncDirEditFragment dialog = new SyncDirEditFragment();
        dialog.setListener(this);
        dialog.setTargetFragment(this, 0);
        SyncDir syncDir = mAdapter.getSelected();
        // The sync type is shown in the dialog, but onDialogPositiveClick does not copy it back.
        dialog.setSyncType(syncDir.getSyncType());
        dialog.setInstantUpload(syncDir.isInstantUpload());
        dialog.setEncryption(syncDir.isEncryption());
        dialog.setSkipDelete(syncDir.isSkipDelete());
        dialog.setExclude(syncDir.getExclude());

        dialog.show(getFragmentManager(), "sync_dir_edit_fragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Copies the dialog values into the selected SyncDir, stores them through updateSelected,
        // and only then clears the selection.
        SyncDirEditFragment d = (SyncDirEditFragment) dialog;
        SyncDir syncDir = mAdapter.getSelected();
        syncDir.setInstantUpload(d.isInstantUpload());
        syncDir.setEncryption(d.isEncryption());
        syncDir.setSkipDelete(d.isSkipDelete());
        syncDir.setExclude(d.getExclude());
        mAdapter.updateSelected(syncDir);
        mAdapter.unselectItem();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        mAdapter.unselectItem();
    }

    public void deleteSelected() {
        // Deletion goes through the adapter only when the positive button is pressed.
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete Sync Entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue with delete
                        mAdapter.deleteSelected();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * A back press from the host clears the current selection.
     */
    public void onBackPressed() {
        mAdapter.unselectItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                editSelected();
                break;
            case R.id.action_delete:
                deleteSelected();
                break;
            case R.id.action_refresh:
                startManualSync();
                break;

        }
        return false;
    }

    /**
     * Scans every device account and keeps the last one whose type and name match, ignoring case,
     * so "User@X" matches "user@x". It returns null when nothing matches, including when the name
     * is empty.
     */
    public static Account getSyncAccount(Context context, String account) {
        Account newAccount = null;
        AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        for (Account acc : accounts) {
            if (acc.type.equalsIgnoreCase(InfoFragment.ACCOUNT_TYPE) && acc.name.equalsIgnoreCase(account))
                newAccount = acc;
        }
        return newAccount;
    }

    /**
     * The manual and expedited flags ask the framework to run the sync now. The bundle carries
     * SyncryptAdapter.SYNC_FULL under the SYNC_ACTION key, for the adapter to read.
     */
    public void startManualSync() {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putString(SyncryptAdapter.SYNC_ACTION, SyncryptAdapter.SYNC_FULL);
        ContentResolver.requestSync(account, AUTHORITY, settingsBundle);
    }

    public void cancelSync() {
        // After the running sync is cancelled, the periodic schedule is applied again from
        // settings.
        ContentResolver.cancelSync(account, AUTHORITY);
        startPeriodicSync();
    }

    protected void startPeriodicSync() {
        // Requires both a resolved account and a saved account name.
        if (account == null || mAccountName.isEmpty())
            return;
        // MODE_MULTI_PROCESS makes the settings file be read again, so values written by another
        // process are picked up.
        SharedPreferences sp = getActivity().getSharedPreferences("settings",
                Context.MODE_MULTI_PROCESS);
        String syncFreq = sp.getString("sync_freq", "0");
        // For example, "15" gives 15 * 60 = 900 seconds for addPeriodicSync. A missing key gives
        // "0", and a non-numeric value makes Integer.valueOf throw NumberFormatException.
        syncInterval = Integer.valueOf(syncFreq) * SECONDS_PER_MINUTE;
        if (syncInterval == 0) {
            // A zero interval removes the schedule and also cancels any sync that is running.
            ContentResolver.removePeriodicSync(account, AUTHORITY, Bundle.EMPTY);
            ContentResolver.cancelSync(account, AUTHORITY);
        } else
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, syncInterval);
    }

    /**
     * May run on an observer thread, so listener and adapter work is posted with runOnUiThread.
     * Each check that finds a sync active reports onSyncStarted again. A check that finds it idle
     * refreshes the list and reports onSyncFinished only if the previous state was active.
     */
    private void checkSyncActivity() {
        if (account == null)
            return;
        if (ContentResolver.isSyncActive(account, AUTHORITY)) {
            mSyncActive = true;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onSyncStatusChangedListener.onSyncStarted();
                }
            });
        } else {
            if (mSyncActive) {
                mSyncActive = false;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mAdapter.refresh();
                        onSyncStatusChangedListener.onSyncFinished();
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection outlives a rotation, so an open edit dialog still has its entry.
        outState.putInt("selected", mAdapter.mSelectedPosition);
    }

    @Override
    public void onStop() {
        // Paired with onStart, which adds the observer again.
        if (mSyncStatusHandler != null) {
            ContentResolver.removeStatusChangeListener(mSyncStatusHandler);
            mSyncStatusHandler = null;
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSyncStatusHandler == null) {
            // The flags are OR-ed, so one observer hears both pending and active changes.
            mSyncStatusHandler = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                    new MySyncStatusObserver());

        }
        // Checks at once, because the sync state may have changed while the fragment was stopped.
        checkSyncActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_recycler_view);

        // The list's size does not depend on the adapter's contents, so content changes do not
        // trigger a remeasure.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MainAdapter(getActivity(), this);
        // Restores the position saved in onSaveInstanceState, or -1 when none was saved.
        if (savedInstanceState != null)
            mAdapter.mSelectedPosition = savedInstanceState.getInt("selected", -1);
        mRecyclerView.setAdapter(mAdapter);

        // The credential asks for the full Drive scope; its account name is set once one is known.
        mCredential = GoogleAccountCredential
                .usingOAuth2(getActivity(),
                        Arrays.asList(DriveScopes.DRIVE));

        SharedPreferences sp = getActivity().getSharedPreferences("settings",
                Context.MODE_MULTI_PROCESS);
        // The root URL can be overridden by the "drive_root_url" setting; otherwise the default
        // Drive endpoint is used.
        mDrive = new Drive.Builder(mTransport,
                mJsonFactory, mCredential)
                .setApplicationName("com.evmerex.drivesyncrypt")
                .setRootUrl(sp.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                .build();

        mAccountName = sp.getString("gaccount", "");
        // An empty stored name means no account has been chosen yet. In that case the picker
        // result arrives in onActivityResult, which starts the Drive read.
        if (!mAccountName.equals("")) {
            mCredential.setSelectedAccountName(mAccountName);
            getDriveInfo();
        }
        else {
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }

        return rootView;
    }

    public void getDriveInfo() {
        DriveCheck dc = new DriveCheck(mDrive);
        dc.execute("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results act. On a picker or resolution result, a returned account name is
        // saved to settings and the credential. The Drive read then runs again even if no name
        // came back.
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            mCredential.setSelectedAccountName(accountName);

                            SharedPreferences sp = getActivity().getSharedPreferences("settings",
                                    Context.MODE_MULTI_PROCESS);
                            // mAccountName is also updated, so the following DriveCheck resolves
                            // the newly chosen device account.
                            sp.edit().putString("gaccount", accountName).apply();
                            mAccountName = accountName;
                        }
                    }
                    getDriveInfo();
                }
                break;

            // This is the consent screen started from DriveCheck after a recoverable auth error;
            // when it is accepted, the read is retried.
            case REQUEST_ACCESS:
                if (resultCode == Activity.RESULT_OK) {
                    getDriveInfo();
                }
                break;
        }
    }

    @Override
    public void onSyncDirSelected() {
        MenuItem action = mMenu.findItem(R.id.action_delete);
        if (action != null)
            action.setVisible(true);
        action = mMenu.findItem(R.id.action_edit);
        if (action != null)
            action.setVisible(true);
        onSyncDirSelectedListener.onSyncDirSelected();
        mItemSelected = true;
    }

    public boolean isItemSelected() {
        return mItemSelected;
    }

    @Override
    public void onSyncDirUnselected() {
        MenuItem action = mMenu.findItem(R.id.action_delete);
        if (action != null)
            action.setVisible(false);
        action = mMenu.findItem(R.id.action_edit);
        if (action != null)
            action.setVisible(false);
        onSyncDirSelectedListener.onSyncDirUnselected();
        mItemSelected = false;
    }

    public void refreshAdapter() {
        mAdapter.refresh();
    }

    /**
     * An asynchronous task to handle the request.
     */
    private class DriveCheck extends AsyncTask<String, Integer, Long> {

        private Drive mDrive;
        /**
         * Set only by an IOException that is not a recoverable auth error.
         */
        private boolean mFailed;

        public DriveCheck(Drive drive) {
            mDrive = drive;
        }

        @Override
        protected Long doInBackground(String... params) {
            Drive.About about = mDrive.about();
            try {
                mAbout = about.get().setFields("storageQuota,user")
                        .execute();

            } catch (UserRecoverableAuthIOException e) {
                // The consent result comes back as REQUEST_ACCESS, which runs getDriveInfo again.
                startActivityForResult(e.getIntent(), REQUEST_ACCESS);
            } catch (IOException e) {
                e.printStackTrace();
                mFailed = true;
            }
            // onPostExecute does not read the return value; results travel through mAbout and
            // mFailed.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Context context = getActivity();
            // getActivity is null if the fragment was detached before the task finished, and then
            // nothing is updated.
            if (context != null) {
                if (mFailed) {
                    Toast.makeText(context, "Google Drive details could not be read", Toast.LENGTH_LONG).show();
                }
                // mAbout can be null after a failed read and is passed on unchanged; only the
                // first row is marked changed.
                mAdapter.setDriveAbout(mAbout);
                mAdapter.notifyItemChanged(0);
                // Account lookup, periodic sync setup and the status check wait for this step, and
                // they run even when the Drive read failed.
                account = getSyncAccount(getActivity(), mAccountName);
                startPeriodicSync();
                checkSyncActivity();
            }

        }
    }

    /**
     * Registered in onStart and removed in onStop. Only SYNC_OBSERVER_TYPE_ACTIVE changes lead to
     * a state check.
     */
    private class MySyncStatusObserver implements SyncStatusObserver {
        // callback called when syncStatus changes
        @Override
        public void onStatusChanged(int which) {
            if (which == ContentResolver.SYNC_OBSERVER_TYPE_PENDING) {
                if (ContentResolver.isSyncPending(account, AUTHORITY)) {
                }
            }
            if (which == ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE) {
                checkSyncActivity();
            }
        }
    }
}
