/*
 * Runs a three-step setup wizard for one sync pair, driven by mPosition: step 0 picks a local
 * directory, step 1 a Drive directory, and step 2 shows the sync options. Next and Back move the
 * step and add or pop fragments in the container. The selector fragments report their choices
 * through the listener callbacks, which store the paths and enable or disable Next. Finish on step
 * 2 saves a SyncDir built from the options plus the stored directories, then starts the observer
 * service and closes. Only the step number survives a restart.
 */
package com.evmerex.drivesyncrypt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.services.DirectoryObserverService;
import com.evmerex.drivesyncrypt.ui.DirectorySelectorFragment;
import com.evmerex.drivesyncrypt.ui.SyncOptionsFragment;

import java.sql.SQLException;

public class SyncDirActivity extends AppCompatActivity implements DirectorySelectorFragment.OnDirSelectorFragmentListener{

    private Toolbar mToolbar;
    /**
     * Read by onCreateOptionsMenu to show or hide the new-directory item; updateButtons sets it
     * false on the options step.
     */
    private boolean mNewVisible;
    /**
     * Current wizard step: -1 before the first fragment is added, then 0, 1 or 2.
     */
    private int mPosition;
    private static final String ARG_POSITION = "position";
    private SyncDirDataSource mSyncDirDataSource;
    /**
     * Set by the selector callbacks and read only in updateDB when the row is saved.
     */
    private String mLocalDir;
    private String mDriveDir;
    private String mDriveDirId;
    private Button mBack;
    private Button mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ARG_POSITION);
        } else {
            // Starting at -1 lets the first actionNext raise it to 0 and add the local selector
            // like any other step.
            mPosition = -1;
        }
        setContentView(R.layout.activity_sync_dir);
        mToolbar = (Toolbar) findViewById(R.id.info_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(new TMenuItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mBack = (Button)findViewById(R.id.button_back);
        mNext = (Button)findViewById(R.id.button_next);

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNext();
            }
        });
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBack();
            }
        });

        // On a restore the fragment manager brings back its own fragments, so adding one here
        // would stack a duplicate; only the buttons are redrawn.
        if (savedInstanceState == null) {
            actionNext();
        } else {
            updateButtons();
        }
    }

    /**
     * Step 0 hides Back, step 2 relabels Next as FINISH and hides the new-directory item.
     * invalidateOptionsMenu makes onCreateOptionsMenu read mNewVisible again.
     */
    private void updateButtons() {
        mBack.setVisibility((mPosition == 0) ? View.INVISIBLE : View.VISIBLE);
        mNext.setText((mPosition == 2) ? "FINISH":"NEXT");
        mNewVisible = (mPosition != 2);
        invalidateOptionsMenu();
    }

    private void actionNext() {
        // Below 2 the step advances and its fragment is added. On 2 the row is saved and the
        // activity ends with RESULT_OK. The return skips the fragment transaction for a finishing
        // activity.
        if (mPosition < 2) {
            mPosition++;
        } else if (mPosition == 2) {
            updateDB();
            setResult(RESULT_OK);
            finish();
            return;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out);
        // Add a new fragment to the backstack
        if (mPosition == 0) {
            final DirectorySelectorFragment directorySelectorFragment = DirectorySelectorFragment.newInstance("local");
            // The first selector is not put on the back stack, so popping can remove the drive
            // selector and the options page but never the local selector.
            ft.add(R.id.container, directorySelectorFragment, "local_selector");
        }
        if (mPosition == 1) {
            final DirectorySelectorFragment directorySelectorFragment = DirectorySelectorFragment.newInstance("drive");
            ft.add(R.id.container, directorySelectorFragment, "drive_selector").addToBackStack(null);
        }
        if (mPosition == 2) {
            final SyncOptionsFragment syncOptionsFragment = SyncOptionsFragment.newInstance("test");
            ft.add(R.id.container, syncOptionsFragment, "options").addToBackStack(null);
        }

        ft.commit();
        updateButtons();
    }
    /**
     * The step never drops below 0, and a pop happens only while back-stack entries remain.
     * Example: on step 2, Back gives step 1 and pops the options fragment, which shows the drive
     * selector again.
     */
    private void actionBack() {
        if (mPosition > 0) {
            mPosition--;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
        updateButtons();
    }
    private void updateDB() {
        // The options fragment is looked up by the tag it was added with. If it is absent, nothing
        // is written, but actionNext still sets RESULT_OK and finishes.
        SyncOptionsFragment syncOptionsFragment =(SyncOptionsFragment)getFragmentManager().findFragmentByTag("options");
        if (syncOptionsFragment != null) {
            SyncDir syncDir = syncOptionsFragment.getOptions();
            mSyncDirDataSource = new SyncDirDataSource(this);
            try {
                mSyncDirDataSource.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The options fragment supplies the flags; the directory fields come from the selector
            // callbacks.
            syncDir.setLocalDir(mLocalDir);
            syncDir.setDriveDir(mDriveDir);
            syncDir.setDriveDirId(mDriveDirId);
            mSyncDirDataSource.createSyncDir(syncDir);
            // ACTION_START tells the observer service to begin work once the new row exists.
            Intent intent = new Intent(this,DirectoryObserverService.class);
            intent.setAction(DirectoryObserverService.ACTION_START);
            startService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync_dir, menu);
        MenuItem menuItem = menu.findItem(R.id.action_new_dir);
        // mNewVisible holds the value from the last updateButtons call.
        menuItem.setVisible(mNewVisible);
        return true;
    }

    /**
     * Handles Up and the new-directory item. Any other item returns false so it is not reported as
     * handled.
     */
    private class TMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // NavUtils.navigateUpFromSameTask returns to the parent activity and ends this
                    // wizard.
                    NavUtils.navigateUpFromSameTask(SyncDirActivity.this);
                    break;
                case R.id.action_new_dir:
                    createDirectory();
                    break;
                default:
                    handled = false;

            }
            return handled;
        }
    }
    private void createDirectory() {
        final EditText directoryName = new EditText(this);
        directoryName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        AlertDialog createDirectoryInput = new AlertDialog.Builder(this)
                .setTitle("Create Directory")
                .setMessage("Directory name")
                .setView(directoryName)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Step 0 creates the folder in the local selector and any later step in
                        // the Drive selector. The typed text is passed as is, even when empty.
                        DirectorySelectorFragment dsf = (DirectorySelectorFragment) getFragmentManager().findFragmentByTag((mPosition == 0) ? "local_selector" : "drive_selector");
                        if (dsf != null) {
                            dsf.createDirectory(directoryName.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Forces the keyboard open so the name can be typed at once.
        createDirectoryInput.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // On step 0, Back leaves the wizard; later steps go back one page like the Back button.
        if (mPosition > 0) {
            actionBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION,mPosition);
    }

    @Override
    public void onLocalDirSelectorFragment(String localDir,boolean valid) {
        mLocalDir = localDir;
        updateNextButton(valid);
    }

    @Override
    public void onDriveDirSelectorFragment(String driveDir, String id,boolean valid) {
        mDriveDir = driveDir;
        mDriveDirId = id;
        updateNextButton(valid);
    }
    /**
     * Greys the text as well as disabling the button, so a disabled Next looks inactive.
     */
    private void updateNextButton(boolean valid) {
        mNext.setEnabled(valid);
        if (valid) {
            mNext.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
        } else {
            mNext.setTextColor(getResources().getColor(R.color.dim_foreground_disabled_material_light));
        }
    }
}
