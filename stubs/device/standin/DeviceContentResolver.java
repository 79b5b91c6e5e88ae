/*
 * Part of the device stand-in: what Android's sync manager does and Robolectric does not. A
 * requested sync binds the app's sync adapter service and starts the sync through the adapter's
 * binder, as the system does; while it runs the sync reads as active and the status listeners
 * are told; cancelSync cancels it. Periodic syncs stay recorded by Robolectric, and cancelSync
 * leaves them as Android does. Named in robolectric.properties.
 */
package standin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {
    private static final Map<Object, SyncStatusObserver> listeners = new LinkedHashMap<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        if (account != null) {
            Device.runSync(account, authority, extras);
        }
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return Device.isSyncRunning(account, authority);
    }

    @Implementation
    protected static void cancelSync(Account account, String authority) {
        Status status = getStatus(account, authority);
        if (status != null) {
            status.syncRequests = 0;
        }
        Device.cancelRunningSync(account, authority);
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        synchronized (listeners) {
            listeners.put(handle, callback);
        }
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (listeners) {
            listeners.remove(handle);
        }
    }

    static void notifyListeners(int which) {
        List<SyncStatusObserver> observers;
        synchronized (listeners) {
            observers = new ArrayList<>(listeners.values());
        }
        for (SyncStatusObserver observer : observers) {
            observer.onStatusChanged(which);
        }
    }

    /** How many status listeners the app has added and not removed. */
    public static int listenerCount() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
