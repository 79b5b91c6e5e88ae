/*
 * Runs the app's main screen. On Android M and later it first asks for runtime permissions. It
 * then shows the info fragment, opens the sync-directory database and starts the directory
 * observer service. Alongside this it binds to the in-app billing service; once connected it reads
 * owned purchases, saves the premium flag in the "settings" preferences under the key "unused",
 * and hides ads through the nested AdFragment, which reads that same key when it builds its view.
 * Toolbar actions either go to the fragment tagged "info" or put a settings or purchase fragment
 * on the back stack. The flags mCancelVisible, mMenuVisible and mSettingsVisible decide which menu
 * items onCreateOptionsMenu shows.
 */
package com.evmerex.drivesyncrypt;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;
import com.evmerex.drivesyncrypt.services.DirectoryObserverService;
import com.evmerex.drivesyncrypt.ui.InfoFragment;
import com.evmerex.drivesyncrypt.ui.PurchaseFragment;
import com.evmerex.drivesyncrypt.ui.SettingsFragment;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements InfoFragment.OnSyncDirSelected,
        InfoFragment.OnSyncStatusChanged, PurchaseFragment.OnPurchaseListener {
    private final String TAG = "DriveSyncrypt";

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String AUTHORITY = "com.evmerex.drivesyncrypt";
    /**
     * Request codes let onActivityResult tell a SyncDirActivity result (1) apart from a purchase
     * result (501).
     */
    protected static final int REQUEST_CODE_SYNC_DIR = 1;
    protected static final int REQUEST_CODE_PURCHASE = 501;
    /**
     * Bundle key that keeps mSettingsVisible across activity recreation.
     */
    private static final String ARG_SETTINGS = "settings";
    /**
     * Must match the case checked in onRequestPermissionsResult.
     */
    protected static final int REQUEST_PERMISSIONS = 5;

    private Menu mMenu;
    private ProgressBar mToolbarProgress;
    /**
     * True while a sync runs, between onSyncStarted and onSyncFinished; shows the cancel item and
     * hides refresh, add, settings and upgrade.
     */
    private boolean mCancelVisible = false;
    /**
     * False while a settings or purchase fragment fills the container, which hides every toolbar
     * action.
     */
    private boolean mMenuVisible = true;
    private SyncDirDataSource mSyncDirDataSource;
    /**
     * Premium ownership as last read from billing or set after a purchase. It gates the
     * one-directory limit and the upgrade item, and it is mirrored into the "unused" preference
     * that AdFragment reads.
     */
    public boolean mPremium = false;
    /**
     * True while settings or purchase is shown. It is saved in onSaveInstanceState so that, after
     * recreation, onCreateOptionsMenu still hides the menu and shows the Up arrow.
     */
    private boolean mSettingsVisible = false;
    /**
     * Kept because init may run later from the permission callback, and it must know whether the
     * activity is being restored.
     */
    private Bundle savedInstance;

    /**
     * The one product id that is queried for price, bought, and matched against owned items.
     */
    private final String mPremiumSKU = "premium.upgrade_1";
    /**
     * Null until onServiceConnected and again after a disconnect, which is why showPurchase checks
     * it first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Written by QueryItemsPurchase on a background thread. showPurchase passes whatever value is
     * here when it builds the fragment, and onPostExecute later pushes the fetched price and
     * title.
     */
    private String mPremiumPrice;
    private String mPremiumTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores whether a settings or purchase screen was open, so the menu state matches
            // the fragment that the framework restores.
            mSettingsVisible = savedInstanceState.getBoolean(ARG_SETTINGS);
        } else {
            mSettingsVisible = false;
        }

        // The connection object must exist before bindService gets it below.
        setupService();

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; the purchase check runs only later, in onServiceConnected.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // With readAgain false, defaults from R.xml.settings are written only once and never
        // overwrite values already in the "settings" file.
        PreferenceManager.setDefaultValues(this, "settings", Context.MODE_MULTI_PROCESS, R.xml.settings, false);
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        // mPremium is still false at this point, so the stored flag stays false until
        // getPurchasedItem writes the billing result.
        sp.edit().putBoolean("unused", mPremium).commit();

        setContentView(R.layout.activity_main);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        // Menu clicks come through this listener rather than onOptionsItemSelected.
        mToolbar.setOnMenuItemClickListener(new TMenuItemClickListener());

        mToolbarProgress = (ProgressBar) findViewById(R.id.toolbar_progress);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The main screen starts without the Up arrow; the settings and purchase screens turn it
        // on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Kept in a field because init can run later, after the permission dialog returns.
        savedInstance = savedInstanceState;

        // Runtime permission grants exist only from M onward. There init waits for
        // checkForPermissions or the result callback; older versions grant at install, so init
        // runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkForPermissions();
        }
        else {
            init();
        }
    }

    /**
     * Adds the fragment tagged "info" only on a fresh start, because after recreation the fragment
     * manager restores it and adding it again would duplicate it. It then opens the data source
     * that the add-directory action counts, and starts the observer service with ACTION_START.
     */
    private void init(){
        if (savedInstance == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new InfoFragment(), "info")
                    .commit();
        }
        mSyncDirDataSource = new SyncDirDataSource(this);
        try {
            mSyncDirDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, DirectoryObserverService.class);
        intent.setAction(DirectoryObserverService.ACTION_START);
        startService(intent);
    }

    /**
     * Collects each listed permission not yet granted. If any are missing, it asks for all of them
     * in one request and returns false, leaving init to onRequestPermissionsResult; otherwise it
     * calls init and returns true. For example, if only the two external-storage permissions are
     * missing, the request array holds those 2 entries.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkForPermissions(){
        ArrayList<String> perms = new ArrayList<>();
        boolean ok = true;
        Context context = getApplicationContext();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SYNC_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_SYNC_SETTINGS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SYNC_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.WRITE_SYNC_SETTINGS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SYNC_STATS) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_SYNC_STATS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) !=
                PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (perms.size() > 0) {
            Log.d(TAG, "Asking " + perms.size() + " permissions");

            // requestPermissions takes an array, so the list is copied into one of the same size.
            String[] permissions = new String[perms.size()];
            for (int i=0; i<perms.size(); i++) {
                permissions[i] = perms.get(i);
            }

            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            ok = false;
        }
        else {
            init();
        }
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                boolean accepted = true;
                for (int i=0; i<grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        accepted = false;
                        break;
                    }
                }

                if (!accepted) {
                    // kill app
                    showAlertPermissions();
                }
                else {
                    init();
                }
                break;
            }
        }
    }

    /**
     * The dialog's only button finishes the activity, because init never ran without the
     * permissions.
     */
    private void showAlertPermissions() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions")
                .setMessage("Drive Syncrypt can't work without these permissions")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Builds the callbacks used by bindService. On connect it wraps the binder and checks owned
     * purchases at once; on disconnect it clears mService.
     */
    private void setupService() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService != null) {
                    getPurchasedItem();
                }
            }
        };
    }

    /**
     * Shows a toast when billing is not connected. Otherwise it starts the price query, hides the
     * menu, shows the Up arrow and puts PurchaseFragment on the back stack, so Back or Up returns
     * to the info screen.
     */
    private void showPurchase(){
        if (mService == null) {
            Toast.makeText(this, "Can't connect to Google service. Please try again later.", Toast.LENGTH_LONG).show();
        }
        else {
            QueryItemsPurchase qip = new QueryItemsPurchase();
            qip.execute("");

            mSettingsVisible = true;
            mMenuVisible = false;
            invalidateOptionsMenu();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            getFragmentManager().beginTransaction()
                    .replace(R.id.container, PurchaseFragment.newInstance(mPremiumSKU, mPremiumPrice),
                            "purchase")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onPurchase() {
        upgradePremium();
    }

    /**
     * Asks billing API version 3 for an in-app buy intent for mPremiumSKU with no developer
     * payload, then launches the purchase screen. Its outcome reaches onActivityResult under
     * REQUEST_CODE_PURCHASE.
     */
    private void upgradePremium(){
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    mPremiumSKU, "inapp", null);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks billing API version 3 for owned in-app items, passing a null continuation token. A
     * response code of 0 means success. INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA_LIST are
     * parallel lists, so index i of one matches index i of the other.
     */
    private void getPurchasedItem() {

        Bundle ownedItems = null;
        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (ownedItems != null) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (ownedSkus != null) {
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        Log.i(TAG, "ownedSkus: " + ownedSkus);

                        String sku = ownedSkus.get(i);
                        if (sku.equals(mPremiumSKU)) {
                            String purchaseData = purchaseDataList.get(i);
                            Log.i(TAG, "purchaseData: " + purchaseData);
                            try {
                                JSONObject o = new JSONObject(purchaseData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The flag is set and saved on each pass of the loop, and ads are stopped
                        // whenever it comes out true.
                        mPremium = sku.equals(mPremiumSKU);
                        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
                        sp.edit().putBoolean("unused", mPremium).commit();
                        if (mPremium){
                            stopAds();
                        }
                    }
                }
            }
        }
    }

    private void stopAds() {
        // Looked up by view id; it is null when the current layout holds no fragment with that id.
        AdFragment adFragment = (AdFragment) getFragmentManager().findFragmentById(R.id.adFragment);
        if (adFragment != null){
            adFragment.stopAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        if (mSettingsVisible) {
            mMenuVisible = false;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        MenuItem menuItem = mMenu.findItem(R.id.action_cancel);
        menuItem.setVisible(mCancelVisible && mMenuVisible);

        menuItem = mMenu.findItem(R.id.action_refresh);
        menuItem.setVisible(!mCancelVisible && mMenuVisible);

        menuItem = mMenu.findItem(R.id.action_add_syncdir);
        menuItem.setVisible(!mCancelVisible && mMenuVisible);

        menuItem = mMenu.findItem(R.id.action_settings);
        menuItem.setVisible(!mCancelVisible && mMenuVisible);

        menuItem = mMenu.findItem(R.id.action_upgrade);
        menuItem.setVisible(!mCancelVisible && mMenuVisible && !mPremium);

        return true;
    }

    @Override
    public void onSyncStarted() {
        mToolbarProgress.setVisibility(View.VISIBLE);
        mCancelVisible = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onSyncFinished() {
        mToolbarProgress.setVisibility(View.GONE);
        mCancelVisible = false;
        invalidateOptionsMenu();
    }

    /**
     * Routes toolbar items either to the fragment tagged "info" or to screens in this activity. It
     * returns true for every item, so each click counts as handled.
     */
    private class TMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_settings) {
                showSettings();
            }
            else if (id == R.id.action_add_syncdir) {
                // Free users may keep one entry: with a count of 0 the picker opens, with a count
                // of 1 or more the upgrade dialog appears.
                int count = mSyncDirDataSource.getSyncDirsCount();
                if (!mPremium && count >= 1) {
                    showAlertPremium("");
                }
                else {
                    startSyncDirActivity();
                }
            }
            else if (id == android.R.id.home) {
                // Up leaves settings or purchase by popping the back stack.
                getFragmentManager().popBackStack();
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            else if (id == R.id.action_delete) {
                InfoFragment infoFragment = (InfoFragment) getFragmentManager().findFragmentByTag("info");
                if (infoFragment != null) {
                    infoFragment.deleteSelected();
                }
            }
            else if (id == R.id.action_edit) {
                InfoFragment infoFragment = (InfoFragment) getFragmentManager().findFragmentByTag("info");
                if (infoFragment != null) {
                    infoFragment.editSelected();
                }
            }
            else if (id == R.id.action_refresh) {
                InfoFragment infoFragment = (InfoFragment) getFragmentManager().findFragmentByTag("info");
                if (infoFragment != null){
                    infoFragment.startManualSync();
                }
            }
            else if (id == R.id.action_cancel){
                InfoFragment infoFragment = (InfoFragment) getFragmentManager().findFragmentByTag("info");
                if (infoFragment != null){
                    infoFragment.cancelSync();
                }
            }
            else if (id == R.id.action_upgrade){
                showPurchase();
            }
            return true;
        }
    }

    /**
     * Buy opens the purchase screen; No just closes the dialog.
     */
    private void showAlertPremium(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Upgrade to Premium")
                .setMessage("Multiple sync entries are not allowed on Free version.\nDo you want to purchase Premium version?")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showPurchase();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Uses the same menu hiding and back-stack pattern as showPurchase, with SettingsFragment
     * tagged "settings".
     */
    private void showSettings(){
        mSettingsVisible = true;
        mMenuVisible = false;
        invalidateOptionsMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment(), "settings")
                .addToBackStack(null)
                .commit();
    }

    /**
     * The result comes back to onActivityResult as REQUEST_CODE_SYNC_DIR.
     */
    private void startSyncDirActivity(){
        Intent intent = new Intent(this, SyncDirActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SYNC_DIR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_SYNC_DIR && resultCode == RESULT_OK){
            InfoFragment info = (InfoFragment) getFragmentManager()
                    .findFragmentByTag("info");
            info.refreshAdapter();
            Toast.makeText(this, "Added new sync directory", Toast.LENGTH_SHORT).show();
        }
        if (requestCode == REQUEST_CODE_PURCHASE) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            PurchaseFragment purchaseFragment = (PurchaseFragment) getFragmentManager()
                    .findFragmentByTag("purchase");

            if (resultCode == RESULT_OK && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.i(TAG, sku);
                    if (purchaseFragment != null){
                        purchaseFragment.purchaseCompleted();
                    }
                    mPremium = true;
                    SharedPreferences sp = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
                    sp.edit().putBoolean("unused", mPremium).commit();
                    stopAds();
                }
                catch (JSONException e) {
                    if (purchaseFragment != null){
                        purchaseFragment.purchaseError(-1);
                    }
                    e.printStackTrace();
                }
            }
            else {
                if (purchaseFragment != null){
                    purchaseFragment.purchaseError(resultCode);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        if (getFragmentManager().getBackStackEntryCount() > 0){
            getFragmentManager().popBackStack();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mMenuVisible = true;
            invalidateOptionsMenu();
            mSettingsVisible = false;
        }
        else {
            InfoFragment infoFragment = (InfoFragment) getFragmentManager()
                    .findFragmentByTag("info");
            if (infoFragment != null && infoFragment.isItemSelected()) {
                infoFragment.onBackPressed();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_SETTINGS, mSettingsVisible);
    }

    @Override
    public void onSyncDirSelected() {
        getSupportActionBar().setTitle("Selected");
        MenuItem action = mMenu.findItem(R.id.action_add_syncdir);
        if (action != null) {
            action.setVisible(false);
        }
        action = mMenu.findItem(R.id.action_settings);
        if (action != null) {
            action.setVisible(false);
        }
        action = mMenu.findItem(R.id.action_refresh);
        if (action != null) {
            action.setVisible(false);
        }
        action = mMenu.findItem(R.id.action_upgrade);
        if (action != null) {
            action.setVisible(false);
        }
    }

    @Override
    public void onSyncDirUnselected() {
        getSupportActionBar().setTitle(R.string.app_name);
        MenuItem action = mMenu.findItem(R.id.action_add_syncdir);
        if (action != null) {
            action.setVisible(true);
        }
        action = mMenu.findItem(R.id.action_settings);
        if (action != null) {
            action.setVisible(true);
        }
        action = mMenu.findItem(R.id.action_refresh);
        if (action != null) {
            action.setVisible(true);
        }
        action = mMenu.findItem(R.id.action_upgrade);
        if (action != null) {
            action.setVisible(!mPremium);
        }
    }

    /**
     * Fetches the premium SKU's price and description. The constructor runs on the caller's thread
     * and builds the ITEM_ID_LIST bundle; doInBackground runs the billing call off the main
     * thread; onPostExecute hands the result to the purchase fragment.
     */
    private class QueryItemsPurchase extends AsyncTask<String, Integer, Long> {

        Bundle querySkus;

        public QueryItemsPurchase(){
            ArrayList<String> skuList = new ArrayList<>();

            skuList.add(mPremiumSKU);
            Log.i(TAG, "Query for: " + mPremiumSKU);

            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        }

        @Override
        protected Long doInBackground(String... arg0) {

            try {
                // API version 3 query for in-app details. Each DETAILS_LIST entry is JSON, and
                // only the entry whose productId matches sets price and title.
                Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                Log.i(TAG, "Response: " + response);
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");
                    Log.i(TAG, "responseList size: " + responseList.size());

                    for (String thisResponse : responseList) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            String title = object.getString("description");
                            if (sku.equals(mPremiumSKU)) {
                                Log.i(TAG, "ProductID: " + sku + ", price: "+ price);
                                mPremiumPrice = price;
                                mPremiumTitle = title;
                            }
                        } catch (JSONException e) {
                            // A malformed entry is skipped, and the loop goes on with the next
                            // one.
                            e.printStackTrace();
                        }

                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            PurchaseFragment pf = (PurchaseFragment) getFragmentManager()
                    .findFragmentByTag("purchase");
            if (pf != null){
                pf.setSkuDetails(mPremiumTitle, mPremiumPrice);
            }
        }
    }

    /**
     * Static and public, so the framework can recreate it from the layout. It reads the premium
     * flag from shared preferences rather than from the activity, hides itself for premium users
     * and otherwise loads one banner.
     */
    public static class AdFragment extends Fragment {
        private AdView mAdView;
        private boolean mPremium;
        private View mFragmentView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mPremium = getActivity().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS)
                    .getBoolean("unused", false);
            mFragmentView = inflater.inflate(R.layout.fragment_ad, container, false);
            // Premium users never see the ad container.
            if (mPremium){
                mFragmentView.setVisibility(View.GONE);
            }
            return mFragmentView;
        }

        @Override
        public void onActivityCreated(Bundle bundle){
            super.onActivityCreated(bundle);

            if (!mPremium){
                mAdView = (AdView) getView().findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                // The container is hidden when an ad fails to load and shown again when one loads,
                // so no empty space stays on screen.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        mFragmentView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mFragmentView.setVisibility(View.VISIBLE);
                    }
                });
                mAdView.loadAd(adRequest);
            }
        }

        /**
         * Called by the activity once premium is known. It destroys the ad view and hides the
         * container.
         */
        public void stopAds(){
            mAdView.destroy();
            mFragmentView.setVisibility(View.GONE);
        }

    }
}
