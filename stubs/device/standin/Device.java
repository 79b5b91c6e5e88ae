/*
 * The device stand-in: what the Android system and the user do that Robolectric does not, used
 * by the start and by the tests alike. It holds the Google accounts in the AccountManager, keeps
 * a sticky battery broadcast and a WiFi network, binds the billing stand-in for the billing
 * intent, points the app's Drive clients at the Drive stand-in, grants or refuses the permission
 * request as the user answers it, answers the account picker, creates started services and
 * delivers their intents, and runs requested syncs through the sync adapter's binder.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Device {
    public static final String ACCOUNT = "alice@example.com";
    public static final String OTHER_ACCOUNT = "bob@example.com";
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String DRIVE_URL_SETTING = "drive_root_url";
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";

    private static DriveServer drive;
    private static BillingService billing;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, ISyncContext> runningSyncs = new HashMap<>();
    private static final Map<String, ISyncAdapter> adapters = new HashMap<>();
    private static int startId;

    /**
     * A freshly booted device with the app installed but not started: statics of the app's
     * process cleared, the Drive stand-in serving from driveDir, the billing service present or
     * not.
     */
    public static DriveServer setUp(File driveDir, boolean billingService) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        newProcess();
        synchronized (services) {
            services.clear();
            runningSyncs.clear();
            adapters.clear();
        }
        DeviceContentResolver.clearListeners();
        BillingService.reset();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(accountManager).addAccount(new Account(OTHER_ACCOUNT, "com.google"));
        setBattery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        setNetwork(ConnectivityManager.TYPE_WIFI);

        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        if (billingService) {
            billing = new BillingService(app);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "BillingService"), billing);
        } else {
            billing = null;
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_BIND);
        }

        if (drive != null) drive.stop();
        drive = new DriveServer(driveDir);
        String url = drive.start();
        app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit()
                .putString(DRIVE_URL_SETTING, url).commit();
        return drive;
    }

    public static File tempDir(String prefix) throws IOException {
        File dir = Files.createTempDirectory(prefix).toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** A new process of the app: its static fields start over. */
    public static void newProcess() {
        // A real new process starts every class over. Here only these two classes are reset, and
        // only their static fields that are neither final nor primitive, so primitive statics such
        // as counters or flags keep their values between runs.
        for (String name : new String[]{"com.evmerex.drivesyncrypt.db.SQLiteHelper",
                "com.evmerex.drivesyncrypt.services.SyncryptService"}) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void setBattery(int percent, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The user's answer to the permission request the activity made last. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("No permission request to answer");
        if (grant) {
            // Every requested permission is granted or every one is denied together. The system
            // dialog lets the user answer each permission on its own, so mixed results never reach
            // the activity here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        // the permission dialog was an activity started for result; the user's answer closes it
        while (shadowOf(activity).peekNextStartedActivityForResult() != null && PERMISSION_DIALOG.equals(
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The user picks this account in the account picker the activity opened last. */
    public static void pickAccount(Activity activity, String accountName) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) throw new IllegalStateException("No account picker open");
        // The picker always returns RESULT_OK with a Google account type. The real picker gives
        // RESULT_CANCELED when the user backs out, and that case never arises through this method.
        Intent result = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The user goes through the billing screen that the buy intent opened. */
    public static void finishBuyFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || billing == null) throw new IllegalStateException("No buy flow open");
        Object[] result = billing.buyFlowResult();
        shadowOf(activity).callOnActivityResult(request.requestCode, (Integer) result[0], (Intent) result[1]);
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the background threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static void deliverService(final Intent intent) {
        final ComponentName component = intent.getComponent();
        // Intents for another package's components are dropped without error rather than started
        // in that package. A class name that cannot be loaded is likewise ignored.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Service service = service(component.getClassName());
                if (service != null) {
                    // Flags are always 0, and the start id comes from one counter shared by all
                    // services. The system numbers start ids separately for each service.
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
        });
    }

    /** The running instance of the app's service, created when first needed. */
    @SuppressWarnings("unchecked")
    public static Service service(String className) {
        synchronized (services) {
            ServiceController<? extends Service> controller = services.get(className);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
                } catch (ClassNotFoundException e) {
                    return null;
                }
                services.put(className, controller);
            }
            return controller.get();
        }
    }

    public static boolean isServiceCreated(String className) {
        synchronized (services) {
            return services.containsKey(className);
        }
    }

    private static String key(Account account, String authority) {
        return account.type + "/" + account.name + "/" + authority;
    }

    /** Binds the app's sync adapter for the authority, as the sync manager does. */
    private static ISyncAdapter syncAdapter(String authority) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        // The first sync adapter service found in the package is bound whatever the authority. The
        // system's sync manager binds the adapter whose declared content authority matches the
        // request.
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            IBinder binder = service(info.serviceInfo.name).onBind(intent);
            return ISyncAdapter.Stub.asInterface(binder);
        }
        throw new IllegalStateException("No sync adapter for " + authority);
    }

    static void runSync(final Account account, final String authority, Bundle extras) {
        final String key = key(account, authority);
        ISyncAdapter adapter;
        synchronized (services) {
            adapter = adapters.get(authority);
        }
        if (adapter == null) {
            // the system binds the service on the app's main thread
            java.util.concurrent.FutureTask<ISyncAdapter> bind = new java.util.concurrent.FutureTask<>(() -> syncAdapter(authority));
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bind.run();
            } else {
                new Handler(Looper.getMainLooper()).post(bind);
            }
            try {
                adapter = bind.get();
            } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        ISyncContext context;
        synchronized (services) {
            adapters.put(authority, adapter);
            if (runningSyncs.containsKey(key)) return;
            context = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    // The SyncResult is not read, so nothing is rescheduled after a failed or
                    // partial sync. The system's sync manager would schedule a retry with backoff
                    // for soft errors.
                    boolean removed;
                    synchronized (services) {
                        removed = runningSyncs.get(key) == this;
                        if (removed) runningSyncs.remove(key);
                    }
                    if (removed) DeviceContentResolver.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
                }
            };
            runningSyncs.put(key, context);
        }
        DeviceContentResolver.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        asSystem(adapter, context, false, authority, account, extras);
    }

    /** Calls the adapter's binder as the system, the only caller it accepts. */
    private static synchronized void asSystem(ISyncAdapter adapter, ISyncContext context, boolean cancel,
                                              String authority, Account account, Bundle extras) {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            if (cancel) {
                adapter.cancelSync(context);
            } else {
                adapter.startSync(context, authority, account, extras);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    static boolean isSyncRunning(Account account, String authority) {
        if (account == null) return false;
        synchronized (services) {
            return runningSyncs.containsKey(key(account, authority));
        }
    }

    static void cancelRunningSync(Account account, String authority) {
        if (account == null) return;
        ISyncContext context;
        ISyncAdapter adapter;
        synchronized (services) {
            context = runningSyncs.remove(key(account, authority));
            adapter = adapters.get(authority);
        }
        if (context == null) return;
        asSystem(adapter, context, true, authority, account, null);
        DeviceContentResolver.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
    }
    /**
     * The user's first start of the app: MainActivity opens, the permissions are granted and the
     * account is picked in the account picker; returns once the info card shows the account.
     */
    public static org.robolectric.android.controller.ActivityController<com.evmerex.drivesyncrypt.MainActivity> launch(
            String accountName) {
        org.robolectric.android.controller.ActivityController<com.evmerex.drivesyncrypt.MainActivity> controller =
                Robolectric.buildActivity(com.evmerex.drivesyncrypt.MainActivity.class).setup();
        final Activity activity = controller.get();
        answerPermissions(activity, true);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        pickAccount(activity, accountName);
        waitFor(() -> screenText(activity).contains(accountName), 10000);
        return controller;
    }

    /** The user taps the toolbar action with this id. */
    public static void clickAction(Activity activity, int id) {
        android.support.v7.widget.Toolbar toolbar = find(activity.getWindow().getDecorView(),
                android.support.v7.widget.Toolbar.class);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The first view of this class in the tree, depth first. */
    public static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether any requested sync is still running. */
    public static boolean isSyncing() {
        synchronized (services) {
            return !runningSyncs.isEmpty();
        }
    }

    /** The texts a user sees: the toolbar's title and visible actions, then each shown text. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof android.support.v7.widget.Toolbar) {
            android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) view;
            out.append("[toolbar] ").append(toolbar.getTitle());
            android.view.Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) out.append(" | ").append(menu.getItem(i).getTitle());
            }
            out.append('\n');
        } else if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                if (view instanceof android.widget.CompoundButton) {
                    out.append(((android.widget.CompoundButton) view).isChecked() ? "[on] " : "[off] ");
                }
                out.append(text).append('\n');
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
