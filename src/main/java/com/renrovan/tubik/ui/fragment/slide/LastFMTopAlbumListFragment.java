/*
 * Shows a scrolling grid of Last.fm top albums for one genre picked at random, and lets the user
 * select albums and save them as playlist files. When the activity is created, the code either
 * switches to the local page or goes through processCreate, which waits for a Last.fm session when
 * sync is on and then starts GetLastfmRandomGenreTask. That task stores mCurrentGenre, empties the
 * adapter and starts GetAlbumListTask, which fetches the page given by mGenreCurrentPage with a
 * 15-second limit and then creates or extends mGenreAdapter. The grid's scroll listener advances
 * the page counter when new rows arrive and asks for the next page when the user nears the end. A
 * long press starts an action mode, and the checked positions it collects feed
 * addSelectedGenreAlbumToPlaylist.
 */
package com.renrovan.tubik.ui.fragment.slide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMAddAlbumTask;
import com.renrovan.tubik.tools.task.LastFMAuthTask;
import com.renrovan.tubik.ui.AlbumInside;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.AlbumListAdapter;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.ScrollDetectingGridView;

import de.umass.lastfm.Album;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Session;
import de.umass.lastfm.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LastFMTopAlbumListFragment extends BaseFragment {

    private ScrollDetectingGridView gvRandomGenre;
    private ProgressBar pbRandomGenre;
    /**
     * Upper bound on paging. The scroll listener marks the last page once mGenreCurrentPage + 1
     * exceeds this value, so with 20 the counter stops advancing at 20.
     */
    private int mGenreTotalPages = 20;
    /**
     * Starts true so that scroll events fired before the first page arrives do not start a second
     * request. It becomes false once the item count grows past mGenrePreviousTotal.
     */
    private boolean mGenreLoading = true;
    private boolean mGenreLastPage = false;
    /**
     * How close to the end the user must scroll before the next page is requested. This is checked
     * as (total - visible) <= first + threshold in onScroll.
     */
    private int mGenreVisibleThreshold = 5;
    private int mGenreCurrentPage = 1;
    /**
     * Item count recorded at the last page arrival. Only growth beyond this count is treated as a
     * newly arrived page.
     */
    private int mGenrePreviousTotal = 0;
    /**
     * Non-null only while multi-select is active. While it is set, a tap toggles an item's check
     * instead of opening the album.
     */
    private ActionMode mGenreActionMode;
    private ActionMode.Callback mGenreActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_albumlist_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, because the menu never
            // varies after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_add:
                    // The albums are saved before mode.finish(), because finishing runs
                    // onDestroyActionMode, which clears the checked positions this call reads.
                    addSelectedGenreAlbumToPlaylist();
                    mode.finish();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mGenreAdapter != null) {
                // Clearing the checks and notifying the adapter redraws every tile as unchecked.
                // Resetting the field below lets the next long press start a fresh mode.
                mGenreAdapter.getCheckedItemPositions().clear();
                mGenreAdapter.notifyDataSetChanged();
            }
            mGenreActionMode = null;
        }
    };
    /**
     * Null until the genre task finishes. showLastfmInfo starts a genre fetch only while this is
     * null, so a recreated view keeps the current genre.
     */
    private String mCurrentGenre;
    private GetLastfmRandomGenreTask lastfmRandomGenreTask;
    private AlbumListAdapter mGenreAdapter;
    private GetAlbumListTask lastfmGetAlbumTask;

    /**
     * Every checked position becomes one playlist file plus, when sync is on, one Last.fm add
     * request. The toast count is positions.size(), which matches the number of checked items
     * because unchecking deletes the entry from the array.
     */
    private void addSelectedGenreAlbumToPlaylist() {
        MusicApp app = (MusicApp) getActivity().getApplication();
        String playlistHomePath = app.getPlaylistHome();
        SparseBooleanArray positions = mGenreAdapter.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.keyAt(i);
            Album album = mGenreAdapter.getItem(position);
            String artist = album.getArtist();
            String album_name = album.getName();
            // The stored entries are the image URL, the artist and the album name, in that order.
            // They are written before slashes are removed, so only the file name is altered, not
            // the stored names.
            StoreList list = new StoreList();
            list.put(album.getImageURL(ImageSize.LARGE));
            list.put(artist);
            list.put(album_name);
            // Slashes are removed from the names used in the file name, so they do not act as path
            // separators. This happens wherever the slash appears, including the first character.
            if (artist.indexOf("/") >= 0) {
                artist = artist.replace("/", "");
            }
            if (album_name.indexOf("/") >= 0) {
                album_name = album_name.replace("/", "");
            }
            // For example, artist "AC/DC" and album "Back in Black" give "<playlistHome>ACDC -
            // Back in Black.remote".
            String filePath = playlistHomePath + artist + " - " + album_name + ".remote";
            list.flush(filePath, getActivity());
            addAlbumToLastFm(app, album);
        }
        Toast.makeText(getActivity(), getString(R.string.albums_was_added_to_playlist, positions.size()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onUpdateActiveFragment() {
        super.onUpdateActiveFragment();
        if (mCurrentGenre != null && mCurrentGenre.length() != 0) {
            setToolbarTitle(Tools.toUpperCase(mCurrentGenre));
        } else {
            setToolbarTitle(getString(R.string.tab_albums));
        }
    }

    /**
     * Nothing is sent unless the app exists, sync is on and a session is held. In any other case
     * the album is saved only locally.
     */
    private void addAlbumToLastFm(MusicApp app, Album album) {
        if (app != null && app.isSyncLastFM()) {
            Session session = app.getLastFMSession();
            if (session != null) {
                LastFMAddAlbumTask task = new LastFMAddAlbumTask(session);
                task.execute(album.getArtist(), album.getName());
            }
        }
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static LastFMTopAlbumListFragment newInstance() {
        LastFMTopAlbumListFragment fragment = new LastFMTopAlbumListFragment();
        return fragment;
    }

    public LastFMTopAlbumListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables this fragment's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_top_album_list, container, false);
        // The view fields are assigned only when inflation returns a view. Later code such as
        // onViewCreated uses gvRandomGenre without a null check.
        if (rootView != null) {
            gvRandomGenre = (ScrollDetectingGridView) rootView.findViewById(R.id.gvRandomGenre);
            pbRandomGenre = (ProgressBar) rootView.findViewById(R.id.pbRandomGenre);
        }
        return rootView;
    }

    private void nextRandomGenre() {
        // Cancels any unfinished genre task and picks a new genre, which in turn replaces the
        // album list.
        runGetRandomGenre();
        Logger.action(mApp, "Next genre", "UI", getFragmentName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paging uses a two-part rule. The first block counts a page as arrived when the row count
        // grows while loading; the second requests the next page when near the end and idle.
        gvRandomGenre.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (mGenreLoading) {
                    // For example, if the first page brings 30 rows, 30 > 0 ends loading, records
                    // 30 and moves the counter from 1 to 2 for the next request.
                    if (totalItemCount > mGenrePreviousTotal) {
                        mGenreLoading = false;
                        mGenrePreviousTotal = totalItemCount;
                        // mGenreCurrentPage is read by getTopAlbums when the request runs. It
                        // starts at 1, and each arrival moves the next request one page on.
                        mGenreCurrentPage++;
                        // On the arrival that moves the counter to 20, 21 > 20 marks the last page
                        // and fetches page 20 directly. This is needed because the block below is
                        // skipped once mGenreLastPage is true.
                        if (mGenreCurrentPage + 1 > mGenreTotalPages) {
                            mGenreLastPage = true;
                            runGetAlbumListTaskByGenre();
                        }
                    }
                }
                // For example, with 30 rows, 12 visible and the first visible at 13, 18 <= 18
                // holds, so a request starts. Loading is then set to true so later scroll events
                // wait until rows arrive.
                if (!mGenreLastPage && !mGenreLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mGenreVisibleThreshold)) {
                    runGetAlbumListTaskByGenre();
                    mGenreLoading = true;
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When isInGooglePublic is true, no Last.fm content loads and the local page opens
        // instead. If the fragment kept its adapter while its view was rebuilt, the adapter is
        // reattached to the new grid without fetching again.
        if (mApp.isInGooglePublic()) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).openLocalPage();
            }
        } else {
            if (mGenreAdapter == null) {
                processCreate();
            } else {
                gvRandomGenre.setAdapter(mGenreAdapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the device is online and no token is held, the app starts its own authentication.
        // This check runs on every resume.
        if (mApp != null && mApp.checkConnection() && mApp.getZaycevToken() == null) {
            mApp.runZaycevAuth();
        }
    }

    /**
     * With sync on, the fragment waits for a session through showLastfmDataByUser. With sync off,
     * showLastfmInfo skips waiting, because its wait needs both a missing session and sync on.
     */
    private void processCreate() {
        if (mApp.isSyncLastFM()) {
            showLastfmDataByUser();
        } else {
            showLastfmInfo();
        }
    }

    /**
     * Offers a move to the local page, used when session setup fails while offline. Either button
     * dismisses the dialog.
     */
    protected void confirmGoToLocal() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(R.string.nav_to_local_no_internet);
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openLocalPage();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for Last.fm credentials. OK stores them and runs LastFMAuthTask; success stores the
     * session, turns sync on and reruns processCreate, which now finds the session. The dialog
     * closes right after the task starts, so the callbacks check getActivity() because the
     * fragment may be detached by then.
     */
    private void confirmConnectToLastfm() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(getString(R.string.authorization) + " Last.fm");
        dialog.setContentView(R.layout.dialog_lastfm_support);
        final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.action(mApp, "Dismiss connect to Last.FM", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etPassword = (EditText) dialog.findViewById(R.id.password);
                EditText etUsername = (EditText) dialog.findViewById(R.id.username);
                // A null Editable is treated as empty text.
                final String username = etUsername.getText() == null ? "" : etUsername.getText().toString();
                final String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
                // If either field is empty, the dialog still closes and the action is still
                // logged, but no authentication runs.
                if ((password.length() > 0 && username.length() > 0)) {
                    mApp.setLastFMPassword(password);
                    mApp.setLastFMUsername(username);
                    LastFMAuthTask task = new LastFMAuthTask();
                    task.setOnLoginEventListener(new LastFMAuthTask.LastFMLoginEvent() {
                        @Override
                        public void onLoginSuccess(Session session) {
                            // Success with a null session is treated like a failure, so sync is
                            // switched off.
                            if (session == null) {
                                mApp.setLastFMSync(false);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.cant_get_lastfm_session), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                mApp.setLastFMSync(true);
                                mApp.setLastFMSession(session);
                                mApp.setLastFMUsername(username);
                                mApp.setLastFMPassword(password);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.valid_lastfm_session), Toast.LENGTH_LONG).show();
                                }
                                processCreate();
                            }
                        }

                        @Override
                        public void onLoginFail(Exception ex) {
                            mApp.setLastFMSync(false);
                            String msg = ex.getMessage();
                            // A toast appears only when the exception carries a message.
                            if (msg != null && getActivity() != null) {
                                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    task.execute(username, password);
                }
                Logger.action(mApp, "Connect to Last.FM", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        final EditText etUsername = (EditText) dialog.findViewById(R.id.username);
        final EditText etPassword = (EditText) dialog.findViewById(R.id.password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits to the password field change the OK button. Whitespace-only text
                // disables it because the text is trimmed first.
                boolean isEnable = s.toString().trim().length() > 0;
                btnOk.setEnabled(isEnable);
                btnOk.setTextColor(isEnable ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        CheckBox cb = (CheckBox) dialog.findViewById(R.id.showPassword);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the password shows as plain text; otherwise it is masked again.
                etPassword.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            }
        });
        // Fields are filled from stored credentials. When both are stored, the later requestFocus
        // wins, so the cursor ends at the end of the password.
        if (mApp.getLastFMUsername().length() > 0) {
            etUsername.setText(mApp.getLastFMUsername());
            etUsername.requestFocus();
            etUsername.setSelection(etUsername.length());
        }
        if (mApp.getLastFMPassword().length() > 0) {
            etPassword.setText(mApp.getLastFMPassword());
            etPassword.requestFocus();
            etPassword.setSelection(etPassword.length());
        }
        dialog.show();
        // The first enabled state needs both stored values to be non-empty. After that, only
        // typing in the password field decides it.
        btnOk.setEnabled(mApp.getLastFMUsername().length() > 0 && mApp.getLastFMPassword().length() > 0);
    }

    /**
     * With no session, this registers a one-shot listener, starts authentication and shows the
     * spinner. On success the listener removes itself and calls this method again, which then
     * takes the else branch. On failure, a timeout gets its own toast; otherwise, if online, the
     * error message is shown, and if offline the local-page dialog is offered.
     */
    private void showLastfmDataByUser() {
        if (mApp.getLastFMSession() == null) {
            mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {

                @Override
                public void onLastFMSessionExists() {
                    pbRandomGenre.setVisibility(View.GONE);
                    mApp.setOnLastFMSessionExistsListener(null);
                    showLastfmDataByUser();
                }

                @Override
                public void onLastFMSessionFail(Exception ex) {
                    pbRandomGenre.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        if (ex instanceof TimeoutException) {
                            Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                        } else {
                            if (Tools.isOnline(getActivity())) {
                                String msg = ex.getMessage();
                                if (msg != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                confirmGoToLocal();
                            }
                        }
                    }
                }
            });
            mApp.runLastFMAuth();
            pbRandomGenre.setVisibility(View.VISIBLE);
        } else {
            //View Updates
            if (getView() != null && isAdded()) {
                showLastfmInfo();
            }
        }
    }

    /**
     * The field holds at most one live genre task, and an unfinished one is cancelled before the
     * next starts.
     */
    private void runGetRandomGenre() {
        clearLastfmRandomGenre();
        lastfmRandomGenreTask = new GetLastfmRandomGenreTask();
        lastfmRandomGenreTask.execute();
    }

    private void clearLastfmRandomGenre() {
        // Only tasks that have not finished are cancelled; a finished task is left as it is.
        if (lastfmRandomGenreTask != null && lastfmRandomGenreTask.getStatus() != AsyncTask.Status.FINISHED) {
            lastfmRandomGenreTask.cancel(true);
        }
    }

    private void runGetAlbumListTaskByGenre() {
        // Starting a new album fetch cancels a pending one, so a genre change and a scroll request
        // never both append to the grid.
        clearLastfmGetAlbumTask();
        lastfmGetAlbumTask = new GetAlbumListTask();
        lastfmGetAlbumTask.execute();
    }

    private void clearLastfmGetAlbumTask() {
        if (lastfmGetAlbumTask != null && lastfmGetAlbumTask.getStatus() != AsyncTask.Status.FINISHED) {
            lastfmGetAlbumTask.cancel(true);
        }
    }

    /**
     * Waits for a session only when sync is on and none is held. Unlike showLastfmDataByUser, its
     * failure path has no offline dialog. Otherwise, when the view exists, it hides the spinner
     * and starts a genre fetch only if no genre is known yet.
     */
    private void showLastfmInfo() {
        if (mApp.getLastFMSession() == null && mApp.isSyncLastFM()) {
            mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {

                @Override
                public void onLastFMSessionExists() {
                    pbRandomGenre.setVisibility(View.GONE);
                    showLastfmInfo();
                    // The recursive call runs before the listener is cleared. That is harmless
                    // because the session now exists, so the call takes the else branch and does
                    // not register the listener again.
                    mApp.setOnLastFMSessionExistsListener(null);
                }

                @Override
                public void onLastFMSessionFail(Exception ex) {
                    pbRandomGenre.setVisibility(View.GONE);
                    if (ex instanceof TimeoutException) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = ex.getMessage();
                        if (msg != null && getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            mApp.runLastFMAuth();
            pbRandomGenre.setVisibility(View.VISIBLE);
        } else {
            //View Updates
            if (getView() != null && isAdded()) {
                pbRandomGenre.setVisibility(View.GONE);
                if (mCurrentGenre == null) {
                    runGetRandomGenre();
                }
            }
        }
    }


    /**
     * A long press opens action mode only when none is active, vibrates and checks the pressed
     * item. A tap opens the album outside action mode and toggles the item's check inside it.
     */
    private void initGenreAdapterEvents() {
        mGenreAdapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position, Album album) {
                if (mGenreActionMode == null) {
                    mGenreActionMode = ((MainActivity) getActivity()).startSupportActionMode(mGenreActionModeCallback);
                    Tools.vibrate(getActivity().getApplicationContext());
                    checkGridViewActionItem(position);
                }
            }

            @Override
            public void onItemClick(int position, Album album) {
                if (mGenreActionMode == null) {
                    showAlbum(album);
                } else {
                    checkGridViewActionItem(position);
                }
            }

            private void showAlbum(Album album) {
                // AlbumInside receives the album's mbid, name and artist under the keys "id",
                // "album" and "artist".
                Intent intent = new Intent(getActivity(), AlbumInside.class);
                intent.putExtra("id", album.getMbid());
                intent.putExtra("album", album.getName());
                intent.putExtra("artist", album.getArtist());
                getActivity().startActivity(intent);
            }

            // Unchecking calls deleteCheckedItem, so the array holds only checked positions and
            // size() is the selection count. When it reaches 0, the mode finishes, which clears
            // the checks; otherwise the title shows the count followed by the selected label.
            private void checkGridViewActionItem(int position) {
                if (mGenreAdapter != null) {
                    SparseBooleanArray mCheckStates = mGenreAdapter.getCheckedItemPositions();
                    boolean newState = !mCheckStates.get(position);
                    mGenreAdapter.setItemChecked(position, newState);
                    if (!newState) {
                        mGenreAdapter.deleteCheckedItem(position);
                    }
                    mCheckStates = mGenreAdapter.getCheckedItemPositions();
                    if (mCheckStates.size() == 0) {
                        mGenreActionMode.finish();
                    } else {
                        mGenreActionMode.setTitle(mCheckStates.size() + " " + getString(R.string.selected));
                    }
                    mGenreAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Yes with isVK true opens the VK connect dialog, but only when the activity exists and VK
     * sync is off. Otherwise Yes opens the Last.fm credentials dialog. Both buttons dismiss this
     * dialog.
     */
    protected void confirmGoToSettings(String msg, final boolean isVK) {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        tvMsg.setText(msg);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVK) {
                    if (getActivity() != null && !mApp.isSyncVK()) {
                        confirmConnectToVKDirect();
                    }
                } else {
                    confirmConnectToLastfm();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        // Both tasks are cancelled before the view goes away, so their callbacks do not touch
        // views that have been destroyed.
        clearLastfmRandomGenre();
        clearLastfmGetAlbumTask();
        super.onDestroyView();
    }

    /**
     * Each instance owns an executor. doInBackground waits up to 15000 ms for getTopAlbums, and
     * the finally block shuts the executor down, interrupting a request that is still running. A
     * null genre, a timeout or an error all yield null.
     */
    private class GetAlbumListTask extends AsyncTask<Void, Void, Collection<Album>> {
        private Future<Collection<Album>> mFuture;
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

        @Override
        protected Collection<Album> doInBackground(Void... params) {
            try {
                if (mCurrentGenre != null) {
                    mFuture = executor.submit(new Callable<Collection<Album>>() {
                        @Override
                        public Collection<Album> call() throws Exception {
                            return getTopAlbums(mCurrentGenre, "YOUR_LASTFM_API_KEY");
                        }
                    });
                    return mFuture.get(15000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            } finally {
                executor.shutdownNow();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        /**
         * The page is read from mGenreCurrentPage when the worker runs, not when the task is
         * created. The page size comes from Const.LASTFM_TOTAL_ITEMS_30, and the response is
         * parsed into Album objects.
         */
        public Collection<Album> getTopAlbums(String tag, String apiKey) {
            de.umass.lastfm.Result result = Caller.getInstance().call("tag.getTopAlbums", apiKey,
                    "tag", tag, "page", String.valueOf(mGenreCurrentPage),
                    "limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30));
            return ResponseBuilder.buildCollection(result, Album.class);
        }

        @Override
        protected void onPreExecute() {
            if (pbRandomGenre != null) {
                pbRandomGenre.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Collection<Album> albums) {
            // Results are dropped when the task was cancelled or the view is gone. A null result
            // shows the no-connection toast only when the device is offline; otherwise it is
            // silent.
            if (!isCancelled() && getView() != null && isAdded()) {
                if (albums == null) {
                    if (getActivity() != null && !Tools.isOnline(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (mGenreAdapter == null) {
                        // A first page with albums creates the adapter and connects its events. An
                        // empty first page leaves the adapter null, so the next non-empty page
                        // creates it instead. Later pages are appended.
                        if (albums.size() > 0) {
                            mGenreAdapter = new AlbumListAdapter(getActivity(), R.layout.row_album_list_item, albums);
                            initGenreAdapterEvents();
                            gvRandomGenre.setAdapter(mGenreAdapter);
                        }
                    } else {
                        for (Album album : albums) {
                            mGenreAdapter.add(album);
                        }
                        mGenreAdapter.notifyDataSetChanged();
                    }
                }
                if (pbRandomGenre != null) {
                    // INVISIBLE keeps the spinner's layout space, whereas the genre task uses
                    // GONE.
                    pbRandomGenre.setVisibility(View.INVISIBLE);
                }
            }
            super.onPostExecute(albums);
        }
    }

    /**
     * Picks one genre, either from the user's favourites when that setting is on or from a stored
     * tag pool. Any exception, including the 15-second timeout, falls back to
     * DEFAULT_GENRE_RESULT.
     */
    private class GetLastfmRandomGenreTask extends AsyncTask<Void, Void, String> {
        private Future<String> mFuture;
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        private final String DEFAULT_GENRE_RESULT = "relax";

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {
                mFuture = executor.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return mApp.getIsTopByFavoriteGenre() ? getResultByFavoriteGenreList() : getResultByRandomGenreList();
                    }
                });
                return mFuture.get(15000, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                if (getActivity() != null) {
                    Logger.debug(getActivity(), ex);
                }
                result = DEFAULT_GENRE_RESULT;
            } finally {
                executor.shutdownNow();
            }
            return result;
        }

        /**
         * Picks one favourite at random, each with equal chance. A null or empty favourite list
         * falls back to the tag pool.
         */
        private String getResultByFavoriteGenreList() {
            String result;
            ArrayList<String> favoriteGenreList = mApp.getFavoriteGenreList();
            if (favoriteGenreList == null || favoriteGenreList.size() <= 0) {
                result = getResultByRandomGenreList();
            } else {
                Random rnd = new Random();
                int randomGenre = rnd.nextInt(favoriteGenreList.size());
                result = favoriteGenreList.get(randomGenre);
            }
            return result;
        }

        /**
         * The stored tag list works as a pool. Each pick is removed and the list is flushed, so a
         * tag is not repeated until the pool empties and is refilled from Last.fm's top tags or,
         * if none come back, from getAllGenreCodes. For example, a pool of 3 gives 3 distinct
         * picks before it is refilled.
         */
        private String getResultByRandomGenreList() {
            ArrayList<String> tagList = mApp.getStoredTagList();
            if (tagList == null || tagList.size() == 0) {
                Collection<Tag> tagListResult = Tag.getTopTags("YOUR_LASTFM_API_KEY");
                if (tagListResult.size() > 0) {
                    tagList = mApp.saveTagList(tagListResult);
                } else {
                    tagList = mApp.saveTagList(mApp.getAllGenreCodes());
                }
            }
            Random rnd = new Random();
            int randomGenre = rnd.nextInt(tagList.size());
            String result = tagList.get(randomGenre);
            mApp.removeTag(result);
            mApp.flushTagList();
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pbRandomGenre != null) {
                pbRandomGenre.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String genre) {
            super.onPostExecute(genre);
            // The title updates only while the fragment is visible. The adapter is emptied so the
            // new genre's albums replace the old ones, and then the album fetch for the new genre
            // starts.
            mCurrentGenre = genre;
            if (isVisible()) {
                String genreTitle = Tools.toUpperCase(mCurrentGenre);
                setToolbarTitle(genreTitle);
            }
            if (pbRandomGenre != null) {
                pbRandomGenre.setVisibility(View.GONE);
            }
            if (mGenreAdapter != null) {
                mGenreAdapter.clear();
            }
            runGetAlbumListTaskByGenre();
        }
    }
}
