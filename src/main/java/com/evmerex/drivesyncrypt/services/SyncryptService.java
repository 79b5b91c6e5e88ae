package com.evmerex.drivesyncrypt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync. It instantiates the sync adapter and returns
 * its android.os.IBinder.
 */
public class SyncryptService extends Service {
    // Storage for an instance of the SyncryptAdapter
    private static SyncryptAdapter sSyncryptAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncryptAdapterLock = new Object ();

    /**
     * The lock ensures only one adapter is created per process, even if onCreate runs for several
     * instances. The static field keeps it for the life of the process, and onBind returns its
     * binder.
     */
    @Override
    public void onCreate () {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized ( sSyncryptAdapterLock ) {
            if ( sSyncryptAdapter == null ) {
                sSyncryptAdapter = new SyncryptAdapter ( getApplicationContext (), true, false );
            }
        }
    }

    /**
     * Return a Binder obtained from the sync adapter.
     * 
     * @return the Binder of the sync adapter
     */
    @Override
    public IBinder onBind ( Intent intent ) {
        /*
         * Get the object that allows external processes to call onPerformSync().
         */
        return sSyncryptAdapter.getSyncAdapterBinder ();
    }
}
