/*
 * Shows a list of playlists: fixed VK entries plus one entry per file in the playlist home
 * directory, with the files loaded by a background task. Tapping an entry opens the matching
 * screen. A long press starts an action mode for selecting and deleting several entries. The
 * options menu creates a new ".local" file or deletes every file, and either way rebuilds the
 * whole list through loadPlaylist. lv, adapter and mActionMode are shared by all of these paths,
 * and a non-null mActionMode switches taps from opening an entry to toggling its selection.
 * loadPlaylist needs lv, which is assigned in onCreateView before onActivityCreated runs.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.PlaylistItem;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMRemoveAlbumTask;
import com.renrovan.tubik.ui.AlbumInside;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Playlist;
import com.renrovan.tubik.ui.VKMyGroups;
import com.renrovan.tubik.ui.VKMyMusic;
import com.renrovan.tubik.ui.VKMyNews;
import com.renrovan.tubik.ui.VKMyVideo;
import com.renrovan.tubik.ui.adapter.PlaylistAdapter;

import de.umass.lastfm.Session;

import java.io.File;
import java.io.IOException;

public class PlaylistFragment extends BaseFragment {

    /**
     * Assigned in onCreateView. It stays null if the inflated root is null, and every later use
     * would then throw.
     */
    private ListView lv;
    /**
     * Replaced by a new instance on each loadPlaylist, so a reload drops all old entries instead
     * of clearing them.
     */
    private PlaylistAdapter adapter;

    // Action Bar
    private ActionMode mActionMode;
    /**
     * Only the delete action sets this, to whether any positions were checked. onDestroyActionMode
     * reads it to decide whether to refresh the list.
     */
    private boolean isPlaylistWasChanged;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater mi = actionMode.getMenuInflater();
            mi.inflate(R.menu.context_playlist_fragment_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Reports whether the item was handled. Unknown ids return false.
            boolean ok = true;
            switch (item.getItemId()) {
                case R.id.action_del:
                    if (adapter != null) {
                        // checkListViewActionItem deletes unchecked keys, so this array holds only
                        // checked positions, and keyAt walks them in ascending order.
                        SparseBooleanArray cp = lv.getCheckedItemPositions();
                        if (cp != null) {
                            int removed = 0;
                            for (int i = 0; i < cp.size(); i++) {
                                // Each earlier removal shifts later rows up by one, hence poss -
                                // removed. With 2 and 5 checked and row 2 removed, row 5 has moved
                                // to 4, and 5 - 1 = 4.
                                int poss = cp.keyAt(i);
                                // Important! After Delete ListView items shifts back
                                PlaylistItem plItem = adapter.getItem(poss - removed);
                                if (plItem.isRemote()) {
                                    // A VK entry is skipped, and the loop goes on with the next
                                    // selected entry.
                                    if (plItem.isVK()) {
                                        Toast.makeText(getActivity(), R.string.vk_off, Toast.LENGTH_LONG).show();
                                        continue;
                                    } else {
                                        // A remote non-VK entry also asks Last.fm to drop the
                                        // album, then falls through to the local file deletion
                                        // below.
                                        removeFromLastFM(plItem);
                                    }
                                }

                                File file = new File(plItem.getPath());
                                // The entry leaves the adapter only if its file was actually
                                // deleted.
                                if (file.delete()) {
                                    adapter.remove(plItem);
                                    removed++;
                                }
                            }
                            // Set to true whenever anything was checked, even if every deletion
                            // failed.
                            isPlaylistWasChanged = cp.size() > 0;
                        }
                    }
                    // Finishing the mode leads to onDestroyActionMode, which clears the selection
                    // and refreshes the list.
                    mode.finish();
                    break;

                default:
                    ok = false;
                    break;
            }
            return ok;
        }

        // Does nothing unless the app has Last.fm sync on and a session exists. The removal runs
        // as a task with artist and title as arguments.
        private void removeFromLastFM(PlaylistItem plItem) {
            if (mApp != null && mApp.isSyncLastFM()) {
                Session session = mApp.getLastFMSession();
                if (session != null) {
                    LastFMRemoveAlbumTask removeAlbumTask = new LastFMRemoveAlbumTask(session);
                    removeAlbumTask.execute(plItem.getArtist(), plItem.getTitle());
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the selection so the next action mode starts with nothing checked.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }

            // Update ListView
            if (adapter != null && isPlaylistWasChanged) {
                adapter.notifyDataSetChanged();
            }
            // Setting this to null lets the next long press start a new mode, and makes taps open
            // playlists again.
            mActionMode = null;
        }
    };

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_playlist, container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.playList);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_playlist:
                createPlaylist();
                break;

            case R.id.action_del_all_playlist:
                final AppDialog dialog = new AppDialog(getActivity());
                dialog.setContentView(R.layout.dialog_confirm);
                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
                // The confirmation text is the localized "delete all" string followed by a
                // question mark.
                tvMsg.setText(getString(R.string.action_delete_all) + "?");
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion and reload happen before the dialog closes. Cancel only
                        // dismisses.
                        deleteAllPlaylist();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

        }

        // Always delegates to super, so the return value comes from super even for the two items
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    private void deleteAllPlaylist() {
        File f = new File(mApp.getPlaylistHome());
        // listFiles returns null when the path is missing or not a directory. In that case nothing
        // is deleted and no reload happens.
        File files[] = f.listFiles();
        if (files != null) {
            for (File file : files) {
                // A failed delete is only skipped. File.delete also fails on a non-empty
                // subdirectory.
                if (file.delete()) {
                    Logger.debug(this, "playlist removed ok");
                }
            }
            // update
            loadPlaylist();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, after onCreateView has assigned lv.
        loadPlaylist();
    }

    private void loadPlaylist() {
        // VK entries are added synchronously before the task starts, so they come first and file
        // entries are appended after them.
        adapter = new PlaylistAdapter(getActivity(), R.layout.row_playlist_fragment_item);
        lv.setAdapter(adapter);
        initAdapterEvents();

        // add VK playlist
        if (mApp.isSyncVK()) {
            addVKPlaylist();
            addVKVideoPlaylist();
            addVKGroupsPlaylist();
            addVKNewsPlaylist();
        }

        // The task is started only when the directory has at least one entry.
        if (isAnyPlaylistExists()) {
            LoadPlaylistTask loadPlaylistTask = new LoadPlaylistTask();
            loadPlaylistTask.execute();
        }
    }

    /**
     * showPlaylist tells VK entries apart by title, not by these flags. Here only the title
     * differs from the music entry.
     */
    private void addVKGroupsPlaylist() {
        PlaylistItem vkPlayList = new PlaylistItem();
        vkPlayList.setTitle(getString(R.string.my_groups));
        vkPlayList.setVK(true);
        vkPlayList.setVKVideo(false);
        vkPlayList.setLocal(false);
        vkPlayList.setVKNews(false);
        adapter.add(vkPlayList);
    }

    private void addVKNewsPlaylist() {
        PlaylistItem vkPlayList = new PlaylistItem();
        vkPlayList.setTitle(getString(R.string.my_news));
        vkPlayList.setVK(true);
        vkPlayList.setVKVideo(false);
        vkPlayList.setLocal(false);
        // Only the news entry sets the news flag, and only the video entry sets the video flag.
        vkPlayList.setVKNews(true);
        adapter.add(vkPlayList);
    }

    private void addVKVideoPlaylist() {
        PlaylistItem vkPlayList = new PlaylistItem();
        vkPlayList.setTitle(getString(R.string.my_video));
        vkPlayList.setVK(true);
        vkPlayList.setVKVideo(true);
        vkPlayList.setLocal(false);
        vkPlayList.setVKNews(false);
        adapter.add(vkPlayList);
    }

    private void addVKPlaylist() {
        PlaylistItem vkPlayList = new PlaylistItem();
        vkPlayList.setTitle(getString(R.string.my_music));
        vkPlayList.setVK(true);
        vkPlayList.setVKVideo(false);
        vkPlayList.setLocal(false);
        vkPlayList.setVKNews(false);
        adapter.add(vkPlayList);
    }

    /**
     * Manages list view events: click, longclick etc
     */
    private void initAdapterEvents() {
        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(int position) {
                // A long press during an active mode is ignored. Selection then continues through
                // taps.
                if (mActionMode == null) {
                    // The hosting activity must be a BaseActivity, or this cast throws.
                    mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkListViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, PlaylistItem item) {
                if (mActionMode == null) {
                    showPlaylist(item);
                } else {
                    checkListViewActionItem(position);
                }
            }

            private void showPlaylist(PlaylistItem item) {
                if (item.isLocal()) {
                    Intent intent = new Intent(getActivity(), Playlist.class);
                    intent.putExtra("playlist_name", item.getName());
                    intent.putExtra("playlist_title", item.getTitle());
                    startActivity(intent);

                } else if (item.isVK()) {
                    Intent intent = new Intent(getActivity(), VKMyMusic.class);
                    // Titles are compared with the localized strings. A VK entry matching none of
                    // the three keeps the VKMyMusic intent.
                    if (item.getTitle().compareTo(getString(R.string.my_groups)) == 0) {
                        intent = new Intent(getActivity(), VKMyGroups.class);
                        Logger.action(mApp, "VK Groups", "Playlist", getFragmentName());
                    }
                    if (item.getTitle().compareTo(getString(R.string.my_video)) == 0) {
                        intent = new Intent(getActivity(), VKMyVideo.class);
                        Logger.action(mApp, "VK Video", "Playlist", getFragmentName());
                    }
                    if (item.getTitle().compareTo(getString(R.string.my_news)) == 0) {
                        intent = new Intent(getActivity(), VKMyNews.class);
                        Logger.action(mApp, "VK News", "Playlist", getFragmentName());
                    }
                    startActivity(intent);
                } else {
                    // open remote album details
                    File file = new File(mApp.getPlaylistHome() + item.getName());
                    if (file.exists()) {
                        // Album and artist come from a new item built from the file, not from the
                        // tapped item.
                        PlaylistItem playlistItem = new PlaylistItem(file);
                        Intent intent = new Intent(getActivity(), AlbumInside.class);
                        intent.putExtra("album", playlistItem.getTitle());
                        intent.putExtra("artist", playlistItem.getArtist());
                        startActivity(intent);
                    }
                }
            }

            private void checkListViewActionItem(int position) {
                SparseBooleanArray cp = lv.getCheckedItemPositions();
                if (cp != null) {
                    boolean checkState = false;
                    // Toggles the tapped row: an unchecked row becomes checked, and a checked one
                    // becomes unchecked.
                    if (!cp.get(position)) {
                        checkState = true;
                    }
                    lv.setItemChecked(position, checkState);
                    if (!checkState) {
                        // Removes the false entry so that size() counts only checked rows. The
                        // delete loop depends on that.
                        lv.getCheckedItemPositions().delete(position);
                    }
                    cp = lv.getCheckedItemPositions();
                    // Unchecking the last selected row ends the mode. For example, checking row 3
                    // and tapping it again gives size 0, and finish is called.
                    if (cp.size() == 0) {
                        mActionMode.finish();
                    } else {
                        // With two rows checked, the title reads "2" plus a space and the
                        // localized "selected" string.
                        mActionMode.setTitle(cp.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    private void createPlaylist() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.new_playlist_message);
        dialog.setContentView(R.layout.dialog_input);
        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        btnYes.setText(R.string.ok);
        btnNo.setText(R.string.cancel);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.action(mApp, "Dismiss create", "Playlist", getFragmentName());
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText) dialog.findViewById(R.id.input);
                // An empty title leaves the dialog open with nothing logged or created.
                if (input.getText() != null) {
                    String title = input.getText().toString();
                    if (title.length() > 0) {
                        // create playlist file
                        boolean folderExists = true;
                        if (!new File(mApp.getPlaylistHome()).exists()) {
                            // If mkdirs fails, folderExists is false and no file is created.
                            folderExists = new File(mApp.getPlaylistHome()).mkdirs();
                        }

                        // When folder creation fails or the fragment is no longer attached,
                        // nothing is created, yet the action is still logged and the dialog
                        // dismissed.
                        if (folderExists && getView() != null && isAdded() && getActivity() != null) {
                            // A title "Rock" becomes the home path + "Rock.local". The title is
                            // used unchanged in the file name.
                            String pathToNewPlaylist = mApp.getPlaylistHome() + title + ".local";
                            try {
                                File newPlaylist = new File(pathToNewPlaylist);
                                // An existing name gets the same "created" toast and a reload,
                                // with no new file made.
                                if (newPlaylist.exists()) {
                                    Toast.makeText(getActivity(), getString(R.string.playlist_created),
                                            Toast.LENGTH_LONG).show();
                                    // update all lv
                                    loadPlaylist();
                                } else {
                                    // If createNewFile returns false, there is no toast and no
                                    // reload.
                                    if (newPlaylist.createNewFile() && getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.playlist_created),
                                                Toast.LENGTH_LONG).show();
                                        // update all lv
                                        loadPlaylist();
                                    }
                                }
                            } catch (IOException ioex) {
                                // The IOException is logged, and its message is shown only when it
                                // is non-null.
                                if (getActivity() != null) {
                                    Logger.debug(getActivity(), ioex);
                                    String msg = ioex.getMessage();
                                    if (msg != null) {
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        Logger.action(mApp, "Create", "Playlist", getFragmentName());
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Check if any playlist exists for UI handling
     */
    public boolean isAnyPlaylistExists() {
        // True for any entry in the directory, including files that are not playlists and
        // subdirectories.
        boolean ok = false;
        File f = new File(mApp.getPlaylistHome());
        if (f.exists()) {
            File files[] = f.listFiles();
            if (files != null && files.length > 0) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Async load local playlist
     */
    private class LoadPlaylistTask extends AsyncTask<Void, PlaylistItem, Void> {

        private final PlaylistAdapter target = adapter;

        @Override
        protected Void doInBackground(Void... params) {
            // Every directory entry becomes a PlaylistItem, with no filtering by name or type.
            File f = new File(mApp.getPlaylistHome());
            File files[] = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Each file is published on its own, so entries are added one at a time
                    // through onProgressUpdate.
                    publishProgress(new PlaylistItem(file));
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(PlaylistItem... values) {
            super.onProgressUpdate(values);
            // Each publish carries one item. The item goes into the adapter that was current when
            // this task was created, so a reload does not receive it.
            target.add(values[0]);
        }
    }
}
