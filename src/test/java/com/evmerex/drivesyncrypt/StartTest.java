/*
 * Robolectric tests of the app's first launch. Building MainActivity with setup() makes it request
 * its permissions, and Device then answers that request. If the request is granted and the account
 * is picked, the main screen must show the account, the toolbar title and a 15.00 GB figure, and
 * DirectoryObserverService must be created. If it is refused, an alert must appear whose positive
 * button finishes the activity while the service never starts. setUp gives every test a fresh
 * temporary directory for the drive server, so no files carry over between tests.
 */
package com.evmerex.drivesyncrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evmerex.drivesyncrypt.services.DirectoryObserverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;

/** J1: the start asks for its permissions; granted, the main screen; refused, the alert. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp(Device.tempDir("drive"), true);
    }

    @Test
    public void grantedShowsMainScreenAndStartsObserverService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request is made during setup, before any answer is given. Nine pins the exact length
        // of the permission list, so adding or removing a permission in the activity's request
        // must change this number.
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Nothing may be started before the permissions are answered.
        assertFalse(Device.isServiceCreated(DirectoryObserverService.class.getName()));

        Device.answerPermissions(activity, true);
        Device.pickAccount(activity, Device.ACCOUNT);
        // The account name appears only after the main screen has loaded it. waitFor polls for at
        // most 10000 ms, so the test fails instead of hanging if the name never shows.
        assertTrue(Device.waitFor(() -> Device.screenText(activity).contains(Device.ACCOUNT), 10000));

        String screen = Device.screenText(activity);
        assertTrue(screen, screen.contains("[toolbar] Drive Syncrypt"));
        assertTrue(screen, screen.contains("15.00 GB"));
        assertTrue(Device.isServiceCreated(DirectoryObserverService.class.getName()));
    }

    @Test
    public void refusedShowsAlertWhoseOkClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.answerPermissions(activity, false);

        // The refusal must have produced a dialog, and getLatestDialog returns the most recent one
        // shown.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Drive Syncrypt can't work without these permissions",
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the looper, which must run before finishing is
        // checked.
        Device.idle();
        assertTrue(activity.isFinishing());
        assertFalse(Device.isServiceCreated(DirectoryObserverService.class.getName()));
    }
}
