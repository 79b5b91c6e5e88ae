/*
 * Watches a single local directory through Android's FileObserver and turns its events into file
 * log entries and service requests. onEvent classifies each event as modify or delete and records
 * the full path and the current time through FileLogDataSource. When instant upload is on, it also
 * asks DirectoryObserverService to sync. A newly created subdirectory produces an ADD_DIRECTORY
 * request so the service can give it its own observer, and deletion of the watched directory
 * produces a DEL_DIRECTORY request. Events are handled inside a lock on this observer, so one
 * observer processes them one at a time.
 */
package com.evmerex.drivesyncrypt.services;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.util.Log;

import com.evmerex.drivesyncrypt.db.FileLogDataSource;

import java.io.File;

public class DirectoryObserver extends FileObserver {

    private static String TAG = DirectoryObserver.class.getSimpleName ();

    /** Mask for IS_DIR events **/
    public static final int IS_DIR = 0x40000000;
    /**
     * These labels are what gets stored in the file log for an event.
     */
    public static final String FA_MODIFY = "modify";
    public static final String FA_DELETE = "delete";

    private Context mContext;
    private String mFullPath;
    private FileLogDataSource mFileLogDataSource;
    private boolean mInstantUpload;

    /**
     * ACCESS, OPEN and CLOSE_NOWRITE are not requested, so merely reading files in the directory
     * produces no callbacks.
     */
    private static final int WATCH_MASK =    FileObserver.CLOSE_WRITE |
            FileObserver.CREATE | FileObserver.DELETE |
            FileObserver.DELETE_SELF | FileObserver.MODIFY |
            FileObserver.MOVED_FROM | FileObserver.MOVED_TO |
            FileObserver.ATTRIB |
            DirectoryObserver.IS_DIR;

    /**
     * Create Observer for directory
     */
    public DirectoryObserver ( String path, FileLogDataSource fileLogDataSource, boolean instantUpload, Context context ) {
        super ( path, WATCH_MASK );
        mFullPath = path;
        mFileLogDataSource = fileLogDataSource;
        mContext = context;
        mInstantUpload = instantUpload;
    }

    /**
     * Create Observer for directory with the given event mask
     */
    public DirectoryObserver ( String path, int mask, FileLogDataSource fileLogDataSource, boolean instantUpload, Context context ) {
        // The caller's mask replaces WATCH_MASK, but onEvent classifies whatever arrives in the
        // same way.
        super ( path, mask );
        mFullPath = path;
        mFileLogDataSource = fileLogDataSource;
        mContext = context;
        mInstantUpload = instantUpload;
    }

    /**
     * Used only for the debug log. It matches exact values, so any flag combination other than the
     * three listed IS_DIR pairs gives "".
     */
    private String event2String ( int event ) {
        switch ( event ) {
            case FileObserver.ACCESS:
                return "ACCESS";
            case FileObserver.MODIFY:
                return "MODIFY";
            case FileObserver.ATTRIB:
                return "ATTRIB";
            case FileObserver.CLOSE_NOWRITE:
                return "CLOSE_NOWRITE";
            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE";
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.DELETE:
                return "DELETE";
            case FileObserver.DELETE_SELF:
                return "DELETE_SELF";
            case FileObserver.MOVED_FROM:
                return "MOVED_FROM";
            case FileObserver.MOVED_TO:
                return "MOVED_TO";
            case FileObserver.MOVE_SELF:
                return "MOVE_SELF";
            case FileObserver.OPEN:
                return "OPEN";
            case DirectoryObserver.IS_DIR | FileObserver.CLOSE_NOWRITE:
                return "ISDIR | CLOSE_NOWRITE";
            case DirectoryObserver.IS_DIR | FileObserver.ATTRIB:
                return "ISDIR | ATTRIB";
            case DirectoryObserver.IS_DIR | FileObserver.OPEN:
                return "ISDIR | OPEN";
            case FileObserver.ALL_EVENTS:
                return "ALL_EVENTS";
            default:
                return "";
        }
    }

    @Override
    public void onEvent ( int event, String path ) {

        String localEvent = "";
        synchronized ( this ) {
            // The order of the checks decides the outcome. A directory moved in arrives with the
            // MOVED_TO bit set, so it hits this branch as a modify and gets no observer of its
            // own. A plain CREATE of a file matches no branch, so nothing is logged until its
            // CLOSE_WRITE arrives.
            if ( ( event & FileObserver.ATTRIB ) != 0 || ( event & FileObserver.MODIFY ) != 0
                    || ( event & FileObserver.MOVED_TO ) != 0 || ( event & FileObserver.CLOSE_WRITE ) != 0 ) {
                localEvent = FA_MODIFY;
            } else if ( ( event & FileObserver.DELETE ) != 0 || ( event & FileObserver.MOVED_FROM ) != 0 ) {
                localEvent = FA_DELETE;
            } else if ( event == ( FileObserver.CREATE | IS_DIR ) ) {
                Log.d ( TAG, "New directory: " + path );
                localEvent = FA_MODIFY;
                Intent intent = new Intent ( mContext, DirectoryObserverService.class );
                intent.setAction ( DirectoryObserverService.ACTION_ADD_DIRECTORY );
                // sync_dir carries this observer's own path, and dir_path carries the new name
                // relative to it. The service joins the two into the full path.
                intent.putExtra ( "sync_dir", mFullPath );
                intent.putExtra ( "dir_path", path );
                intent.putExtra ( "instant_upload", mInstantUpload );
                mContext.startService ( intent );
            } else if ( ( event & FileObserver.DELETE_SELF ) != 0 ) {
                // localEvent stays empty in this branch, so the deletion of the watched directory
                // itself is neither logged nor synced.
                Log.d ( TAG, "Delete observer for directory: " + mFullPath );
                // Delete observers, for the deleted directory
                Intent intent1 = new Intent ( mContext, DirectoryObserverService.class );
                intent1.setAction ( DirectoryObserverService.ACTION_DEL_DIRECTORY );
                intent1.putExtra ( "dir_path", mFullPath );
                mContext.startService ( intent1 );
            }

            // path is null for events on the watched directory itself, such as its ATTRIB; those
            // are not logged. Names starting with ".~" are ignored.
            if( !localEvent.isEmpty () && path != null && !path.startsWith ( SyncryptAdapter.TEMP_PREFIX ) ) {
                // The full path is this directory plus the relative name, and the timestamp is the
                // handling time in milliseconds.
                mFileLogDataSource.createFileLog ( mFullPath + File.separator + path, System.currentTimeMillis (), localEvent );
                Log.d ( TAG, "Observer call sync" );
                // Every qualifying event sends a request, and the service collapses bursts of them
                // into one delayed sync.
                if ( mInstantUpload ) {
                    Intent intent1 = new Intent ( mContext, DirectoryObserverService.class );
                    intent1.setAction ( DirectoryObserverService.ACTION_SYNC );
                    mContext.startService ( intent1 );
                }
            }

            Log.d ( TAG, "Event: " + event + " (" + event2String ( event ) + ") " + " Path: " + path );
        }
    }
}
