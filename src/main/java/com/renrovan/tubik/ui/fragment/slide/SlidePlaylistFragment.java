/*
 * Shows the playlist files found in the app's playlist home folder as a list, and when VK sync is
 * on also four fixed VK entries, then opens the matching screen when one is tapped.
 * onUpdateActiveFragment builds the adapter once through loadPlaylist. loadPlaylist adds the VK
 * entries at once, then fills in file entries through a task that publishes one item per file. A
 * long press starts a contextual action mode whose selection lives in the ListView's checked
 * positions: deleting removes the checked files from disk and from the adapter, and ending the
 * mode clears the selection and refreshes the list. The options menu creates an empty ".local"
 * playlist file through an input dialog, or, after a confirmation dialog, deletes every file in
 * the folder and reloads.
 */
package com.renrovan.tubik.ui.fragment.slide;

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
import android.widget.ImageView;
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
import com.renrovan.tubik.ui.fragment.BaseFragment;

import de.umass.lastfm.Session;

import java.io.File;
import java.io.IOException;

public class SlidePlaylistFragment extends BaseFragment {

    private ListView lv;
    private ImageView btnCreatePlaylist;
    private PlaylistAdapter adapter;
    /**
     * Set by the delete action and read in onDestroyActionMode to decide whether the adapter must
     * be refreshed; nothing shown sets it back to false.
     */
    private boolean isPlaylistWasChanged;
    /**
     * Non-null only while the contextual mode is active; taps then toggle selection instead of
     * opening a playlist, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.context_playlist_fragment_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;

            switch (item.getItemId()) {
                case R.id.action_del:
                    if (adapter != null) {
                        SparseBooleanArray checked = lv.getCheckedItemPositions();
                        if (checked != null) {
                            int removed = 0;
                            for (int i = 0; i < checked.size(); i++) {
                                // Example: with positions 1 and 3 checked, removing item 1 moves
                                // item 3 to index 2, which is 3 minus the one item removed so far.
                                int pos = checked.keyAt(i);
                                // Earlier removals shift the remaining items towards the start
                                PlaylistItem plItem = adapter.getItem(pos - removed);

                                // Remote items are also removed from Last.fm before their file is
                                // deleted; a VK item shows a toast and the break leaves the loop,
                                // so later checked rows are not processed.
                                if (plItem.isRemote()) {
                                    if (plItem.isVK()) {
                                        Toast.makeText(getActivity(), R.string.vk_off, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    removeFromLastFM(plItem);
                                }

                                File file = new File(plItem.getPath());
                                // The item leaves the adapter only when its file was actually
                                // deleted from disk.
                                if (file.delete()) {
                                    adapter.remove(plItem);
                                    removed++;
                                }
                            }
                            // True whenever any row was checked, even if no file was deleted, so
                            // the list is refreshed when the mode ends.
                            isPlaylistWasChanged = checked.size() > 0;
                        }
                    }
                    // Finishing the mode runs onDestroyActionMode, which clears the selection and
                    // refreshes the list.
                    mode.finish();
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // Runs only when the app syncs with Last.fm and holds a session; the artist and title are
        // passed, in that order, to a background task, and failures are not reported here.
        private void removeFromLastFM(PlaylistItem plItem) {
            if (mApp != null && mApp.isSyncLastFM()) {
                Session session = mApp.getLastFMSession();
                if (session != null) {
                    LastFMRemoveAlbumTask task = new LastFMRemoveAlbumTask(session);
                    task.execute(plItem.getArtist(), plItem.getTitle());
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the selection so the next action mode starts with nothing checked, since
            // checkListViewActionItem counts the entries of this same array.
            if (lv.getCheckedItemPositions() != null) {
                lv.getCheckedItemPositions().clear();
            }

            if (adapter != null && isPlaylistWasChanged) {
                adapter.notifyDataSetChanged();
                // Deleting the last row brings back the create-playlist button.
                if (adapter.getCount() == 0) {
                    btnCreatePlaylist.setVisibility(View.VISIBLE);
                }
            }
            mActionMode = null;
        }
    };

    public static SlidePlaylistFragment newInstance() {
        return new SlidePlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_playlist, container, false);

        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.playList);
            btnCreatePlaylist = (ImageView) rootView.findViewById(R.id.btnCreatePlaylist);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Deletion only happens when OK is pressed in the confirmation dialog; Cancel just
            // closes it.
            case R.id.action_del_all_playlist:
                final AppDialog dialog = new AppDialog(getActivity());
                dialog.setContentView(R.layout.dialog_confirm);
                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);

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
                        deleteAllPlaylist();
                        dialog.dismiss();
                    }
                });

                dialog.show();
                break;
            case R.id.action_add_playlist:
                createPlaylist();
                break;
        }


        // Both handled items still fall through to the superclass, so the return value is whatever
        // the superclass reports.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Deletes every entry in the playlist home folder, logging only the successes, then rebuilds
     * the list. If listFiles returns null, for example because the folder does not exist, nothing
     * is deleted and the list is not reloaded.
     */
    private void deleteAllPlaylist() {
        File playlistFolder = new File(mApp.getPlaylistHome());
        File[] files = playlistFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    Logger.debug(this, "playlist removed ok");
                }
            }

            loadPlaylist();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is visible only while the list is empty; see toggleButtonCreatePlaylist.
        btnCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPlaylist();
            }
        });
    }

    @Override
    protected void onUpdateActiveFragment() {
        super.onUpdateActiveFragment();
        setToolbarTitle(getString(R.string.playlists));

        // The first activation reads the folder; later activations reattach the existing adapter
        // and listener without reading the disk again.
        if (adapter == null) {
            loadPlaylist();
        } else {
            initAdapterEvents();
            lv.setAdapter(adapter);
            toggleButtonCreatePlaylist();
        }
    }

    private void loadPlaylist() {
        // A new adapter is created on every call, so earlier entries are discarded and a reload
        // after a create or delete shows only what is currently on disk.
        adapter = new PlaylistAdapter(getActivity(), R.layout.row_playlist_fragment_item);
        lv.setAdapter(adapter);
        initAdapterEvents();

        // VK entries are added before the task starts, so they sit at the top ahead of the file
        // entries.
        if (mApp.isSyncVK()) {
            addVKPlaylist();
            addVKVideoPlaylist();
            addVKGroupsPlaylist();
            addVKNewsPlaylist();
        }

        LoadPlaylistTask task = new LoadPlaylistTask();
        task.execute();
    }

    private void addVKGroupsPlaylist() {
        // The VK entries differ only in title and flags; showPlaylist chooses the activity by
        // comparing the title with the same string resources, so titles and targets must stay in
        // step.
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
     * Each file in the playlist folder becomes a PlaylistItem that publishProgress hands to
     * onProgressUpdate, where it is added to the adapter; items appear in listFiles order, which
     * java.io.File does not guarantee.
     */
    private class LoadPlaylistTask extends AsyncTask<Void, PlaylistItem, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            File playlistFolder = new File(mApp.getPlaylistHome());
            File[] files = playlistFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    publishProgress(new PlaylistItem(file));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The create button is toggled only after every file item has been published, so it
            // reflects the final count.
            toggleButtonCreatePlaylist();
        }

        @Override
        protected void onProgressUpdate(PlaylistItem... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call carries exactly one item, so only the first value is read.
            adapter.add(values[0]);
        }

    }

    /**
     * Does nothing until an adapter exists; otherwise the button shows only when the adapter has
     * no rows.
     */
    private void toggleButtonCreatePlaylist() {
        if (adapter != null) {
            if (adapter.getCount() == 0) {
                btnCreatePlaylist.setVisibility(View.VISIBLE);
            } else {
                btnCreatePlaylist.setVisibility(View.GONE);
            }
        }
    }

    private void initAdapterEvents() {
        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(int position) {
                // A long press starts the mode only if none is active; it vibrates and selects the
                // pressed row as the first checked item.
                if (mActionMode == null) {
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
                // Local playlists open Playlist with their name and title, and VK entries open a
                // VK screen. Any other item is reloaded from its file under the playlist home and
                // opened in AlbumInside by album title and artist; nothing happens if that file is
                // gone.
                if (item.isLocal()) {
                    Intent intent = new Intent(getActivity(), Playlist.class);
                    intent.putExtra("playlist_name", item.getName());
                    intent.putExtra("playlist_title", item.getTitle());
                    startActivity(intent);
                } else if (item.isVK()) {
                    Intent intent = new Intent(getActivity(), VKMyMusic.class);
                    // compareTo returning 0 means the titles are equal; an entry matching none of
                    // the three titles, such as the music entry, keeps the VKMyMusic intent.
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
                    // The name is appended directly to the playlist home string, the same way
                    // createPlaylist builds its path.
                    File playlistFile = new File(mApp.getPlaylistHome() + item.getName());
                    if (playlistFile.exists()) {
                        PlaylistItem playlistItem = new PlaylistItem(playlistFile);
                        Intent intent = new Intent(getActivity(), AlbumInside.class);
                        intent.putExtra("album", playlistItem.getTitle());
                        intent.putExtra("artist", playlistItem.getArtist());
                        startActivity(intent);
                    }
                }
            }

            private void checkListViewActionItem(int position) {
                SparseBooleanArray positions = lv.getCheckedItemPositions();

                if (positions != null) {
                    // A missing key reads as false, so the first touch of a row checks it.
                    boolean checked = !positions.get(position);

                    lv.setItemChecked(position, checked);
                    if (!checked) {
                        // ListView keeps unchecked rows as false entries, so they are deleted to
                        // make the array size equal the number of checked rows.
                        lv.getCheckedItemPositions().delete(position);
                    }

                    positions = lv.getCheckedItemPositions();
                    // Example: with two rows checked, unticking one leaves size 1 and the title
                    // reads "1 " plus the selected text; unticking the last leaves size 0 and ends
                    // the mode.
                    if (positions.size() == 0) {
                        mActionMode.finish();
                    } else {
                        mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
                    }
                }
            }
        });
    }

    /**
     * Empty input is ignored and leaves the dialog open. Otherwise the folder is created if needed
     * and the fragment is checked to be still attached; then a file named after the input plus
     * ".local" is created, and the dialog is closed whatever the outcome.
     */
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
            public void onClick(View view) {
                Logger.action(mApp, "Dismiss create", "Playlist", getFragmentName());
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText input = (EditText) dialog.findViewById(R.id.input);
                if (input.getText() != null) {
                    String value = input.getText().toString();
                    if (value.length() > 0) {
                        boolean success = true;
                        if (!new File(mApp.getPlaylistHome()).exists()) {
                            success = new File(mApp.getPlaylistHome()).mkdirs();
                        }

                        // Skipped when the folder could not be created or the fragment no longer
                        // has a view or activity; the dialog still closes below.
                        if (success && getView() != null && isAdded() && getActivity() != null) {
                            String path = mApp.getPlaylistHome() + value + ".local";
                            try {
                                File file = new File(path);
                                // An existing file with the same name is treated like a fresh one:
                                // the same toast is shown and the list is reloaded.
                                if (file.exists()) {
                                    Toast.makeText(getActivity(), getString(R.string.playlist_created), Toast.LENGTH_LONG).show();
                                    loadPlaylist();
                                } else {
                                    if (file.createNewFile()) {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), getString(R.string.playlist_created), Toast.LENGTH_LONG).show();
                                            loadPlaylist();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // The exception message is shown only while an activity is present
                                // and the message is not null.
                                if (getActivity() != null) {
                                    Logger.debug(getActivity(), e);
                                    if (e.getMessage() != null) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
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
     * True when the playlist home exists and lists at least one entry of any kind; false when the
     * folder is missing, unreadable or empty.
     */
    public boolean isAnyPlaylistExists() {
        boolean exists = false;

        File playlistFolder = new File(mApp.getPlaylistHome());
        if (playlistFolder.exists()) {
            File[] files = playlistFolder.listFiles();
            if (files != null && files.length > 0) {
                exists = true;
            }
        }

        return exists;
    }
}
