/*
 * Shows an AlertDialog with a masked text field and reports OK or Cancel to a
 * PasswordDialogListener. That listener is set through setListener or, when it is missing, taken
 * from the target fragment. On OK the typed text is saved in the fragment before the listener
 * runs, so the listener reads it back with getPassword.
 */
package com.evmerex.drivesyncrypt.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.evmerex.drivesyncrypt.R;

/**
 * Dialog that asks for the encryption password. The listener reads it back through getPassword.
 */
public class PasswordFragment extends DialogFragment {

    /**
     * Both callbacks receive this fragment, so the receiver can call getPassword on it or dismiss
     * it.
     */
    public interface PasswordDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    private PasswordDialogListener mListener;
    private EditText etPassword;
    /**
     * Stays "" until OK is pressed; Cancel leaves it as it was.
     */
    private String mPassword = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rotation the listener set by the caller is gone; the caller is the target
        // fragment.
        if (mListener == null && getTargetFragment() instanceof PasswordDialogListener) {
            mListener = (PasswordDialogListener) getTargetFragment();
        }
        etPassword = new EditText(getActivity());
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Password")
                .setMessage("Password used to encrypt and decrypt files")
                .setView(etPassword)
                .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read before the callback runs, because the listener's getPassword call
                        // returns this field.
                        mPassword = etPassword.getText().toString();
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(PasswordFragment.this);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(PasswordFragment.this);
                        }
                    }
                })
                .create();
    }

    /**
     * Not kept when the fragment is recreated; onCreateDialog then falls back to the target
     * fragment.
     */
    public void setListener(PasswordDialogListener listener) {
        mListener = listener;
    }

    public String getPassword() {
        return mPassword;
    }
}
