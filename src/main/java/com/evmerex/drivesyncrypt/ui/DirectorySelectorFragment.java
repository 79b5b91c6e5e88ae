/*
 * Shows a list of either local or Google Drive directories, chosen by the "stype" argument
 * ("local" or "drive"), displays the current directory and checks each directory the adapter
 * reports. A directory is rejected if it is the external storage root, or the Drive root while
 * mPremium is false, or if an existing sync entry from SyncDirDataSource already uses it; the
 * result goes to the hosting activity through OnDirSelectorFragmentListener. The lifecycle order
 * matters: onAttach sets mListener and onCreate loads the sync entries and the storage root before
 * onCreateView builds an adapter. The local adapter calls onDirectoryChange from inside its
 * constructor, which already needs the views, mSyncDirs, externalStorage and mListener.
 */
package com.evmerex.drivesyncrypt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.R;
import com.evmerex.drivesyncrypt.db.SyncDir;
import com.evmerex.drivesyncrypt.db.SyncDirDataSource;

import java.sql.SQLException;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DirectorySelectorFragment.OnDirSelectorFragmentListener} interface
 * to handle interaction events.
 */
public class DirectorySelectorFragment extends Fragment
        implements DirectoryAdapter.OnDirectoryChange, DirectoryDriveAdapter.OnDirectoryChange {
    /**
     * Used both as the argument key and as the saved-state key for mType.
     */
    private static final String ARG_TYPE = "stype";
    private boolean mPremium;
    private String mLocalDir;
    private String mDriveDir;
    private String mDriveDirId;
    private String mType;

    private TextView tvDirectory;
    private TextView tvError;
    private TextView tvInfoDirSelector;
    private ProgressBar mBar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private DirectoryAdapter mAdapter;
    private DirectoryDriveAdapter mDriveAdapter;
    private OnDirSelectorFragmentListener mListener;
    private String externalStorage;

    private List<SyncDir> mSyncDirs;
    private SyncDirDataSource mSyncDirDataSource;

    public DirectorySelectorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type Type of directory selector needed: local or drive.
     * @return A new instance of fragment DirectorySelectorFragment.
     */
    public static DirectorySelectorFragment newInstance(String type) {
        DirectorySelectorFragment fragment = new DirectorySelectorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // On recreation the arguments are skipped here and onCreateView takes mType from the saved
        // state instead.
        if (saveInstanceState == null) {
            if (getArguments() != null) {
                mType = getArguments().getString(ARG_TYPE);
            }
        }
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        // Read from the boolean stored under "unused", default false; it decides only whether the
        // Drive root may be chosen.
        mPremium = settings.getBoolean("unused", false);

        externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

        mSyncDirDataSource = new SyncDirDataSource(getActivity());
        try {
            // An open failure only prints its trace; getSyncDirs is still called below.
            mSyncDirDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Read once, so sync entries added after this fragment was created are not seen by the
        // checks below.
        mSyncDirs = mSyncDirDataSource.getSyncDirs();
    }

    /**
     * Matches by exact string equality against each entry's local path.
     */
    private boolean syncDirLocalExists(String localDir) {
        for (SyncDir syncDir : mSyncDirs) {
            if (syncDir.getLocalDir().equals(localDir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on Drive folder id, so a folder counts as used no matter which path led to it.
     */
    private boolean syncDirDriveExists(String driveDirId) {
        for (SyncDir syncDir : mSyncDirs) {
            if (syncDir.getDriveDirId().equals(driveDirId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores the selector type saved by onSaveInstanceState after the fragment is recreated.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getString(ARG_TYPE);
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dirselector, container, false);

        tvDirectory = (TextView) rootView.findViewById(R.id.tvDirectory);
        tvInfoDirSelector = (TextView) rootView.findViewById(R.id.tvInfoDirSelector);
        tvError = (TextView) rootView.findViewById(R.id.tvError);
        tvError.setVisibility(View.GONE);

        mBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        tvDirectory.setText("");
        if (mType.equals("local")) {
            tvInfoDirSelector.setText("Select local directory");
            // The adapter constructor has already called onDirectoryChange, so mLocalDir holds the
            // storage root here; reporting it as not valid agrees with the root rule.
            mAdapter = new DirectoryAdapter(getActivity(), this);
            mRecyclerView.setAdapter(mAdapter);
            mListener.onLocalDirSelectorFragment(mLocalDir, false);
        } else if (mType.equals("drive")) {
            tvInfoDirSelector.setText("Select Google Drive directory");
            mDriveAdapter = new DirectoryDriveAdapter(getActivity(), this);
            mRecyclerView.setAdapter(mDriveAdapter);
            // The Drive listing is still loading, so the directory and id may still be null here
            // and nothing is valid yet; onDirectoryChange decides once the listing has arrived.
            mListener.onDriveDirSelectorFragment(mDriveDir, mDriveDirId, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TYPE, mType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clear message if the host activity does not implement the
            // listener, since every directory change is reported through it.
            mListener = (OnDirSelectorFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDirectoryChange(String directory) {
        mLocalDir = directory;
        boolean valid;
        if (directory.equals(externalStorage)) {
            // The accent colour marks a rejected directory; the else branch restores the normal
            // text colour.
            tvDirectory.setTextColor(getResources().getColor(R.color.color_accent));
            tvError.setText("External storage root directory can't be used for sync");
            tvError.setVisibility(View.VISIBLE);
            valid = false;
        } else if (syncDirLocalExists(directory)) {
            tvDirectory.setTextColor(getResources().getColor(R.color.color_accent));
            tvError.setText("Directory already exists on a sync entry");
            tvError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            tvDirectory.setTextColor(getResources().getColor(R.color.abc_primary_text_material_light));
            tvError.setVisibility(View.GONE);
            valid = true;
        }
        tvDirectory.setText(directory);
        mListener.onLocalDirSelectorFragment(mLocalDir, valid);
    }

    @Override
    public void onDirectoryChange(String directory, String id) {
        mDriveDir = directory;
        mDriveDirId = id;
        boolean valid;
        // "/" is the path DirectoryDriveAdapter uses for its root; with mPremium true the root
        // passes through to the existing-entry check.
        if (directory.equals("/") && !mPremium) {
            tvDirectory.setTextColor(getResources().getColor(R.color.color_accent));
            tvError.setText("Google Drive root directory can't be used for sync on free version");
            tvError.setVisibility(View.VISIBLE);
            valid = false;
        } else if (syncDirDriveExists(id)) {
            tvDirectory.setTextColor(getResources().getColor(R.color.color_accent));
            tvError.setText("Directory already exists on a sync entry");
            tvError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            tvDirectory.setTextColor(getResources().getColor(R.color.abc_primary_text_material_light));
            tvError.setVisibility(View.GONE);
            valid = true;
        }
        tvDirectory.setText(directory);
        mListener.onDriveDirSelectorFragment(mDriveDir, mDriveDirId, valid);
    }

    /**
     * Delegates to whichever adapter onCreateView built for this fragment's type.
     */
    public void createDirectory(String name) {
        if (mType.equals("local")) {
            mAdapter.createDirectory(name);
        } else if (mType.equals("drive")) {
            mDriveAdapter.createDirectory(name);
        }
    }

    @Override
    public void onRetrieveStart() {
        // Called by the Drive adapter before each listing or create call; onRetrieveFinish hides
        // the bar once the call ends.
        mBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRetrieveFinish() {
        mBar.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnDirSelectorFragmentListener {
        public void onLocalDirSelectorFragment(String directory, boolean valid);
        public void onDriveDirSelectorFragment(String directory, String id, boolean valid);
    }
}
