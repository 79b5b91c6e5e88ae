/*
 * Lets the user browse Google Drive folders in a RecyclerView, starting at the "root" alias.
 * readDirectories keeps three pieces of shared state in step, namely the current folder id, a
 * readable slash path and a map from each visited folder id to the id it was entered from, and
 * then starts a DriveGetFolders task. The listing arrives later on the UI thread in onPostExecute,
 * which hands it to updateUI to swap the list, redraw and report path and id to the listener.
 * onRetrieveStart and onRetrieveFinish bracket each network call so the host can show progress,
 * and createDirectory makes a folder under the current id and relists on success.
 */
package com.evmerex.drivesyncrypt.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.model.DirDriveItem;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DirectoryDriveAdapter extends RecyclerView.Adapter<DirectoryDriveAdapter.DirViewHolder> {

    private static final String TAG = DirectoryDriveAdapter.class.getSimpleName();

    private Context mContext;
    private GoogleAccountCredential mCredential;
    private String mCurrentDir;
    private List<DirDriveItem> mDirItems;
    private OnDirectoryChange onDirectoryChangeListener;
    /**
     * Parses Drive timestamps rendered as RFC 3339 in UTC with milliseconds; Locale.US keeps
     * parsing independent of the device locale.
     */
    private SimpleDateFormat gFormat;
    private Drive mDrive;
    /**
     * Drive accepts "root" as the id of the user's root folder, so it can be placed directly in
     * the list query.
     */
    private final String ROOT = "root";
    private final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory mJsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Remembers, for each folder id entered, the id it was entered from, because going up through
     * ".." relies on this map rather than on parents read from Drive.
     */
    private HashMap<String, String> mFileParent;
    /**
     * Readable path shown to the user, built from folder names; it is "/" at the root.
     */
    private String mPath;
    private String mParentDir;

    public DirectoryDriveAdapter(Context context, OnDirectoryChange listener) {
        mContext = context;
        mCurrentDir = ROOT;
        mPath = "/";
        onDirectoryChangeListener= listener;
        gFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        gFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mFileParent = new HashMap<String, String>();

        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        //Initialize credentials and service object.
        mCredential = GoogleAccountCredential.usingOAuth2(
                mContext, Arrays.asList(DriveScopes.DRIVE));
        // The root URL can be overridden through the "drive_root_url" setting and otherwise
        // defaults to Drive.DEFAULT_ROOT_URL.
        mDrive = new Drive.Builder(
                mTransport,
                mJsonFactory,
                mCredential)
                .setApplicationName("com.evmerex.drivesyncrypt")
                .setRootUrl(settings.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                .build();
        String accountName = settings.getString("gaccount", "");
        // With no stored account name, no account is selected on the credential before the first
        // listing runs.
        if (accountName != null && !accountName.equals("")) {
            mCredential.setSelectedAccountName(accountName);
        }

        // Starts the first listing asynchronously, so mDirItems stays null and getItemCount
        // returns 0 until updateUI runs.
        readDirectories(-1);
    }

    private void readDirectories(int position) {
        if (position == 0 && !mCurrentDir.equals(ROOT)) {
            mParentDir = mFileParent.get(mCurrentDir);
            // A folder missing from the map falls back to the root.
            if (mParentDir == null) {
                mCurrentDir = ROOT;
            } else {
                mCurrentDir = mParentDir;
            }
            // Going up to the root resets the path to "/" instead of cutting it: cutting "/Photos"
            // at its last "/" would leave an empty string.
            if (mCurrentDir.equals(ROOT)) {
                mPath = "/";
            } else {
                // Drops the last name: "/Photos/2020" becomes "/Photos".
                int sepPos = mPath.lastIndexOf("/");
                mPath = mPath.substring(0, sepPos);
            }
        } else if (position != -1) {
            if (mCurrentDir.equals(ROOT)) {
                mParentDir = ROOT;
            } else {
                mParentDir = mCurrentDir;
            }
            // position indexes the list the user clicked on; mDirItems is replaced only later, in
            // updateUI.
            mCurrentDir = mDirItems.get(position).getFilename().getId();
            // Only the first recorded parent of an id is kept, so reaching a folder by another
            // route does not overwrite it.
            if (!mFileParent.containsKey(mCurrentDir)) {
                mFileParent.put(mCurrentDir, mParentDir);
            }
            // Joins names so that "/" becomes "/Photos" and then "/Photos/2020", with no doubled
            // slash.
            if (!mPath.equals("/")) {
                mPath = mPath + "/";
            }
            mPath = mPath + mDirItems.get(position).getFilename().getName();
        }
        getDirectories();
        // This redraws the list that is still held; the new folders are shown when updateUI runs.
        if (position >= 0) {
            notifyDataSetChanged();
        }
    }

    @Override
    public DirViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.cardview_dirselector, viewGroup, false);
        return new DirViewHolder(view);
    }

    /**
     * Converts through the DateTime's RFC 3339 text; if parsing fails the stack trace is printed
     * and null is returned.
     */
    private Date gDate2Date(DateTime dateTime) {
        Date date = null;
        try {
            date = gFormat.parse(dateTime.toStringRfc3339());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public void onBindViewHolder(DirViewHolder holder, int position) {
        DirDriveItem dirItem = mDirItems.get(position);
        if (position == 0 && !mCurrentDir.equals(ROOT)) {
            holder.tvTitle.setText("..");
            // View holders are reused, so the ".." row clears any date left there by an earlier
            // folder row.
            holder.tvDetails.setText("");
        } else {
            holder.tvTitle.setText(dirItem.getFilename().getName());
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
            DateTime dateTime = dirItem.getFilename().getModifiedTime();
            if (dateTime != null) {
                holder.tvDetails.setText("Modified: " + dateFormat.format(gDate2Date(dateTime)));
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mDirItems != null ? mDirItems.size() : 0);
    }

    /**
     * Shows progress before the task starts; updateUI hides it again when the task finishes.
     */
    private void getDirectories() {
        onDirectoryChangeListener.onRetrieveStart();
        DriveGetFolders driveGetFolders= new DriveGetFolders(mDrive);
        driveGetFolders.execute("");
    }

    /**
     * Runs from onPostExecute on the UI thread, including after a failed listing, so the progress
     * indicator always ends and the listener still gets the current path and id.
     */
    protected void updateUI(List<DirDriveItem> dirDriveItems) {
        onDirectoryChangeListener.onRetrieveFinish();
        mDirItems = dirDriveItems;
        notifyDataSetChanged();
        onDirectoryChangeListener.onDirectoryChange(mPath, mCurrentDir);
    }

    public void createDirectory(String name) {
        onDirectoryChangeListener.onRetrieveStart();
        DriveCreateDir createDir = new DriveCreateDir();
        createDir.execute(name);
    }

    /**
     * Lists the folders of mCurrentDir as it is when the task runs, off the UI thread.
     */
    private class DriveGetFolders extends AsyncTask<String, Integer, Long> {
        private List<DirDriveItem> dirItems;
        private Drive mDrive;
        private boolean mFailed;

        public DriveGetFolders (Drive drive) {
            mDrive = drive;
        }

        @Override
        protected Long doInBackground(String... params) {
            dirItems = new ArrayList<DirDriveItem>();
            try {
                Drive.Files.List list = mDrive.files().list();
                // Asks only for folders that are not in the trash and whose parents include the
                // current id.
                FileList files = list.setQ("trashed=false and " +
                        "mimeType = 'application/vnd.google-apps.folder' and " +
                        "'" + mCurrentDir + "' in parents").execute();
                if (files != null) {
                    for (File file : files.getFiles()) {
                        DirDriveItem dirDriveItem = new DirDriveItem();
                        dirDriveItem.setFilename(file);
                        dirItems.add(dirDriveItem);
                    }
                }
                // Sorted before ".." is inserted, so ".." stays first.
                Collections.sort(dirItems, DirDriveItem.Comparators.NAME);
                if (!mCurrentDir.equals(ROOT)) {
                    DirDriveItem dirDriveItem = new DirDriveItem();
                    File file = new File();
                    // Row 0 is handled through mFileParent in readDirectories, so this id is not
                    // used for navigation.
                    file.setId(ROOT);
                    file.setName("..");
                    dirDriveItem.setFilename(file);
                    dirItems.add(0, dirDriveItem);
                }
            } catch (UserRecoverableAuthIOException e) {
                // Drive access is not granted yet, so the consent screen asks for it.
                mContext.startActivity(e.getIntent());
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOExceptions other than the authorisation case set the failure flag; the
                // consent case still passes on the list collected so far.
                mFailed = true;
            }
            // The result is unused; onPostExecute reads dirItems and mFailed from the task
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            if (mFailed) {
                Toast.makeText(mContext, "Google Drive folders could not be read", Toast.LENGTH_LONG).show();
            }
            updateUI(dirItems);
        }
    }

    /**
     * Creates a folder named by params[0] inside mCurrentDir, giving 0 on success and null when
     * the create call throws IOException.
     */
    private class DriveCreateDir extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String title = params[0];
            File subFolder = new File();
            subFolder.setName(title);
            subFolder.setMimeType("application/vnd.google-apps.folder");
            List<String> parents = new ArrayList<String>();
            parents.add(mCurrentDir);
            subFolder.setParents(parents);

            Integer result = null;
            try {
                subFolder = mDrive.files().create(subFolder).execute();
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result means creation failed: no relisting follows, the progress ends and the
            // user is told.
            if (result != null) {
                // On success, relisting keeps progress showing until the fresh listing arrives, so
                // the new folder appears in order.
                getDirectories();
            } else {
                onDirectoryChangeListener.onRetrieveFinish();
                Toast.makeText(mContext, "The folder could not be created on Google Drive", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class DirViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView tvTitle;
        protected TextView tvDetails;

        public DirViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvDetails = (TextView) itemView.findViewById(R.id.tvDetails);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == itemView) {
                        readDirectories(getAdapterPosition());
                    } else if (v == tvDetails) {
                        readDirectories(getAdapterPosition());
                    }
                }
            };
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Implemented by the host to get the readable path with the folder id, and to show or hide
     * progress around network calls.
     */
    public interface OnDirectoryChange {
        public void onDirectoryChange(String directory, String id);
        public void onRetrieveStart();
        public void onRetrieveFinish();
    }
}
