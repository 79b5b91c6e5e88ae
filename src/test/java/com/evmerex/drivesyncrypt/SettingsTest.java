/*
 * Opens the settings fragment from the main toolbar before each test and drives its preferences
 * through their list rows, reading results from the "settings" shared preferences. It checks
 * summaries that follow toggles, the version title and the legal dialog. It also checks that the
 * password is stored encrypted and is replaced only after a confirmation, and it covers the
 * account picker, including when the activity is recreated while a chooser or dialog is open.
 */
package com.evmerex.drivesyncrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.crypto.AES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;

/** J10, the settings, and J2's account entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PreferenceFragment settings;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
        controller = Device.launch(Device.ACCOUNT);
        activity = controller.get();
        Device.clickAction(activity, R.id.action_settings);
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
        sp = activity.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Finds the row whose adapter item is the same Preference object and clicks it as a tap would,
     * then flushes posted work; when no row holds the key it throws an AssertionError naming it.
     */
    private void click(String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                Device.idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * String.valueOf turns a missing summary into "null" rather than throwing.
     */
    private String summary(String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void summariesFollowTogglesAndTitleShowsVersion() {
        assertTrue(Device.screenText(activity).startsWith("[toolbar] Drive Syncrypt\n"));
        // The title carries the version, with "(Free)" shown for an unpaid install.
        assertEquals("Drive Syncrypt 1.0 (Free)", settings.findPreference("syncrypt").getTitle().toString());
        assertEquals("Sync over WiFi only", summary("data_usage"));
        // Clicking data_usage flips the stored boolean and the summary text together.
        click("data_usage");
        assertTrue(sp.getBoolean("data_usage", false));
        assertEquals("Sync over WiFi and mobile data", summary("data_usage"));
        click("notifications");
        assertEquals("Notifications are shown during sync", summary("notifications"));
        ((CheckBoxPreference) settings.findPreference("sync_skip_low_battery")).setChecked(true);
        assertEquals("Skip sync when battery is low", summary("sync_skip_low_battery"));
        assertEquals("Never", summary("sync_freq"));

        click("legal");
        assertEquals("Legal information",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        activity.onBackPressed();
        Device.idle();
        assertTrue(Device.screenText(activity).startsWith("[toolbar] Drive Syncrypt | Sync now"));
    }

    @Test
    public void passwordIsStoredEncryptedAndReplacingAsksFirst() {
        assertEquals("No password set", summary("password"));
        click("password");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText("my secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();

        // The stored value is encryptString output under the package name as password, as the
        // decryption below shows.
        String stored = sp.getString("password", "");
        assertFalse(stored.isEmpty() || stored.contains("my secret"));
        AES aes = new AES();
        aes.setPassword("com.evmerex.drivesyncrypt");
        assertEquals("my secret", aes.decryptString(stored));

        // A second click, with a password already stored, asks for confirmation first; Cancel
        // keeps the stored value and opens no new password dialog.
        click("password");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password has been already set.\nAre you sure you want to change it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(stored, sp.getString("password", ""));
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void accountEntryPicksAnotherAccount() {
        click("account");
        // The picked account is stored under gaccount and shown as the summary.
        Device.pickAccount(activity, Device.OTHER_ACCOUNT);
        assertEquals(Device.OTHER_ACCOUNT, sp.getString("gaccount", ""));
        assertEquals(Device.OTHER_ACCOUNT, summary("account"));

        activity.onBackPressed();
        // The main screen shows the new account once it reloads, so this polls with a limit of
        // 10000.
        assertTrue(Device.waitFor(() -> Device.screenText(activity).contains(Device.OTHER_ACCOUNT), 10000));
    }

    @Test
    public void accountAndPasswordChosenAfterARotationAreStored() {
        click("account");
        // Rotating while the account chooser is open: the result must still reach the recreated
        // activity and be stored.
        controller.recreate();
        Device.pickAccount(controller.get(), Device.OTHER_ACCOUNT);
        assertEquals(Device.OTHER_ACCOUNT, sp.getString("gaccount", ""));

        // recreate builds a new fragment, and the old reference has no view, so click needs the
        // new instance.
        settings = (PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("settings");
        click("password");
        // Rotating with the password dialog open: the rebuilt dialog must still reach a listener
        // for OK to save anything.
        controller.recreate();
        Device.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText("my secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(sp.getString("password", "").isEmpty());
    }
}
