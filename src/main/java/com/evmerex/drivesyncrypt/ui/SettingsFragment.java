/*
 * Settings screen backed by a preference file named "settings". That file holds the sync
 * frequency, the data-usage, notification and battery switches, the chosen Google account and the
 * stored password. onCreate loads the preference XML, fills the frequency list, wires the account
 * and password rows, and then calls updateSummaries to set each row's summary from the stored
 * values. While the fragment is between onResume and onPause, later edits reach
 * onSharedPreferenceChanged, which refreshes only the changed row. The account picker answers
 * through onActivityResult, and the password dialog answers through onDialogPositiveClick, which
 * encrypts the entry before storing it under "password".
 */
package com.evmerex.drivesyncrypt.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;
import com.evmerex.crypto.AES;
import com.evmerex.drivesyncrypt.R;

import java.util.Arrays;

/**
 * Implements the password dialog's listener itself, so PasswordFragment reports back here after
 * showPasswordDialog hands it this fragment.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PasswordFragment.PasswordDialogListener {

    /**
     * Request code matched in onActivityResult to recognise the account chooser's result.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 2;
    /**
     * Created on each click of the account row, so it is null before the first click and again
     * after the fragment is recreated, which onActivityResult allows for.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Title for the "syncrypt" row, built once in onCreate and applied by updateSummaries.
     */
    private String appName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Name and mode must be set before addPreferencesFromResource, so the inflated rows read
        // and write the "settings" file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("settings");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        addPreferencesFromResource(R.xml.settings);

        // Entries are supplied in code, not by the XML; they must exist before updateSummaries
        // calls getEntry, which finds no label without them.
        ListPreference sfp = (ListPreference)findPreference("sync_freq");
        if(sfp != null){
            populateSyncFreqPref(sfp);
        }

        Preference preference = findPreference("account");
        if(preference != null){
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Asks for the full Drive scope; the credential is used here only to build the
                    // chooser intent and later to record the chosen name.
                    mCredential = GoogleAccountCredential.usingOAuth2(
                            getActivity(), Arrays.asList(DriveScopes.DRIVE));

                    startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                    return true;
                }
            });

        }

        preference = findPreference("password");
        if(preference != null){
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAlertPassword();
                    return true;

                }
            });
        }

        // Stays empty if the package lookup fails, so the title then reads "<app name>  (Free)"
        // with two spaces and no version.
        String version = "";
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The boolean under key "unused" (default false) selects "Premium" or "Free"; for example,
        // versionName "1.2" with false gives "<app name> 1.2 (Free)".
        boolean mPremium = getPreferenceManager().getSharedPreferences().getBoolean("unused", false);
        appName = getResources().getString(R.string.app_name)+" "+version+" ("+(mPremium? "Premium" : "Free")+")";

        updateSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list view returned by the superclass white; the view is otherwise unchanged.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the account chooser's request code is handled; every other result is ignored.
        switch(requestCode){
            case REQUEST_ACCOUNT_PICKER:
                // Cancelling the chooser gives a result other than RESULT_OK, which leaves the
                // stored account as it was.
                if(resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null){
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if(accountName != null){
                        // After a rotation the fragment is new and has no credential; the stored
                        // name is what the other screens read.
                        if (mCredential != null)
                            mCredential.setSelectedAccountName(accountName);
                        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                        // onSharedPreferenceChanged has no branch for "gaccount", so
                        // updateSummaries is called next to refresh the account row's summary.
                        sp.edit().putString("gaccount", accountName).apply();

                        updateSummaries();
                    }
                }
                break;
        }
    }

    /**
     * Labels and stored values are parallel arrays: entries[i] is the label shown for the minutes
     * in entryValues[i], so adding an option means changing both arrays and numberOfEntries
     * together.
     */
    private void populateSyncFreqPref(ListPreference listPreference){
        int numberOfEntries = 9;
        CharSequence[] entries = new CharSequence[numberOfEntries];
        CharSequence[] entryValues = new CharSequence[numberOfEntries];

        entries[0] = "Never";
        entries[1] = "Every 30 minutes";
        entries[2] = "Every hour";
        entries[3] = "Every 2 hours";
        entries[4] = "Every 6 hours";
        entries[5] = "Every 12 hours";
        entries[6] = "Every day";
        entries[7] = "Every 2 days";
        entries[8] = "Every week";

        // Values are in minutes
        entryValues[0] = "0";
        entryValues[1] = "30";
        entryValues[2] = "60";
        entryValues[3] = "120";
        // For example, "Every 6 hours" stores "360" (6 × 60), and "Every week" stores "10080" (7 ×
        // 1440).
        entryValues[4] = "360";
        entryValues[5] = "720";
        entryValues[6] = "1440";
        entryValues[7] = "2880";
        entryValues[8] = "10080";

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys with no row on this screen, such as "gaccount", give null and are ignored.
        Preference preference = findPreference(key);

        if(preference != null){

            // Each boolean key maps to a pair of summary strings that updateSummaries also uses,
            // so the two places must be changed together.
            if(key.equals("data_usage")){
                if(sharedPreferences.getBoolean(key, false)){
                    preference.setSummary(getResources().getString(R.string.str_sum_data_usage_both));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_sum_data_usage_only));
                }
            } else if(key.equals("notifications")){
                if(sharedPreferences.getBoolean(key, false)){
                    preference.setSummary(getResources().getString(R.string.str_sum_notif_enable));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_sum_notif_disable));
                }

            } else if(key.equals("notifications_release")){
                if(sharedPreferences.getBoolean(key, false)){
                    preference.setSummary(getResources().getString(R.string.str_sum_notif_release_enable));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_sum_notif_release_disable));
                }

            } else if(key.equals("sync_charging_only")){
                if(sharedPreferences.getBoolean(key, false)){
                    preference.setSummary(getResources().getString(R.string.str_sum_charging_only_enable));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_sum_charging_only_disable));
                }

            } else if(key.equals("sync_skip_low_battery")){
                if(sharedPreferences.getBoolean(key, false)){
                    preference.setSummary(getResources().getString(R.string.str_sum_low_battery_enable));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_sum_low_battery_disable));
                }

            } else if(key.equals("sync_freq")){
                // The list has already stored the new value, so getEntry returns its label; for
                // example, a stored "120" shows "Every 2 hours".
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if(key.equals("password")){
                // Only whether any value is stored matters; the stored text is the encrypted form
                // from onDialogPositiveClick and is never shown.
                if(sharedPreferences.getString(key, "").isEmpty()){
                    preference.setSummary(getResources().getString(R.string.str_password_summary));
                } else {
                    preference.setSummary(getResources().getString(R.string.str_password_set_summary));
                }
            }
        }
    }

    /**
     * Sets every row's summary from the current state, at creation and after an account is picked.
     * The switch rows read isChecked on their preference objects, while the account and password
     * rows read the file directly. It also attaches the legal row's click handler, replacing it on
     * each call.
     */
    private void updateSummaries(){
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();

        ListPreference lpreference = (ListPreference)findPreference("sync_freq");
        if(lpreference != null){
            lpreference.setSummary(lpreference.getEntry());
        }

        CheckBoxPreference cpreference = (CheckBoxPreference)findPreference("data_usage");
        if(cpreference != null){
            if(cpreference.isChecked()){
                cpreference.setSummary(getResources().getString(R.string.str_sum_data_usage_both));
            } else {
                cpreference.setSummary(getResources().getString(R.string.str_sum_data_usage_only));
            }
        }

        // This row is cast to SwitchCompatPreference, unlike the other switch rows, so the XML
        // must declare that type for "notifications" or the cast throws.
        SwitchCompatPreference spreference = (SwitchCompatPreference)findPreference("notifications");
        if(spreference != null){
            if(spreference.isChecked()){
                spreference.setSummary(getResources().getString(R.string.str_sum_notif_enable));
            } else {
                spreference.setSummary(getResources().getString(R.string.str_sum_notif_disable));
            }
        }

        cpreference = (CheckBoxPreference)findPreference("notifications_release");
        if(cpreference != null){
            if(cpreference.isChecked()){
                cpreference.setSummary(getResources().getString(R.string.str_sum_notif_release_enable));
            } else {
                cpreference.setSummary(getResources().getString(R.string.str_sum_notif_release_disable));
            }
        }

        cpreference = (CheckBoxPreference)findPreference("sync_charging_only");
        if(cpreference != null){
            if(cpreference.isChecked()){
                cpreference.setSummary(getResources().getString(R.string.str_sum_charging_only_enable));
            } else {
                cpreference.setSummary(getResources().getString(R.string.str_sum_charging_only_disable));
            }
        }

        cpreference = (CheckBoxPreference)findPreference("sync_skip_low_battery");
        if(cpreference != null){
            if(cpreference.isChecked()){
                cpreference.setSummary(getResources().getString(R.string.str_sum_low_battery_enable));
            } else {
                cpreference.setSummary(getResources().getString(R.string.str_sum_low_battery_disable));
            }
        }

        Preference preference = findPreference("account");
        if(preference != null){
            // The summary is empty until an account has been picked.
            preference.setSummary(sp.getString("gaccount", ""));
        }

        preference = findPreference("password");
        if(preference != null){
            String pass = sp.getString("password", "");
            if(pass.isEmpty()) {
                preference.setSummary(getResources().getString(R.string.str_password_summary));
            } else {
                preference.setSummary(getResources().getString(R.string.str_password_set_summary));
            }
        }

        preference = findPreference("syncrypt");
        if(preference != null){
            // appName is already built, because onCreate assigns it before calling this method.
            preference.setTitle(appName);
        }

        preference = findPreference("legal");
        if(preference != null){
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLegalInfo();
                    return true;
                }
            });

        }

    }

    /**
     * Registers this fragment both as listener and as target fragment before showing the dialog; a
     * confirmed entry arrives in onDialogPositiveClick.
     */
    public void showPasswordDialog() {
        PasswordFragment dialog = new PasswordFragment();
        dialog.setListener(this);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "password_fragment");
    }

    /**
     * Opens the password dialog directly when no password is stored; otherwise it asks for
     * confirmation first, and "no" closes without any change.
     */
    private void showAlertPassword(){
        String pass = getPreferenceManager().getSharedPreferences().getString("password", "");
        if(pass.isEmpty()) {
            showPasswordDialog();

        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Password")
                    .setMessage("Password has been already set.\nAre you sure you want to change it?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            showPasswordDialog();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {

                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    private void showLegalInfo(){
        String message = "LIMITED WARRANTY\n" +
                "\n" +
                "NO WARRANTIES.\n" +
                "THE AUTHOR OF THIS SOFTWARE EXPRESSLY DISCLAIMS ANY WARRANTY FOR THE DRIVE SYNCRYPT. DRIVE SYNCRYPT AND ANY RELATED DOCUMENTATION IS PROVIDED “AS IS” WITHOUT WARRANTY OF ANY KIND, EITHER EXPRESS OR IMPLIED, INCLUDING, WITHOUT LIMITATION, THE IMPLIED WARRANTIES OR MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, OR NONINFRINGEMENT. THE ENTIRE RISK ARISING OUT OF USE OR PERFORMANCE OF THE SOFTWARE PRODUCT REMAINS WITH YOU.\n" +
                "\n" +
                "NO LIABILITY FOR DAMAGES.\n" +
                "IN NO EVENT SHALL THE AUTHOR OF THIS SOFTWARE BE LIABLE FOR ANY SPECIAL, CONSEQUENTIAL, INCIDENTAL OR INDIRECT DAMAGES WHATSOEVER (INCLUDING, WITHOUT LIMITATION, DAMAGES FOR LOSS OF BUSINESS PROFITS, BUSINESS INTERRUPTION, LOSS OF BUSINESS INFORMATION, LOSS OF DATA OR ANY OTHER PECUNIARY LOSS) ARISING OUT OF THE USE OF OR INABILITY TO USE THIS PRODUCT, EVEN IF THE AUTHOR OF THIS SOFTWARE IS AWARE OF THE POSSIBILITY OF SUCH DAMAGES AND KNOWN DEFECTS.";

        // Single-button dialog whose button only closes it.
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.strLegalInfo))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {

                        // Do nothing
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause; onPause removes it before the
        // superclass call, so no callbacks arrive while paused.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // Encrypts the entered password with a fixed passphrase before storing, so "password"
        // holds ciphertext; code that needs the plain text must decrypt through AES with the same
        // passphrase.
        AES aes = new AES();
        aes.setPassword("com.evmerex.drivesyncrypt");
        String pass = aes.encryptString(((PasswordFragment)dialog).getPassword());

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // While the listener is registered, this write triggers onSharedPreferenceChanged, which
        // switches the row to its "set" summary.
        sp.edit().putString("password", pass).apply();

    }

    /**
     * Cancelling leaves the stored password unchanged.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

}
