/*
 * Browses a folder of local audio or video files in a list, plays or opens the entry that is
 * tapped, and shows a sliding panel with playback controls and details of the selected track.
 * Folder contents arrive from a LoadFolderTask in batches into mAdapter, and every new load
 * cancels earlier tasks and clears the list first. Playback commands go to MusicService as
 * intents. Position updates and player status come back through a local broadcast receiver,
 * registered in onActivityCreated and removed in onDestroyView. A long press starts a selection
 * action mode whose delete, move and tag-edit actions work on the ListView's checked positions,
 * which are offset by one because of a header view.
 */
package com.renrovan.tubik.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.FolderItem;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LoadFolderTask;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.LocalTrackListAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.renrovan.tubik.ui.view.SelectFSItemDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Uses mApp and the toolbar helpers inherited from BaseFragment. onCreateView must run before
 * onViewCreated and onActivityCreated, because both attach listeners to views that only
 * initSlidePanel and onCreateView look up.
 */
public class LocalTrackListFragment extends BaseFragment {

    /**
     * Summary line above the list. It is hidden while a folder loads, filled with count, size and
     * duration when loading completes, and shown or hidden again by the scroll listener.
     */
    private TextView mHeaderText;
    /**
     * Carries one header view, so a list position is always the adapter index plus one; code that
     * mixes the two must convert.
     */
    private ScrollDetectingListView lv;
    private ProgressBar pbLoad;
    private LocalBroadcastManager mBroadcastManager;
    private LocalTrackListAdapter mAdapter;
    private ActionMode mActionMode;
    /**
     * Set only by the delete confirmation, to true when at least one position was checked.
     */
    private boolean isPlaylistWasChanged;
    /**
     * Folder-loading tasks started by loadLocalTrackList. clearTaskList creates the list lazily
     * and runs before every add, so the list is never null when a task is recorded.
     */
    private ArrayList<LoadFolderTask> mTaskList;
    /**
     * Folder last passed to loadLocalTrackList. New folders are created under it, and
     * onDestroyView stores it as the last local path.
     */
    private String mCurrentPath;
    /**
     * Kept so onDestroyView can hide the video toggle when the view goes away.
     */
    private MenuItem menuVideoItem;
    /**
     * True when the current listing was loaded in video mode. It picks the menu title and is
     * passed on when a subfolder is opened, so the mode stays the same while navigating.
     */
    private boolean mIsVideoLoaded;
    /**
     * Shared by every SetMP3InfoTask. It is created on first use in onPreExecute and only hidden
     * afterwards, so later edits reuse it.
     */
    public ProgressDialog pd;

    /**
     * Path at which loadLocalTrackList adds no parent entry.
     */
    private final static String ROOT = "/";
    private RelativeLayout rlBuyPlace;
    private Button btnBuy;
    private SlidingUpPanelLayout trackSlidePanel;
    private TextView slideTrackName;
    private TextView slideTrackBitrate;
    private TextView slideTrackDuration;
    private TextView slideTrackSize;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private ImageView btnNext;
    private ImageView btnPrev;
    private ImageView btnPlay;
    private ImageView btnRepeat;
    private ImageView btnRandom;
    private ImageView btnPause;
    private SeekBar seek;
    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private ImageView ivPlayer;
    private ImageView ivYoutube;
    /**
     * Created in onActivityCreated and unregistered in onDestroyView; it reacts to the "seek" and
     * "service" actions from getFilter.
     */
    private BroadcastReceiver mMessageReceiver;

    /*For Action mode*/
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Callback for the selection mode started by a long press. It inflates the delete, move
        // and edit actions, and returning true lets the mode start.
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.context_localist_menu, menu);
            return true;
        }

        // Returning false tells the action mode that nothing in the menu changes after creation.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_del: {
                    // The confirm dialog needs an activity context, so nothing happens when the
                    // fragment is detached.
                    if (getActivity() != null) {
                        /*Show confirm dialog*/
                        final AppDialog dialog = new AppDialog(getActivity());
                        dialog.setContentView(R.layout.dialog_confirm);

                        final Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
                        final Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
                        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
                        btnYes.setText(R.string.yes);
                        btnNo.setText(R.string.no);
                        tvMsg.setText(R.string.action_delete_tracks);

                        btnNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Finishing the mode on cancel runs onDestroyActionMode, which
                                // clears the checked positions.
                                mode.finish();
                                dialog.dismiss();
                            }
                        });

                        btnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mAdapter != null) {
                                    /*Перебираем все выбранные треки в компоненте и удаляем их*/
                                    SparseBooleanArray checked = lv.getCheckedItemPositions();
                                    if (checked != null) {
                                        // Walks the checked keys in ascending order, so entries
                                        // that sit higher in the list are handled first.
                                        int removed = 0;
                                        for (int i = 0; i < checked.size(); i++) {
                                            int pos = checked.keyAt(i);
                                            // keyAt gives a list position that includes the
                                            // header, so 1 is subtracted for the header and
                                            // removed for the entries this loop has already
                                            // taken out of the adapter. Example: checked positions
                                            // 2 and 4 give adapter index 1 first; after that entry
                                            // is gone, position 4's item sits at 4 - 1 - 1 = 2.
                                            FolderItem item = mAdapter.getItem(pos - removed - 1);
                                            // A null File from get() marks a track entry. Any
                                            // other entry except the parent and root navigation
                                            // entries is a folder and is deleted recursively
                                            // through Tools.deleteFolder.
                                            if (item.get() == null) {
                                                LocalTrack track = item.getTrack();
                                                if (track != null) {
                                                    File file = track.getFile();
                                                    // Only regular files are deleted, and the adapter
                                                    // entry is dropped only when File.delete reports
                                                    // success.
                                                    if (file.isFile()) {
                                                        if (file.delete()) {
                                                            mAdapter.remove(item);
                                                            removed++;
                                                        }
                                                    }
                                                }
                                            } else if (!item.getIsParent() && !item.getIsRoot()) {
                                                if (Tools.deleteFolder(item.get())) {
                                                    mAdapter.remove(item);
                                                    removed++;
                                                }
                                            }
                                        }

                                        // Set whenever something was checked, whether or not the
                                        // deletes succeeded. The summary line is hidden because
                                        // its counts no longer match the list.
                                        isPlaylistWasChanged = checked.size() > 0;
                                        if (isPlaylistWasChanged) {
                                            mHeaderText.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                                // The mode is finished even when the adapter is null, so the
                                // selection never outlives the dialog.
                                mode.finish();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    break;
                }

                // Opens a directory chooser that starts at the default music folder and allows one
                // target; the move runs when the user confirms a folder.
                case R.id.action_move: {
                    SelectFSItemDialog dlg = new SelectFSItemDialog();
                    dlg.setInitialPath(mApp.getDefaultMusicFolder());
                    dlg.setIsDirChooseMode();
                    dlg.setIsMultipleSelect(false);
                    dlg.setOnChoseListener(new SelectFSItemDialog.ChosenListener() {
                        @Override
                        public void onChoseOK(String currentPath) {
                            // Positions are read at confirm time, while the action mode is still
                            // active and its checks are still in place.
                            SparseBooleanArray checked = lv.getCheckedItemPositions();
                            if (checked != null) {
                                ArrayList<FolderItem> foldersSet = new ArrayList<FolderItem>();
                                for (int i = 0; i < checked.size(); i++) {
                                    int key = checked.keyAt(i);
                                    if (checked.get(key)) {
                                        // getItemAtPosition takes list positions, header included,
                                        // so no offset is needed here, unlike the delete branch.
                                        FolderItem selectedItem = (FolderItem) lv.getItemAtPosition(key);
                                        foldersSet.add(selectedItem);
                                    }
                                }
                                moveTracksToFolder(foldersSet, currentPath);
                            }
                        }

                        // Moves every entry in trackList into newTrackPath with File.renameTo,
                        // removes each moved entry from the adapter, reports the count in a toast
                        // and then ends the action mode.
                        private void moveTracksToFolder(ArrayList<FolderItem> trackList, String newTrackPath) {
                            int moveCount = 0;
                            for (FolderItem item : trackList) {
                                // Entries without a track are folders, including the parent and
                                // root navigation entries.
                                if (item.getTrack() == null) {
                                    /*it is a folder*/

                                    /*Move folder*/
                                    if (item.get() != null) {
                                        File f = item.get();
                                        if (f != null && f.isDirectory()) {
                                            // Parent and root entries only navigate the tree, so
                                            // they are never moved.
                                            if (!item.getIsParent() && !item.getIsRoot()) {
                                                String strPath = item.get().getPath();
                                                File src = new File(strPath);

                                                File dst = new File(newTrackPath + "/" + src.getName());
                                                /*Если такое имя уже существует, то не перемещаем папку*/
                                                if (dst.exists() && dst.isDirectory()) {
                                                    Toast.makeText(getActivity(), getString(R.string.folder_exists_at_destination), Toast.LENGTH_LONG).show();
                                                } else {
                                                    // renameTo returns false on failure; the entry then
                                                    // stays in the list and is not counted.
                                                    boolean moved = src.renameTo(dst);
                                                    if (moved) {
                                                        mAdapter.remove(item);
                                                        moveCount++;
                                                    }
                                                }
                                            }
                                            /*Can't move root and parent folder*/
                                        }
                                    }
                                } else {

                                    String strPath = item.getTrack().getPath();
                                    File src = new File(strPath);

                                    // The destination keeps the file's own name inside the chosen
                                    // folder.
                                    File dst = new File(newTrackPath + "/" + src.getName());
                                    boolean same = dst.getAbsoluteFile().equals(src.getAbsoluteFile());
                                    // An existing file with the same name is deleted first so the
                                    // rename can take its place, unless it is the track itself. An
                                    // existing directory with that name is left alone.
                                    if (dst.exists() && !same) {
                                        if (dst.isFile()) {
                                            dst.delete();
                                        }
                                    }
                                    boolean moved = !same && src.renameTo(dst);
                                    if (moved) {
                                        mAdapter.remove(item);
                                        moveCount++;
                                    }
                                }
                            }
                            // The toast needs an attached activity. Example: three items moved
                            // into /sdcard/Music format moved_items with 3 and that path.
                            if (getActivity() != null) {
                                String msg = getString(R.string.moved_items, moveCount, newTrackPath);
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                            // Ends selection mode whether or not any move succeeded.
                            mode.finish();
                        }
                    });
                    dlg.show(getFragmentManager(), "choose_move_on_path");
                    break;
                }

                case R.id.action_edit: {
                    final SparseBooleanArray checked = lv.getCheckedItemPositions();
                    if (checked != null) {
                        // With more than one selection, only a batch charset conversion is
                        // offered. With exactly one, the full editor opens, and only for a track.
                        if (checked.size() > 1) {
                            /*Можно изменять вой файл вместе, Надо сделать только кодировку*/
                            ArrayList<FolderItem> foldersSet = new ArrayList<FolderItem>();

                            for (int i = 0; i < checked.size(); i++) {
                                int key = checked.keyAt(i);
                                if (checked.get(key)) {
                                    FolderItem selectedItem = (FolderItem) lv.getItemAtPosition(key);
                                    foldersSet.add(selectedItem);
                                }
                            }
                            editMultipleTracks(foldersSet);
                        } else {
                            // Handles the single-selection case; a selected folder opens nothing.
                            for (int i = 0; i < checked.size(); i++) {
                                int key = checked.keyAt(i);
                                if (checked.get(key)) {
                                    FolderItem selectedItem = (FolderItem) lv.getItemAtPosition(key);
                                    if (selectedItem.getTrack() != null) {
                                        editSelectedTrack(selectedItem.getTrack());
                                    }
                                }
                            }
                        }
                    }
                    // The mode ends right after the dialog opens. The dialogs keep their own
                    // references to the selected items, so clearing the checks does not affect
                    // them.
                    mode.finish();
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        // Clears the checks so the next selection starts empty, redraws the rows, and resets
        // mActionMode so taps play again and the next long press opens a new mode.
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    /**
     * Reuses the edit_track layout with the title and artist fields and their separator lines
     * hidden, leaving only the charset spinner. On confirm, every track in target is re-tagged
     * through its own SetMP3InfoTask; folders in target are skipped.
     */
    private void editMultipleTracks(final ArrayList<FolderItem> target) {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.action_edit);
        dialog.setContentView(R.layout.edit_track);
        final Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        final Button btnNo = (Button) dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);
                // The spinner's entries are compared as plain strings, so their text must match
                // "utf-8" and "filename" exactly.
                String targetCharset = spCharset.getSelectedItem().toString();
                // Choosing "utf-8" does nothing and leaves the dialog open; any other choice
                // applies the change and closes it.
                if (targetCharset.compareTo("utf-8") != 0) {

                    for (FolderItem item : target) {
                        if (item.getTrack() != null) {
                            try {
                                LocalTrack track = item.getTrack();
                                String artist = track.getArtist();
                                String title = track.getTitle();
                                String tmpArtist;
                                String tmpTitle;
                                // "filename" takes artist and title from the file name instead of
                                // from the tag.
                                if (targetCharset.compareTo("filename") == 0) {
                                    tmpTitle = track.getTitleByFileName();
                                    tmpArtist = track.getArtistByFileName();
                                } else {
                                    // Otherwise the charset is detected from the title alone by
                                    // EncodedText. The bytes of both title and artist in that
                                    // charset are then read back in the chosen charset, so the
                                    // artist is re-decoded using the title's detected charset.
                                    String charset = new EncodedText(title).getCharacterSet();

                                    tmpTitle = new String(title.getBytes(charset), targetCharset);
                                    tmpArtist = new String(artist.getBytes(charset), targetCharset);
                                }
                                // A track whose converted artist or title comes out empty is left
                                // untouched.
                                if (tmpTitle.length() > 0 && tmpArtist.length() > 0) {
                                    // Passing false makes the task write a fresh ID3v2.4 tag and
                                    // drop any ID3v1 tag. Each task also renames its own file.
                                    SetMP3InfoTask task = new SetMP3InfoTask(track, false);
                                    task.execute(track.getPath(), tmpArtist, tmpTitle);
                                }
                            } catch (Exception ex) {
                                Logger.debug(this, ex);
                            }
                        }
                    }
                    dialog.dismiss();
                }
            }
        });

        // Hides the per-track text fields, since a batch edit only changes the encoding.
        EditText etTitle = (EditText) dialog.findViewById(R.id.editTitle);
        EditText etArtist = (EditText) dialog.findViewById(R.id.editArtist);
        View line1 = dialog.findViewById(R.id.line1);
        View line2 = dialog.findViewById(R.id.line2);
        line1.setVisibility(View.GONE);
        line2.setVisibility(View.GONE);
        etTitle.setVisibility(View.GONE);
        etArtist.setVisibility(View.GONE);
        dialog.show();
    }

    public static Fragment newInstance() {
        return new LocalTrackListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would never run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local_track_list, container, false);
        if (rootView != null) {
            // Runs first so the panel's views and listeners exist before the list is set up.
            initSlidePanel(rootView);
            lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);

            View headerView = inflater.inflate(R.layout.listview_head_empty, null);
            if (headerView != null) {
                // This header is why list positions are one greater than adapter indices
                // throughout the file.
                lv.addHeaderView(headerView);
            }

            mHeaderText = (TextView) rootView.findViewById(R.id.header);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
            rlBuyPlace = (RelativeLayout) rootView.findViewById(R.id.rlBuyPlace);
            btnBuy = (Button) rootView.findViewById(R.id.btnBuy);

        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on ivPlayer and ivYoutube having been found in initSlidePanel during
        // onCreateView.
        ivPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showPlayer();
            }
        });

        ivYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutubeSearch();
            }
        });
    }

    /**
     * Uses the panel's "artist - title" text as the search query; when there is no text, no
     * activity is started.
     */
    private void openYoutubeSearch() {
        String title = getSelectedYoutubeTitle();
        if (title != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", title);
            startActivity(intent);
        }
    }

    private String getSelectedYoutubeTitle() {
        // Returns null only when the panel label has no text object.
        return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        setToolbarTitle(getString(R.string.tab_local));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with mApp; onResume does the same again after the fragment comes
        // back.
        mApp.setCurrentPlayFragment(this);

        // The purchase banner is hidden only when the stored "is_owned" flag is true; a missing
        // value counts as false.
        if (SettingsManager.isValue(mApp, "is_owned", false)) {
            rlBuyPlace.setVisibility(View.GONE);
        } else {
            rlBuyPlace.setVisibility(View.VISIBLE);
        }

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a BaseActivity, because the cast is not checked.
                BaseActivity activity = (BaseActivity) getActivity();
                activity.doSale();
                Logger.action(mApp, "Interested in payment", "Payment", getFragmentName());
            }
        });

        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastFMCommentsActivity();
            }
        });

        // The lyrics button is shown and wired only when mApp.isSyncVK() is true.
        if (mApp.isSyncVK()) {
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLyricsActivity();
                }
            });
        } else {
            btnLyrics.setVisibility(View.GONE);
        }

        // "seek" broadcasts move the progress bar and time labels. "service" broadcasts carry a
        // status code that selects an adapter action. Every status reaction except the clearing on
        // 7 also requires mApp.compareFragmentToPlay to accept this fragment's name.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.compareTo("seek") == 0) {
                        int position = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        // -1 is the default when an extra is missing, and the update needs both
                        // values.
                        if (position != -1 && duration != -1) {
                            seek.setMax(duration);
                            seek.setProgress(position);
                            tvCurrentTime.setText(Tools.toHumanStringDuration(position));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("service") == 0) {
                        // Status broadcasts are ignored until initAdapter has created the adapter.
                        if (mAdapter != null) {
                            int status = intent.getIntExtra("status", -1);
                            switch (status) {
                                case 1:
                                // Statuses 1 and 2 advance to the next track, but only when the
                                // list is not empty.
                                case 2: {
                                    if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getCount() > 0) {
                                        mAdapter.playNext();
                                    }
                                    break;
                                }

                                case 3:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        mAdapter.playPrevious();
                                    }
                                    break;

                                // Status 4 swaps the pause button for the play button and pauses
                                // the adapter.
                                case 4:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        btnPause.setVisibility(View.GONE);
                                        btnPlay.setVisibility(View.VISIBLE);
                                        mAdapter.pause();
                                    }
                                    break;

                                // Status 6 shows the pause button, refreshes the panel and marks
                                // the playing row. It also rebuilds the menu so the edit item,
                                // which needs a selected track, appears.
                                case 6:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        if (mAdapter.getSelectedTrack() != null) {
                                            btnPause.setVisibility(View.VISIBLE);
                                            btnPlay.setVisibility(View.GONE);
                                            showTrackDetails();
                                            mAdapter.setPlayStatus();
                                            getActivity().supportInvalidateOptionsMenu();
                                        }
                                    }
                                    break;
                                // Status 7 clears the times and progress bar before refreshing the
                                // panel details.
                                case 7:
                                    if (mApp.compareFragmentToPlay(getFragmentName())) {
                                        if (mAdapter.getSelectedTrack() != null) {
                                            tvTotalTime.setText("");
                                            tvCurrentTime.setText("");
                                            seek.setProgress(0);
                                            showTrackDetails();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Uses the "service" and "seek" actions from getFilter.
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());

        // Runs after the receiver is registered, so status broadcasts that arrive during the first
        // folder load already reach this fragment.
        initAdapter();
    }

    /**
     * The receiver only distinguishes these two actions.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        return filter;
    }

    /**
     * Passes the selected track's artist and title as extras; without a selected track nothing
     * opens.
     */
    private void openLastFMCommentsActivity() {
        if (mAdapter != null) {
            LocalTrack currentTrack = mAdapter.getSelectedTrack();
            if (currentTrack != null) {
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("track_artist", currentTrack.getArtist());
                intent.putExtra("track_name", currentTrack.getTitle());
                startActivity(intent);
            }
        }
    }

    /**
     * Same extras as the comments screen, sent to Lyrics instead.
     */
    private void openLyricsActivity() {
        if (mAdapter != null) {
            LocalTrack currentTrack = mAdapter.getSelectedTrack();
            if (currentTrack != null) {
                Intent intent = new Intent(getActivity(), Lyrics.class);
                intent.putExtra("track_artist", currentTrack.getArtist());
                intent.putExtra("track_name", currentTrack.getTitle());
                startActivity(intent);
            }
        }
    }

    /**
     * Builds a new adapter, decides audio or video mode, loads the last folder, and attaches the
     * scroll and click listeners. The adapter is attached to the list later, in the load task's
     * onBegin.
     */
    public void initAdapter() {
        super.onStart();
        mAdapter = new LocalTrackListAdapter(getActivity(), R.layout.row_local_track_item);

        // Video mode starts only when the last path is exactly the same string as the default
        // video folder. Example: the same path with a trailing slash compares unequal and loads in
        // audio mode.
        mIsVideoLoaded = mApp.getDefaultVideoFolder().compareTo(mApp.getLastLocalPath()) == 0;
        if (mIsVideoLoaded) {
            // Rebuilds the menu so the video toggle's title matches the mode.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
        loadLocalTrackList(mApp.getLastLocalPath(), mIsVideoLoaded);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header and action bar show only when the list is scrolled to its top and the
                // panel is not expanded; any other state hides both.
                if (lv.getFirstVisiblePosition() == 0) {
                    if (trackSlidePanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mHeaderText.setVisibility(View.VISIBLE);
                        showActionBar();
                    } else {
                        mHeaderText.setVisibility(View.INVISIBLE);
                        hideActionBar();
                    }
                } else {
                    mHeaderText.setVisibility(View.INVISIBLE);
                    hideActionBar();
                }
            }
        });

        mAdapter.setOnItemClickListener(new LocalTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press during an existing mode is ignored; there, short taps toggle the
                // selection instead.
                if (mActionMode == null) {
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());

                    // Converts the adapter position to a list position past the header. Example:
                    // the first row, adapter 0, is list position 1.
                    checkListViewActionItem(position + 1);
                }
            }

            @Override
            public void onItemClick(int position, FolderItem folderItem) {

                if (mActionMode == null) {
                    // A folder entry, including the parent entry, is opened through its canonical
                    // path, keeping the current audio or video mode.
                    if (folderItem.getTrack() == null) {
                        try {
                            File file = folderItem.get();
                            if (file != null) {
                                String f = file.getCanonicalPath();
                                loadLocalTrackList(f, mIsVideoLoaded);
                            }
                        } catch (IOException ex) {
                            Logger.error(getActivity(), ex);
                        }
                    } else {
                        if (mAdapter != null) {
                            File file = folderItem.getTrack().getFile();
                            // Music files play through the adapter and MP4 files open externally.
                            // The two checks are independent, so a file matching both would do
                            // both.
                            if (Tools.getIsMusicFile(file)) {
                                mAdapter.play(folderItem);
                            }
                            if (Tools.getIsMP4File(file)) {
                                openVideo(file.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    // Inside the action mode, a tap toggles the row the same way a long press
                    // starts it.
                    checkListViewActionItem(position + 1);
                }
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void checkListViewActionItem(int position) {
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                if (checked != null) {
                    boolean val = !checked.get(position);
                    lv.setItemChecked(position, val);
                    if (!val) {
                        lv.getCheckedItemPositions().delete(position);
                    }
                    checked = lv.getCheckedItemPositions();
                    if (checked.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(checked.size() + " " + getString(R.string.selected));
                    }

                }
            }
        });
    }

    /**
     * Hands the file path to any app that handles video/mp4 through ACTION_VIEW.
     */
    private void openVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), "video/mp4");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * Saves the current folder, hides the video toggle, unregisters the receiver and cancels
     * pending folder loads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // An empty or null path is not stored, so the previous last path is kept.
        if (mCurrentPath != null && mCurrentPath.length() > 0) {
            mApp.setLastLocalPath(mCurrentPath);
        }

        if (menuVideoItem != null) {
            menuVideoItem.setVisible(false);
        }

        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }

        clearTaskList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mApp != null) {
            mApp.setCurrentPlayFragment(this);
            if (getView() != null) {
                // The state icons change buttons, so they are refreshed only when the view exists.
                showRandomState();
                showRepeatState();
            }
        }

        // Seek updates resume only when the panel is expanded or anchored.
        if (trackSlidePanel != null) {
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                startSeek();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (trackSlidePanel != null) {
            // Seek updates stop for both the expanded and the anchored state, and onResume
            // restarts them for both.
            if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                stopSeek();
            }
        }
    }

    private void initSlidePanel(View rootView) {
        /*init controls*/
        btnPrev = (ImageView) rootView.findViewById(R.id.ivBackward);
        btnNext = (ImageView) rootView.findViewById(R.id.ivForward);
        btnPlay = (ImageView) rootView.findViewById(R.id.ivPlay);
        btnPause = (ImageView) rootView.findViewById(R.id.ivPause);
        btnRepeat = (ImageView) rootView.findViewById(R.id.ivRepeat);
        btnRandom = (ImageView) rootView.findViewById(R.id.ivRandom);

        btnComments = (ImageButton) rootView.findViewById(R.id.btnComment);
        btnLyrics = (ImageButton) rootView.findViewById(R.id.btnLyric);
        btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);

        seek = (SeekBar) rootView.findViewById(R.id.seekProgress);
        tvTotalTime = (TextView) rootView.findViewById(R.id.tvTotalTime);
        tvCurrentTime = (TextView) rootView.findViewById(R.id.tvCurrentTime);
        trackSlidePanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slideTrackName = (TextView) rootView.findViewById(R.id.trackName);
        slideTrackBitrate = (TextView) rootView.findViewById(R.id.bit);
        slideTrackDuration = (TextView) rootView.findViewById(R.id.duration);
        slideTrackSize = (TextView) rootView.findViewById(R.id.size);
        ivPlayer = (ImageView) rootView.findViewById(R.id.trackLogo);
        ivYoutube = (ImageView) rootView.findViewById(R.id.youtubeLogo);
        // The panel can rest at a quarter of its range, which is the ANCHORED state handled below.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Collapsing stops seek updates; the action bar returns only when the list is
                // scrolled to its top.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
                    stopSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
                // The expanded panel covers the list, so the action bar is hidden while updates
                // run.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
                    startSeek();
                    hideActionBar();
                }

                // Anchored behaves like expanded for updates but keeps the action bar when the
                // list is at its top.
                if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
                    startSeek();
                    if (lv.getVerticalScrollOffset() == 0) {
                        showActionBar();
                    }
                }
            }
        });


        // Next and previous go through the adapter, while play and pause below are sent to
        // MusicService.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playNext();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.playPrevious();
            }
        });

        // The button swap does not happen here; it waits for the service's status 4 or 6
        // broadcast.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent action = new Intent(getActivity(), MusicService.class);
                action.setAction("com.renrovan.tubik.player.action.PLAY");
                getActivity().startService(action);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent action = new Intent(getActivity(), MusicService.class);
                action.setAction("com.renrovan.tubik.player.action.PAUSE");
                getActivity().startService(action);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideTrackName != null) {
                    // Shares the panel's "artist - title" text.
                    openShareDialog(slideTrackName.getText().toString());
                }
            }
        });


        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag; showRandomState then clears repeat whenever random ends
                // up on.
                boolean val = SettingsManager.isValue(getActivity(), "media_player_random", false);
                SettingsManager.setValue(getActivity(), "media_player_random", !val);
                showRandomState();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean val = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
                SettingsManager.setValue(getActivity(), "media_player_repeat", !val);
                showRepeatState();
            }
        });
        /*Only seeks moved by the user are sent to the player*/
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The receiver also calls setProgress on every "seek" broadcast, so without this
                // guard its updates would be sent straight back to the player.
                if (fromUser) {
                    sendSeekBroadcast(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Random and repeat are kept exclusive: when random is on, the repeat setting is forced false
     * and its icon reset. Example: repeat on, the user taps random, so random becomes true and
     * repeat false.
     */
    private void showRandomState() {
        boolean b = SettingsManager.isValue(getActivity(), "media_player_random", false);
        if (b) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    /**
     * Mirror of showRandomState: when repeat is on, the random setting is forced false.
     */
    private void showRepeatState() {
        boolean b = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
        if (b) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            SettingsManager.setValue(getActivity(), "media_player_random", false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    /**
     * Sends the bar's progress, in the same units the "seek" broadcast provides, over the same
     * local broadcast manager.
     */
    private void sendSeekBroadcast(int position) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", position);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Paired with startSeek. They are sent as the panel leaves or enters its visible states and
     * from onPause and onResume.
     */
    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    /**
     * Asks MusicService to show its player.
     */
    private void showPlayer() {
        if (getActivity() != null) {
            Intent action = new Intent(getActivity(), MusicService.class);
            action.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
            getActivity().startService(action);
        }
    }

    /**
     * Collapses the panel and fills it from the adapter's selected track. Bitrate, size and
     * duration are each hidden when missing or zero. Example: bitrate "320" shows "320Kb", while
     * "0" hides the label.
     */
    private void showTrackDetails() {
        trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        if (mAdapter != null) {
            LocalTrack track = mAdapter.getSelectedTrack();
            if (track != null) {
                slideTrackName.setText(track.getArtist() + " - " + track.getTitle());
                String bitrate = track.getBitrate();
                // The bitrate arrives as a string and is parsed to test for zero.
                if (bitrate != null && Integer.valueOf(bitrate) != 0) {
                    slideTrackBitrate.setText(bitrate + "Kb");
                    slideTrackBitrate.setVisibility(View.VISIBLE);
                } else {
                    slideTrackBitrate.setVisibility(View.GONE);
                }
                String size = track.getSizeHumanString();
                if (size == null) {
                    slideTrackSize.setVisibility(View.GONE);
                } else {
                    slideTrackSize.setText(size + "Mb");
                    slideTrackSize.setVisibility(View.VISIBLE);
                }
                // A zero duration hides the label instead of showing an empty time.
                long duration = track.getDurationLong();
                if (duration == 0) {
                    slideTrackDuration.setVisibility(View.GONE);
                } else {
                    slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
                    slideTrackDuration.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * The edit item shows only while a track is selected; status 6 rebuilds the menu so it can
     * appear. The video item switches between the audio and video downloads folders.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_inside, menu);
        final MenuItem editItem = menu.findItem(R.id.action_edit);

        if (mAdapter != null && mAdapter.getSelectedTrack() != null) {
            editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    editSelectedTrack(mAdapter.getSelectedTrack());
                    return true;
                }
            });
            editItem.setVisible(true);
        } else {
            editItem.setVisible(false);
        }

        // The item is visible whenever the menu is built; onDestroyView hides it again.
        menuVideoItem = menu.findItem(R.id.action_video);
        menuVideoItem.setVisible(true);
        // The title names the mode a tap switches to, so it is the opposite of the mode currently
        // loaded.
        if (mIsVideoLoaded) {
            menuVideoItem.setTitle(R.string.title_activity_vk_friend_music);
        } else {
            menuVideoItem.setTitle(R.string.title_activity_vk_friend_video);
        }

        menuVideoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Flips the title and loads the other downloads folder. loadLocalTrackList updates
                // mIsVideoLoaded, so the next tap switches back.
                if (mIsVideoLoaded) {
                    menuVideoItem.setTitle(R.string.title_activity_vk_friend_video);
                } else {
                    menuVideoItem.setTitle(R.string.title_activity_vk_friend_music);
                }
                if (mIsVideoLoaded) {
                    loadLocalTrackList(mApp.getDownloadsPath(), false);
                } else {
                    loadLocalTrackList(mApp.getDownloadsVideoPath(), true);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens the editor prefilled with the track's artist and title. Picking a charset rewrites
     * both fields, and confirming starts SetMP3InfoTask with the default-charset flag set only for
     * "utf-8".
     */
    private void editSelectedTrack(final LocalTrack selectedTrack) {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.action_edit);
        dialog.setContentView(R.layout.edit_track);
        final Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        final Button btnNo = (Button) dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etTitle = (EditText) dialog.findViewById(R.id.editTitle);
                EditText etArtist = (EditText) dialog.findViewById(R.id.editArtist);
                Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);
                String artist = etArtist.getText().toString();
                String title = etTitle.getText().toString();
                // Nothing is written unless both fields are filled, but the dialog closes either
                // way.
                if (title.length() > 0 && artist.length() > 0) {
                    // "utf-8" updates the existing tag in place; any other choice makes the task
                    // write a new ID3v2.4 tag.
                    boolean isDefaultCharset = spCharset.getSelectedItem().toString().compareTo("utf-8") == 0;
                    SetMP3InfoTask task = new SetMP3InfoTask(selectedTrack, isDefaultCharset);
                    task.execute(selectedTrack.getPath(), artist, title);
                }
                dialog.dismiss();
            }
        });

        Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);

        spCharset.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // A Spinner reports its initial selection once after layout. Skipping that first call
            // keeps the prefilled values from being wiped.
            private boolean isFirstCall = true;

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                if (isFirstCall) {
                    isFirstCall = false;
                } else {
                    EditText etTitle = (EditText) dialog.findViewById(R.id.editTitle);
                    EditText etArtist = (EditText) dialog.findViewById(R.id.editArtist);

                    // Both fields are cleared first because every path below appends, including
                    // ChangeMp3CharsetTask's result.
                    etTitle.setText("");
                    etArtist.setText("");

                    String titleStr = selectedTrack.getTitle();
                    String artistStr = selectedTrack.getArtist();

                    String charset = adapter.getItemAtPosition(position).toString();
                    // "utf-8" restores the tag values, "filename" derives them from the file name,
                    // and any other charset is decoded in the background.
                    if (charset.compareTo("utf-8") == 0) {
                        etArtist.append(artistStr);
                        etTitle.append(titleStr);
                    } else {
                        if (charset.compareTo("filename") == 0) {
                            etArtist.append(selectedTrack.getArtistByFileName());
                            etTitle.append(selectedTrack.getTitleByFileName());
                        } else {
                            ChangeMp3CharsetTask task = new ChangeMp3CharsetTask(etTitle, etArtist);
                            task.execute(charset, titleStr, artistStr);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText etTitle = (EditText) dialog.findViewById(R.id.editTitle);
        EditText etArtist = (EditText) dialog.findViewById(R.id.editArtist);

        // The fields are filled after show().
        dialog.show();

        etArtist.append(selectedTrack.getArtist());
        etTitle.append(selectedTrack.getTitle());
    }

    /**
     * Only action_add is handled here. super is still called, and its result returned, for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add: {
                addFolder();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a folder under mCurrentPath from a name the user types.
     */
    private void addFolder() {
        /*Show new folder name dialog*/
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.new_folder_title);
        dialog.setContentView(R.layout.dialog_input);

        final Button btnOk = (Button) dialog.findViewById(R.id.btnYes);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnNo);

        btnOk.setText(R.string.ok);
        btnCancel.setText(R.string.cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText input = (EditText) dialog.findViewById(R.id.input);
                String value = input.getText().toString();
                // The typed name is appended to the current folder, and mkdirs also creates
                // missing intermediate folders. Example: "/sdcard/Music" and "New/Sub" create both
                // New and Sub.
                File f = new File(mCurrentPath + "/" + value);
                if (f.mkdirs()) {
                    // Index 1 places the new folder right after the parent entry at index 0. The
                    // list is refreshed even when mkdirs fails.
                    mAdapter.insert(new FolderItem(f), 1);
                }
                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Takes path, artist and title as its three parameters. It saves a re-tagged copy of the MP3
     * under an "artist - title" name and, back on the UI thread, updates the track and deletes the
     * original. The shared pd dialog stays up while it runs.
     */
    public class SetMP3InfoTask extends AsyncTask<String, String, String> {

        /**
         * True edits whatever tag exists; false always writes a fresh ID3v2.4 tag and removes
         * ID3v1.
         */
        private boolean isDefaultCharset;
        private final LocalTrack mTrack;
        /**
         * mArtist and mTitle are set in doInBackground and read in onPostExecute, so they hold the
         * values that were written.
         */
        private String mArtist;
        private String mTitle;

        public SetMP3InfoTask(LocalTrack track, boolean isDefaultCharset) {
            this.mTrack = track;
            this.isDefaultCharset = isDefaultCharset;
        }

        @Override
        protected String doInBackground(String... params) {
            String path = params[0];
            mArtist = params[1];
            mTitle = params[2];

            Exception ex = null;
            try {
                Mp3File mp3file = new Mp3File(path);
                // An existing ID3v2 tag is preferred, then ID3v1; a file with neither gets a new
                // ID3v2.4 tag.
                if (isDefaultCharset) {
                    if (mp3file.hasId3v2Tag()) {
                        ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                        id3v2Tag.setArtist(mArtist);
                        id3v2Tag.setTitle(mTitle);
                        mp3file.setId3v2Tag(id3v2Tag);
                    } else if (mp3file.hasId3v1Tag()) {
                        ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                        id3v1Tag.setArtist(mArtist);
                        id3v1Tag.setTitle(mTitle);
                        mp3file.setId3v1Tag(id3v1Tag);
                    } else {
                        /*Create new tag*/
                        ID3v2 id3v2Tag = new ID3v24Tag();
                        id3v2Tag.setArtist(mArtist);
                        id3v2Tag.setTitle(mTitle);
                        mp3file.setId3v2Tag(id3v2Tag);
                    }

                } else {
                    /*Create new tag*/
                    ID3v2 id3v2Tag = new ID3v24Tag();
                    id3v2Tag.setArtist(mArtist);
                    id3v2Tag.setTitle(mTitle);
                    mp3file.setId3v2Tag(id3v2Tag);
                    /*Deleted old tag if it exists*/
                    if (mp3file.hasId3v1Tag()) {
                        mp3file.removeId3v1Tag();
                    }
                }
                // Shows "artist - title" in the progress dialog through onProgressUpdate.
                publishProgress(mArtist, mTitle);

                // The copy is written to the new path; the original stays until onPostExecute
                // deletes it.
                String newPath = getNewEditPathName(mArtist, mTitle, path);
                mp3file.save(newPath);
                // A non-null result means the save succeeded; every failure path returns null.
                return newPath;
            } catch (Exception e) {
                ex = e;
            } finally {
                // doInBackground runs off the UI thread, so the error toast is posted through
                // runOnUiThread. The error is logged whether or not a toast is shown.
                if (ex != null) {
                    final String msg = ex.getMessage();
                    if (getActivity() != null) {
                        if (msg != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    Logger.debug(this, ex);
                }
            }
            return null;
        }

        /**
         * Builds the target path in the same folder. Example: artist "A" and title "B" give "A -
         * B.mp3"; if the old name already equals that, ignoring case, it becomes "A  - B.mp3", so
         * the saved copy never has the name of the file that is deleted afterwards.
         */
        private String getNewEditPathName(String artist, String title, String oldPath) {
            File oldFile = new File(oldPath);
            String oldFileName = oldFile.getName();
            String path = oldFile.getParentFile().getAbsolutePath();
            String newFileName = artist + " - " + title + ".mp3";
            if (oldFileName.compareToIgnoreCase(newFileName) == 0) {
                newFileName = artist + "  - " + title + ".mp3";
            }
            return path + File.separatorChar + newFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pd == null) {
                pd = new ProgressDialog(getActivity());
            }
            pd.setTitle(R.string.edit_in_process);
            pd.setMessage(getString(R.string.please_wait));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values holds the artist and title passed to publishProgress, in that order.
            pd.setMessage(values[0] + " - " + values[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The in-memory track and the files change only when the save returned a path.
            if (s != null) {
                mTrack.setArtist(mArtist);
                mTrack.setTitle(mTitle);

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // The track's path moves to the new file only when the old file is actually
                // deleted; otherwise the track keeps its old path.
                if (mTrack.getFile().delete()) {
                    mTrack.setPath(s);  // Set new path
                }
            }
            // hide() rather than dismiss() keeps pd for the next edit.
            pd.hide();
        }

    }

    /**
     * Takes charset, title and artist as its three parameters. It decodes title and artist into
     * the new charset and appends them to the editor's fields, which the spinner listener has
     * already cleared.
     */
    public class ChangeMp3CharsetTask extends AsyncTask<String, Void, String> {

        private String mDecodedTitle;
        private String mDecodedArtist;
        private final EditText mTitle;
        private final EditText mArtist;

        public ChangeMp3CharsetTask(EditText title, EditText artist) {
            this.mTitle = title;
            this.mArtist = artist;
        }

        @Override
        protected String doInBackground(String... params) {

            String targetCharset = params[0];
            String title = params[1];
            String artist = params[2];
            try {
                // The source charset is detected from the title and then used for the artist as
                // well.
                String sourceCharset = new EncodedText(title).getCharacterSet();
                mDecodedTitle = new String(title.getBytes(sourceCharset), targetCharset);
                mDecodedArtist = new String(artist.getBytes(sourceCharset), targetCharset);
            } catch (Exception e) {
                Logger.debug(this, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread, so the fields can be changed here.
            mArtist.append(mDecodedArtist);
            mTitle.append(mDecodedTitle);
        }
    }

    /**
     * Switches the mode and path, cancels earlier loads, empties the adapter and starts a new
     * LoadFolderTask. The task is recorded so a later load or onDestroyView can cancel it.
     */
    private void loadLocalTrackList(final String path, final boolean isVideo) {
        mIsVideoLoaded = isVideo;
        mCurrentPath = path;
        clearTaskList();

        if (mAdapter != null) {
            mAdapter.clear();
        }

        LoadFolderTask task = new LoadFolderTask(true, isVideo);
        task.setLoadFolderListener(new LoadFolderTask.OnLoadFolderListener() {
            // Buffer that holds items reported by the task until a batch of ten is ready.
            ArrayList<FolderItem> cache = new ArrayList<FolderItem>();

            @Override
            public void onBegin() {
                pbLoad.setVisibility(View.VISIBLE);
                showActionBarProgress();
                mHeaderText.setText("");
                mHeaderText.setVisibility(View.GONE);
                lv.setAdapter(mAdapter);

                // The parent entry points to the parent directory, is marked as a parent and
                // carries the current path.
                if (path.compareTo(ROOT) != 0) {
                    FolderItem item = new FolderItem(new File(path).getParentFile());
                    item.setIsParent(true);
                    item.setCurrentPath(path);
                    mAdapter.add(item);
                }
                mAdapter.setNotifyOnChange(false);
            }

            @Override
            public void onProgress(FolderItem item) {
                if (mAdapter != null) {
                    cache.add(item);
                    // Flushes every tenth item. Example: 25 items flush at 10 and 20, and
                    // onComplete adds the last 5.
                    if (cache.size() == 10) {
                        fillAdapter(cache);
                        // fillAdapter turns notifications on for its adds, so they are turned off
                        // again here until the next batch.
                        mAdapter.setNotifyOnChange(false);
                    }
                }
            }

            private void fillAdapter(ArrayList<FolderItem> cache) {
                // The first flush hides the spinner because rows are now visible.
                if (pbLoad.getVisibility() == View.VISIBLE) {
                    pbLoad.setVisibility(View.GONE);
                }
                mAdapter.setNotifyOnChange(true);
                for (FolderItem item : cache) {
                    mAdapter.add(item);
                }
                cache.clear();
            }

            @Override
            public void onComplete(int fileCount, float allSize, long totalDuration) {
                // Adds whatever is left in the buffer and refreshes the list once more.
                fillAdapter(cache);
                mAdapter.notifyDataSetChanged();
                // The summary appears only when at least one file was counted.
                if (fileCount > 0) {
                    // Example: allSize 45.678 becomes "45.68 Mb". In a locale that writes "45,68",
                    // the comma is replaced so the text always uses a dot.
                    String sAllSize = String.format(Locale.getDefault(), "%.2f Mb", allSize).replace(",", ".");
                    // Example result: 12, then the tracks string, then "45.68 Mb", then the total
                    // duration from Tools.toHumanStringDuration.
                    String msg = String.format(Locale.getDefault(), "%d %s, %s, %s", fileCount, getString(R.string.tracks), sAllSize, Tools.toHumanStringDuration(totalDuration));
                    mHeaderText.setVisibility(View.VISIBLE);
                    mHeaderText.setText(msg);
                }
                pbLoad.setVisibility(View.GONE);
                hideActionBarProgress();
            }
        });
        task.execute(path);
        // Recorded after execute so clearTaskList can cancel it later.
        mTaskList.add(task);

    }

    /**
     * Hides the toolbar progress and creates the list on first use. It then removes finished tasks
     * and cancels running ones with interruption, removing each task once its cancel is requested.
     */
    private void clearTaskList() {
        hideActionBarProgress();
        if (mTaskList == null) {
            mTaskList = new ArrayList<LoadFolderTask>();
        } else {
            // Each pass asks for a fresh iterator, so it always looks at the first remaining task.
            while (mTaskList.iterator().hasNext()) {
                LoadFolderTask task = mTaskList.iterator().next();
                if (task.getStatus() == AsyncTask.Status.FINISHED) {
                    mTaskList.remove(task);
                } else {
                    task.cancel(true);
                    mTaskList.remove(task);
                }
            }
        }
    }

}
