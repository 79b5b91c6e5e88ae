/*
 * Android fragment where the user chooses the sync settings for one local directory, which it
 * returns as a new SyncDir. newInstance stores the directory path in the fragment arguments, and
 * onCreate reads it back. onCreateView inflates the layout and attaches listeners that copy each
 * switch and spinner choice into the matching field. getOptions then builds the SyncDir from those
 * fields. Choosing a sync type clears the instant, encryption and skip-delete switches and enables
 * only the ones that apply to that type.
 */
package com.evmerex.drivesyncrypt.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncType;

public class SyncOptionsFragment extends Fragment {


    private static final String ARG_LOCAL_DIR = "local_dir";

    /**
     * Fields that hold the user's current choices; the view listeners write them and getOptions
     * reads them.
     */
    private String mLocalDir;
    private boolean mActive;
    private SyncType mSyncType;
    private boolean mInstantUpload;
    private boolean mEncryption;
    private String mExclude;
    private boolean mSkipDelete;
    private Spinner mSpinnerSyncType;
    private SwitchCompat mSwitchActive;
    private SwitchCompat mSwitchInstant;
    private SwitchCompat mSwitchEncryption;
    private EditText mEditExclude;
    private TextView tvEncryptionSummary;
    private TextView tvSyncSummary;
    private TextView tvInstantSummary;
    private TextView tvExcludeSummary;
    private SwitchCompat mSwitchSkipDelete;
    private TextView tvSkipDeleteSummary;

    /**
     * Active defaults to true to match the active switch, which onCreateView checks before any
     * listener is attached.
     */
    public SyncOptionsFragment() {
        mActive = true;
    }

    /**
     * The path goes into the arguments Bundle rather than a field, so it is still there when the
     * framework re-creates the fragment.
     */
    public static SyncOptionsFragment newInstance(String localDir) {
        SyncOptionsFragment fragment = new SyncOptionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOCAL_DIR, localDir);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLocalDir = getArguments().getString(ARG_LOCAL_DIR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_options, container, false);

        mSpinnerSyncType = (Spinner) rootView.findViewById(R.id.spinner_sync_type);
        mSwitchActive = (SwitchCompat) rootView.findViewById(R.id.switch_active);
        // This runs before the listener is set, so it does not fire a callback; mActive is already
        // true from the constructor.
        mSwitchActive.setChecked(true);
        mSwitchInstant = (SwitchCompat) rootView.findViewById(R.id.switch_instant);
        mSwitchEncryption = (SwitchCompat) rootView.findViewById(R.id.switch_encryption);
        mSwitchSkipDelete = (SwitchCompat) rootView.findViewById(R.id.switch_skip_delete);

        //get references for summary text boxes
        tvSyncSummary = (TextView) rootView.findViewById(R.id.tvSyncSummary);
        tvInstantSummary = (TextView) rootView.findViewById(R.id.tvInstantSummary);
        tvEncryptionSummary = (TextView) rootView.findViewById(R.id.tvEncryptionSummary);
        tvExcludeSummary = (TextView) rootView.findViewById(R.id.tvExcludeSummary);
        tvSkipDeleteSummary = (TextView) rootView.findViewById(R.id.tvSkipDeleteSummary);

        //exclude edit box
        mEditExclude = (EditText) rootView.findViewById(R.id.etExclude);


        tvInstantSummary.setText("Changes in local directory will trigger the sync process immediately");
        tvEncryptionSummary.setText("Files will be encrypted before upload to Drive");
        tvExcludeSummary.setText("Files that match the pattern will be excluded from sync. Multiple patterns can be used separated by comma. Wildcards are * for one or more characters and ? for single character.");

        mSpinnerSyncType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's item order must match the position mapping in SyncType.valueOf. A
                // type that matches none of the three branches below still resets the switches,
                // but it leaves the summaries and the enabled states unchanged.
                mSyncType = SyncType.valueOf(position);
                // Unchecking fires each switch's listener with false, so mInstantUpload,
                // mEncryption and mSkipDelete are also cleared. For encryption, the false value
                // skips the password check and goes straight to the else branch.
                mSwitchInstant.setChecked(false);
                mSwitchEncryption.setChecked(false);
                mSwitchSkipDelete.setChecked(false);
                // Two-way sync allows instant sync only; encryption and skip-delete are disabled
                // after being cleared above.
                if(mSyncType == SyncType.TwoWay) {
                    tvSyncSummary.setText("Changes in both local and Drive directories will be propagated bi-directionally. Conflicts are automatically resolved depending on file modification time.");

                    mSwitchInstant.setEnabled(true);
                    tvInstantSummary.setEnabled(true);
                    mSwitchEncryption.setEnabled(false);
                    tvEncryptionSummary.setEnabled(false);
                    tvSkipDeleteSummary.setText("Never delete files");
                    mSwitchSkipDelete.setEnabled(false);
                    tvSkipDeleteSummary.setEnabled(false);
                }
                else if(mSyncType == SyncType.Upload) {
                    // Upload enables all three options, and skip-delete applies to the Drive side.
                    tvSyncSummary.setText("Local directory will be mirrored to Drive directory. Any change in local directory will be pushed to Drive directory but changes in Drive directory will be lost");
                    mSwitchInstant.setEnabled(true);
                    tvInstantSummary.setEnabled(true);
                    mSwitchEncryption.setEnabled(true);
                    tvEncryptionSummary.setEnabled(true);
                    tvSkipDeleteSummary.setText("Never delete files on Google Drive directory");
                    mSwitchSkipDelete.setEnabled(true);
                    tvSkipDeleteSummary.setEnabled(true);
                }
                else if(mSyncType == SyncType.Download) {
                    // Download disables instant sync and encryption, and skip-delete applies to
                    // the local side.
                    tvSyncSummary.setText("Drive directory will be mirrored to local directory. Any change in Drive directory will be pushed to local directory but changes in local directory will be lost");
                    mSwitchInstant.setEnabled(false);
                    tvInstantSummary.setEnabled(false);
                    mSwitchEncryption.setEnabled(false);
                    tvEncryptionSummary.setEnabled(false);
                    tvSkipDeleteSummary.setText("Never delete files on local directory");
                    mSwitchSkipDelete.setEnabled(true);
                    tvSkipDeleteSummary.setEnabled(true);
                }
            }

            // With nothing selected, mSyncType keeps whatever value it last had.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mSwitchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActive = isChecked;
            }
        });

        mSwitchInstant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInstantUpload = isChecked;
            }
        });

        mSwitchEncryption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password is read from the shared preferences on every toggle. A missing key
                // gives the empty default, which counts as no password.
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
                String pass = settings.getString("password","");
                if(isChecked && pass.isEmpty()) {
                    Toast.makeText(getActivity(),"No password set. Encryption can't be enabled",Toast.LENGTH_SHORT).show();
                    // Unchecking here calls this listener again with false, which takes the else
                    // branch and leaves mEncryption false. As a result, encryption can never be
                    // stored as true without a password.
                    mSwitchEncryption.setChecked(false);
                }
                else
                    mEncryption = isChecked;
            }
        });

        mSwitchSkipDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSkipDelete = isChecked;
            }
        });

       mEditExclude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
                   // The text is captured on every focus change, whether the box gains or loses
                   // focus.
                   mExclude = mEditExclude.getText().toString();
           }
       });

        return rootView;
    }

    /**
     * This must be called after onCreateView, because it reads mEditExclude directly. Each call
     * returns a new SyncDir, so later changes in the view do not affect one that was already
     * returned.
     */
    public SyncDir getOptions() {
        SyncDir syncDir = new SyncDir();
        syncDir.setActive(mActive);
        syncDir.setSyncType(mSyncType);
        syncDir.setInstantUpload(mInstantUpload);
        syncDir.setEncryption(mEncryption);
        // The exclude text is read again here because the edit box may still have focus, so the
        // focus listener has not yet stored the latest text.
        mExclude = mEditExclude.getText().toString();
        syncDir.setExclude(mExclude);
        syncDir.setSkipDelete(mSkipDelete);
        // A new entry starts with both sync timestamps set to zero.
        syncDir.setLastSync(0L);
        syncDir.setStartLastSync(0L);

        return syncDir;

    }
}
