/*
 * Dialog for editing one synced directory's options: instant upload, encryption, skip-delete and
 * an exclude text. The caller sets the sync type and current values through the setters before
 * showing it. onCreateDialog builds the view, and onStart copies the fields into the widgets and
 * enables only the switches that apply to the sync type. OK writes the widget state back into the
 * fields and then calls the listener, which reads them through the getters; Cancel only notifies
 * the listener. onSaveInstanceState and onCreateDialog carry the fields across recreation.
 */
package com.evmerex.drivesyncrypt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncType;

public class SyncDirEditFragment extends DialogFragment{

    /**
     * Both callbacks pass this fragment itself, so the listener reads the edited values through
     * its getters.
     */
    public interface SyncDirEditDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Decides in onStart which switches are enabled; a type matching none of the three branches
     * leaves the enabled states from the layout.
     */
    private SyncType mSyncType;
    private boolean mInstantUpload;
    private boolean mEncryption;
    private boolean mSkipDelete;
    private String mExclude;
    private SyncDirEditDialogListener mListener;
    private SwitchCompat swInstantUpload;
    private SwitchCompat swEncryption;
    private SwitchCompat swSkipDelete;
    private EditText etExclude;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated after a rotation, the fragment gets its values back from the saved state, as
        // the caller's setters are not called again.
        if (savedInstanceState != null) {
            mSyncType = (SyncType) savedInstanceState.getSerializable("sync_type");
            mInstantUpload = savedInstanceState.getBoolean("instant_upload");
            mEncryption = savedInstanceState.getBoolean("encryption");
            mSkipDelete = savedInstanceState.getBoolean("skip_delete");
            mExclude = savedInstanceState.getString("exclude");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_sync_dir_edit, null);
        swInstantUpload = (SwitchCompat)view.findViewById(R.id.switch_instant);
        swEncryption = (SwitchCompat)view.findViewById(R.id.switch_encryption);
        swSkipDelete = (SwitchCompat)view.findViewById(R.id.switch_skip_delete);
        etExclude = (EditText)view.findViewById(R.id.etExclude);

        // The empty positive handler makes the builder create an OK button; onStart then replaces
        // that button's click listener.
        builder.setView(view)
                .setTitle(getResources().getString(R.string.str_sync_edit_dialog_title))
                .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports without reading the widgets, so the fields keep the
                        // values last set or restored.
                        mListener.onDialogNegativeClick(SyncDirEditFragment.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, and then no widget is
        // filled in.
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null){
            // Copies the fields into the widgets each time the fragment starts.
            swInstantUpload.setChecked(mInstantUpload);
            swEncryption.setChecked(mEncryption);
            swSkipDelete.setChecked(mSkipDelete);
            etExclude.setText(mExclude);

            // Two-way allows only instant upload, Upload allows all three switches, and Download
            // allows only skip-delete, relabelled to refer to the local directory.
            if(mSyncType == SyncType.TwoWay) {
                swInstantUpload.setEnabled(true);
                swEncryption.setEnabled(false);
                swSkipDelete.setEnabled(false);
            } else if(mSyncType == SyncType.Upload) {
                swInstantUpload.setEnabled(true);
                swEncryption.setEnabled(true);
                swSkipDelete.setEnabled(true);
            } else if(mSyncType == SyncType.Download){
                swInstantUpload.setEnabled(false);
                swEncryption.setEnabled(false);
                swSkipDelete.setText("Never delete files on local directory");
                swSkipDelete.setEnabled(true);
            }

            // Replace the default handler so the values are stored before the dialog closes
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstantUpload = swInstantUpload.isChecked();
                    mEncryption = swEncryption.isChecked();
                    mSkipDelete = swSkipDelete.isChecked();
                    mExclude = etExclude.getText().toString();
                    // The listener is called before dismiss, with the fields already updated from
                    // the widgets.
                    mListener.onDialogPositiveClick(SyncDirEditFragment.this);
                    SyncDirEditFragment.this.dismiss();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreateDialog.
        outState.putSerializable("sync_type", mSyncType);
        outState.putBoolean("instant_upload", mInstantUpload);
        outState.putBoolean("encryption", mEncryption);
        outState.putBoolean("skip_delete", mSkipDelete);
        outState.putString("exclude", mExclude);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Use the host activity as listener if it implements the callback interface
        try {
            // A host that does not implement the interface makes this cast throw
            // ClassCastException, handled below.
            mListener = (SyncDirEditDialogListener) activity;
        } catch (ClassCastException e) {
            // The listener can be set through setListener instead. A target fragment that
            // implements the interface is used as well, so the listener is back after a rotation.
            if (getTargetFragment() instanceof SyncDirEditDialogListener) {
                mListener = (SyncDirEditDialogListener) getTargetFragment();
            }
        }
    }

    /**
     * Replaces any listener chosen in onAttach.
     */
    public void setListener(SyncDirEditDialogListener listener){
        this.mListener = listener;
    }

    public void setSyncType(SyncType syncType) {
        mSyncType = syncType;
    }

    public boolean isInstantUpload() {
        return mInstantUpload;
    }

    public void setInstantUpload(boolean instantUpload) {
        mInstantUpload = instantUpload;
    }

    public boolean isEncryption() {
        return mEncryption;
    }

    public void setEncryption(boolean encryption) {
        mEncryption = encryption;
    }

    public boolean isSkipDelete() {
        return mSkipDelete;
    }

    public void setSkipDelete(boolean skipDelete) {
        this.mSkipDelete = skipDelete;
    }

    public String getExclude() {
        return mExclude;
    }

    public void setExclude(String exclude) {
        mExclude = exclude;
    }
}
