/*
 * Builds the services screen: it shows on/off status for several connected services, turns Last.fm
 * sync on and off, opens the VK, history and sign-in screens, and fills a stats block with Last.fm
 * profile numbers. onCreateView binds the views, onViewCreated wires the fixed buttons, and
 * onActivityCreated runs processCreate (Last.fm first, then VK) followed by toggleServices. When
 * Last.fm sync is on but mApp holds no session yet, a one-shot listener is registered on mApp and
 * auth is started. The listener re-enters the same method once the session arrives.
 * GetLastFMProfileInfoTask loads the profile off the UI thread with a 30 second cap, and the VK
 * friends total is then added onto the Last.fm friends figure in tvFriends.
 */
package com.renrovan.tubik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tasks.LastFMAuthTask;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.ArtistsHistory;
import com.renrovan.tubik.ui.Friends;
import com.renrovan.tubik.ui.GoogleSignInActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.PlayHistory;
import com.renrovan.tubik.ui.VKMyGroups;
import com.renrovan.tubik.ui.VKMyMusic;
import com.renrovan.tubik.ui.VKMyNews;
import com.renrovan.tubik.ui.VKMyVideo;
import com.renrovan.tubik.ui.YandexDisk;
import com.renrovan.tubik.ui.YoutubeSignInActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import de.umass.lastfm.Artist;
import de.umass.lastfm.Library;
import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.Session;
import de.umass.lastfm.User;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServicesFragment extends BaseFragment {
  /**
   * Passed as the API key argument to the Last.fm library calls made in GetLastFMProfileInfoTask.
   */
  public static final String LAST_FM_KEY = "YOUR_LASTFM_API_KEY";

  private ImageButton btnPlaylist, btnVK, btnVKMusic, btnVKVideo, btnVKGroups, btnVKNews;
  private TextView tvYoutubeStatus, tvGoogleStatus, tvLastfmStatus, tvVKStatus, tvYDStatus;
  private ImageButton btnYoutube, btnYandex, btnLastfm, btnGoogle;
  /**
   * vkExpandedPlace holds the VK sub-buttons; rlStat is the stats block, which stays hidden until
   * profile data arrives.
   */
  private RelativeLayout vkExpandedPlace, rlStat , rlServices, rlPlayed, rlArtists, rlFriends;

  private ProgressBar pbLoad;

  /**
   * tvFriends is written by two sources: the Last.fm friends count and the VK friends count are
   * summed into it through setFriendsCount.
   */
  private TextView tvNumPlays, tvArtists, tvFriends; //stat
  /**
   * Set when btnVK was bound in the off state but sync is on by the time it is tapped; onResume
   * then calls onInitVK once to rebind the VK buttons.
   */
  private boolean isReloadOnResume;

  /**
   * Only one profile task is kept; runGetProfileInfo cancels an unfinished one before replacing
   * it, and onDestroyView cancels it too.
   */
  private GetLastFMProfileInfoTask lastfmProfileInfoTask;


  public static ServicesFragment newInstance() {
    return new ServicesFragment();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_main_services, container, false);
    // The fields are bound only when inflation returns a view; onViewCreated and the later methods
    // assume they are set.
    if (view != null) {
      rlStat = (RelativeLayout) view.findViewById(R.id.stat);
      rlServices = (RelativeLayout) view.findViewById(R.id.services_state);
      btnVK = (ImageButton) view.findViewById(R.id.btnVK);
      btnVKMusic = (ImageButton) view.findViewById(R.id.btnVKMusic);
      btnVKVideo = (ImageButton) view.findViewById(R.id.btnVKVideo);
      btnVKGroups = (ImageButton) view.findViewById(R.id.btnVKGroups);
      btnVKNews = (ImageButton) view.findViewById(R.id.btnVKNews);
      pbLoad = (ProgressBar) view.findViewById(R.id.progressBar);
      btnGoogle = (ImageButton) view.findViewById(R.id.btnGoogle);
      btnYoutube = (ImageButton) view.findViewById(R.id.btnYoutube);
      btnYandex = (ImageButton) view.findViewById(R.id.btnYandexWebDAV);
      btnLastfm = (ImageButton) view.findViewById(R.id.btnLastfm);
      btnPlaylist = (ImageButton) view.findViewById(R.id.btnPlaylist);
      vkExpandedPlace = (RelativeLayout) view.findViewById(R.id.vkExpandedPlace);
      tvYoutubeStatus = (TextView) view.findViewById(R.id.tvYoutubeStatus);
      tvGoogleStatus = (TextView) view.findViewById(R.id.tvGoogleStatus);
      tvLastfmStatus = (TextView) view.findViewById(R.id.tvLastfmStatus);
      tvVKStatus = (TextView) view.findViewById(R.id.tvVKStatus);

      tvYDStatus = (TextView) view.findViewById(R.id.tvYDStatus);

      rlPlayed = (RelativeLayout) view.findViewById(R.id.rlPlayed);
      rlArtists = (RelativeLayout) view.findViewById(R.id.rlArtists);
      rlFriends = (RelativeLayout) view.findViewById(R.id.rlFriends);

      tvNumPlays = (TextView) view.findViewById(R.id.tvNumPlays);
      tvArtists = (TextView) view.findViewById(R.id.tvArtists);
      tvFriends = (TextView) view.findViewById(R.id.tvFriends);
    }

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The stats block appears only after GetLastFMProfileInfoTask gets a non-null result.
    rlStat.setVisibility(View.GONE);
    rlServices.setVisibility(View.VISIBLE);

    // The cast assumes the host is a MainActivity, as onAttach also does.
    btnPlaylist.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((MainActivity) getActivity()).openPlaylistPage();
        Logger.action(mApp, "Playlist", "Services", getFragmentName());
      }
    });

    btnYandex.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getActivity(), YandexDisk.class);
        startActivity(i);
        Logger.action(mApp, "Yandex.Disk", "Services", getFragmentName());
      }
    });

    btnLastfm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // If sync is on, the tap turns it off and only refreshes the status label. If sync is off
        // and there is no session, the login dialog opens. If a session already exists, sync is
        // turned on and the data is shown. The action is logged only when sync is off at the time
        // of the tap.
        if (mApp.isSyncLastFM()) {
          mApp.setLastFMSync(false);
          showLastFMInfo();
        } else {
          if (mApp.getLastFMSession() == null) {
            confirmConnectToLastFM();
          } else {
            mApp.setLastFMSync(true);
            // With a session already present, showLastfmDataByUser goes straight to
            // showLastFMInfo, which switches the label to on. It does not start the profile task;
            // processCreate does that.
            showLastfmDataByUser();
          }

          Logger.action(mApp, "Last.fm", "Services", getFragmentName());
        }
      }
    });

    btnGoogle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showGoogleAuth();
      }
    });

    btnYoutube.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showYoutubeAuth();
      }
    });

    // The three stats rows open the play history, artist history and friends screens.
    rlPlayed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getActivity(), PlayHistory.class);
        startActivity(i);
      }
    });
    rlArtists.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getActivity(), ArtistsHistory.class);
        startActivity(i);
      }
    });

    rlFriends.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getActivity(), Friends.class);
        startActivity(i);
      }
    });

  }


  private void showGoogleAuth() {
    Intent i = new Intent(getActivity(), GoogleSignInActivity.class);
    startActivity(i);
  }

  private void showYoutubeAuth() {
    Intent i = new Intent(getActivity(), YoutubeSignInActivity.class);
    startActivity(i);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // processCreate sets up Last.fm and binds the VK buttons. toggleServices then fills the
    // remaining status labels.
    processCreate();
    toggleServices();
  }

  @Override
  protected void onInitVK() {
    // onInitVK is also reached from onResume and, through processCreate, after a Last.fm login.
    // The guard keeps it from touching views when the fragment has no view or is detached.
    if (getView() != null && isAdded()) {
      // When sync is on, the VK panel starts expanded, btnVK toggles it, and each sub-button opens
      // its screen. When sync is off, the label reads off and btnVK offers to connect.
      if (mApp.isSyncVK()) {
        tvVKStatus.setText(getString(R.string.on));
        vkExpandedPlace.setVisibility(View.VISIBLE);

        btnVK.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Visibility flips between GONE and VISIBLE. Any state other than GONE, including
            // INVISIBLE, becomes GONE.
            vkExpandedPlace.setVisibility(vkExpandedPlace.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
          }
        });

        btnVKMusic.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent i = new Intent(getActivity(), VKMyMusic.class);
            startActivity(i);
            Logger.action(mApp, "VKMusic", "Services", getFragmentName());
          }
        });
        btnVKVideo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent i = new Intent(getActivity(), VKMyVideo.class);
            startActivity(i);
            Logger.action(mApp, "VKVideo", "Services", getFragmentName());
          }
        });
        btnVKGroups.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent i = new Intent(getActivity(), VKMyGroups.class);
            startActivity(i);
            Logger.action(mApp, "VKGroups", "Services", getFragmentName());
          }
        });
        btnVKNews.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent i = new Intent(getActivity(), VKMyNews.class);
            startActivity(i);
            Logger.action(mApp, "VKNews", "Services", getFragmentName());
          }
        });
      } else {
        tvVKStatus.setText(getString(R.string.off));
        btnVK.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (getActivity() != null) {
              // This listener was bound while sync was off. If sync has since come on, it only
              // flags a rebind for the next resume instead of asking to connect again.
              if (mApp.isSyncVK()) {
                isReloadOnResume = true;
              } else {
                confirmConnectToVKDirect();
                Logger.action(mApp, "VK", "Services", getFragmentName());
              }
            }
          }
        });
      }
    }
  }

  /**
   * Without a session, this registers a listener on mApp, starts auth and shows the progress bar.
   * On success, the listener clears itself and calls this method again, which then takes the else
   * branch. On failure, a timeout shows a fixed toast. Otherwise an online device shows the error
   * message if there is one, and an offline device offers the local page. The artists row is
   * hidden in every failure case.
   */
  private void showLastfmDataByUser() {
    if (mApp.getLastFMSession() == null) {
      mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
        @Override
        public void onLastFMSessionExists() {
          pbLoad.setVisibility(View.GONE);
          // Unregistered so that later session events from mApp no longer reach this handler.
          mApp.setOnLastFMSessionExistsListener(null);
          showLastfmDataByUser();
        }

        @Override
        public void onLastFMSessionFail(Exception ex) {
          pbLoad.setVisibility(View.GONE);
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
            // The artists row is hidden only while the activity is still attached.
            rlArtists.setVisibility(View.GONE);
          }
        }
      });
      // The listener is registered before auth starts, so the result has a handler waiting for it.
      mApp.runLastFMAuth();
      pbLoad.setVisibility(View.VISIBLE);
    } else {
      if (getView() != null && isAdded()) {
        showLastFMInfo();
      }
    }
  }

  /**
   * Yes/no dialog shown when Last.fm auth fails offline. Yes opens the local page through
   * MainActivity if the fragment is still attached; both buttons dismiss the dialog.
   */
  protected void confirmGoToLocal() {
    final AppDialog dialog = new AppDialog(getActivity());
    dialog.setContentView(R.layout.dialog_confirm);
    Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
    Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
    TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);

    btnYes.setText(R.string.yes);
    btnNo.setText(R.string.no);
    tvMsg.setText(R.string.nav_to_local_no_internet);
    btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() != null) {
          ((MainActivity) getActivity()).openLocalPage();
        }
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void toggleServices() {
    // The whole services panel is hidden when mApp says profile services are not shown, but the
    // labels below are still updated.
    rlServices.setVisibility(mApp.isShowProfileServices() ? View.VISIBLE : View.GONE);

    // Yandex Disk counts as on when any value is stored under the token key, and off when the
    // lookup returns null.
    boolean isYDSyncOn = SettingsManager.getString(getActivity(), "yandex_disk_token", null) != null;
    tvYDStatus.setText(getString(isYDSyncOn ? R.string.on : R.string.off));
    tvYoutubeStatus.setText(mApp.isYoutubeAuthenticated() ? getString(R.string.on) : getString(R.string.off));
    tvGoogleStatus.setText(mApp.isGoogleDriveAuthenticated() ? getString(R.string.on) : getString(R.string.off));
  }

  @Override
  public void onResume() {
    super.onResume();
    // The rebind happens once per flag, because the flag is reset right after.
    if (isReloadOnResume) {
      onInitVK();
      isReloadOnResume = false;
    }

    // Statuses are refreshed on every resume, since the sign-in screens started from here come
    // back by resuming this fragment.
    toggleServices();
  }

  /**
   * Last.fm login dialog. The OK button is enabled from the password field's contents, and the
   * saved credentials are pre-filled.
   */
  private void confirmConnectToLastFM() {
    final AppDialog dialog = new AppDialog(getActivity());
    dialog.setTitle(getString(R.string.authorization) + " Last.fm");
    dialog.setContentView(R.layout.dialog_lastfm_support);
    final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EditText etPassword = (EditText) dialog.findViewById(R.id.password);
        EditText etUsername = (EditText) dialog.findViewById(R.id.username);

        // Null text is treated as empty so that the length check below rejects it.
        String username = etUsername.getText() == null ? "" : etUsername.getText().toString();
        String password = (etPassword.getText() == null ? "" : etPassword.getText().toString());

        // Both fields must be non-empty; otherwise the dialog just closes and nothing is stored or
        // sent.
        if (password.length() > 0 && username.length() > 0) {
          // The credentials are stored before the login runs and stay stored if it fails, so the
          // pre-fill below offers them again next time.
          mApp.setLastFMPassword(password);
          mApp.setLastFMUsername(username);

          LastFMAuthTask taskAutrh = new LastFMAuthTask();
          taskAutrh.setOnLoginEventListener(new LastFMAuthTask.LastFMLoginEvent() {
            @Override
            public void onLoginSuccess(Session session) {
              // A null session is handled like a failure: sync stays off and a toast explains.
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
                // processCreate reruns the setup now that sync is on and a session is set. It
                // refreshes the label, starts the profile task and rebinds VK.
                processCreate();
              }
            }

            @Override
            public void onLoginFail(Exception ex) {
              mApp.setLastFMSync(false);
              String msg = ex.getMessage();
              if (msg != null) {
                if (getActivity() != null) {
                  Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
              }
            }
          });
          // The task receives the username first and the password second.
          taskAutrh.execute(username, password);
        }

        // The dialog closes as soon as the task starts; the outcome is reported only through
        // toasts.
        dialog.dismiss();
      }
    });

    final EditText etUsername = (EditText) dialog.findViewById(R.id.username);
    final EditText etPassword = (EditText) dialog.findViewById(R.id.password);

    etPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only the password decides the button state, and trimmed: a password of three spaces
        // leaves OK disabled, and the username is not checked here.
        boolean isEnable = charSequence.toString().trim().length() > 0;
        btnOk.setEnabled(isEnable);
        btnOk.setTextColor(isEnable ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));

      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
    CheckBox showPassword = (CheckBox) dialog.findViewById(R.id.showPassword);
    showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the password as plain text; unchecked restores the password input type and
        // the dot mask.
        etPassword.setInputType(!isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        etPassword.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance() : null);
      }
    });
    // The password is pre-filled last, so when both values are saved, focus ends in the password
    // field with the cursor at its end.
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

    // This runs after the pre-fill, whose setText has already fired the text watcher. For example,
    // a saved password with no saved username first enables OK through the watcher, then this line
    // disables it because the username is empty.
    boolean isEnabled = mApp.getLastFMUsername().length() > 0 && mApp.getLastFMPassword().length() > 0;
    btnOk.setEnabled(isEnabled);
    btnOk.setTextColor(isEnabled ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
  }

  private void processCreate() {
    // With sync on, this ensures a session, shows the status and starts the profile fetch. With
    // sync off, only the label is updated. VK is initialised last on both paths.
    if (mApp.isSyncLastFM()) {
      showLastfmDataByUser();
      runGetProfileInfo();
    } else {
      showLastFMInfo();
    }
    onInitVK();
  }


  private void runGetProfileInfo() {
    clearLastFMProfileInfoTask();
    lastfmProfileInfoTask = new GetLastFMProfileInfoTask();
    lastfmProfileInfoTask.execute();
  }

  private void clearLastFMProfileInfoTask() {
    // Only a task that has not finished is cancelled. Its onCancelled also cancels the inner
    // future it is waiting on.
    if (lastfmProfileInfoTask != null && lastfmProfileInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
      lastfmProfileInfoTask.cancel(true);
    }
  }

  /**
   * Adds the count to the number already shown, so the two sources sum. For example, tvFriends is
   * cleared to empty (read as 0), Last.fm adds 12 to give "12", and VK then adds 30 to give "42".
   */
  private void setFriendsCount(int count) {
    CharSequence s = tvFriends.getText();
    int i = 0;
    if (s != null && s.length() > 0) {
      i = Integer.parseInt(s.toString());
    }
    tvFriends.setText(String.format("%d", i + count));
  }

  /**
   * The label reflects the sync flag. If sync is on but there is no session, a listener is
   * registered, auth starts and the progress bar shows; on success the method runs again and hides
   * the progress bar. Unlike showLastfmDataByUser, a failure here never offers the local page.
   */
  private void showLastFMInfo() {
    tvLastfmStatus.setText(getString(mApp.isSyncLastFM() ? R.string.on : R.string.off));

    if (mApp.getLastFMSession() == null && mApp.isSyncLastFM()) {
      mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
        @Override
        public void onLastFMSessionExists() {
          pbLoad.setVisibility(View.GONE);
          showLastFMInfo();
          mApp.setOnLastFMSessionExistsListener(null);
        }

        @Override
        public void onLastFMSessionFail(Exception ex) {
          pbLoad.setVisibility(View.GONE);

          if (ex instanceof TimeoutException) {
            if (getActivity() != null) {
              Toast.makeText(getActivity(), R.string.lastfm_auth_timeout, Toast.LENGTH_LONG).show();
            }
          } else {
            String msg = ex.getMessage();
            if (msg != null) {
              if (getActivity() != null) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
              }
            }
          }
          rlArtists.setVisibility(View.GONE);
        }
      });
      mApp.runLastFMAuth();
      pbLoad.setVisibility(View.VISIBLE);
    } else {
      if (getView() != null && isAdded()) {
        pbLoad.setVisibility(View.GONE);
      }
    }
  }


  private void getVKFriendsCount() {
    if (mApp.isSyncVK()) {
      // With no SDK instance or no access token, auth is started instead, and no VK count is added
      // during this load.
      if (VKSdk.instance() == null || VKSdk.getAccessToken() == null) {
        mApp.runVKAuth(); //check auth
      } else {
        // Asks for the current user's profile with the counters field, which carries the friends
        // total read below.
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "counters"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
          @Override
          public void onComplete(VKResponse response) {
            super.onComplete(response);
            if (response.parsedModel != null && response.parsedModel instanceof VKList) {
              VKList vkListUsers = (VKList) response.parsedModel;
              // Only the first user in the returned list is used, and an empty list adds nothing.
              if (vkListUsers.size() > 0) {
                VKApiUserFull user = (VKApiUserFull) vkListUsers.get(0);
                setFriendsCount(user.counters.friends);
              }
            }
          }
        });
      }
    }
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels the profile task so it stops when the view goes away; onPostExecute also checks for
    // a missing view.
    clearLastFMProfileInfoTask();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be a MainActivity or this cast throws; it is told which section is attached
    // and restores its action bar.
    MainActivity mainActivity = (MainActivity) activity;
    mainActivity.onSectionAttached(10);
    mainActivity.restoreActionBar();
  }

  /**
   * Result of one profile load. Each field stays null when its own Last.fm call failed.
   */
  private class ProfileInfoData {
    public PaginatedResult<Artist> artists;
    User info;
    PaginatedResult<User> friends;
  }

  /**
   * The three Last.fm calls run inside a Callable on its own executor, and doInBackground waits
   * for them for at most 30 seconds. Each call has its own try block, so one failing leaves the
   * others' results in place; a timeout or any other error on the wait turns the whole result into
   * null.
   */
  private class GetLastFMProfileInfoTask extends AsyncTask<Void, Void, ProfileInfoData> {

    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<ProfileInfoData> mFuture;

    @Override
    protected ProfileInfoData doInBackground(Void... voids) {
      // Stays null if the wait throws, for example with a TimeoutException after 30 seconds, and
      // onPostExecute then takes the no-data branch.
      ProfileInfoData data = null;
      try {
        mFuture = executor.submit(new Callable<ProfileInfoData>() {
          @Override
          public ProfileInfoData call() throws Exception {
            ProfileInfoData data = new ProfileInfoData();

            // The play count needs the session; the friends and artists calls need only the stored
            // username and the key.
            Session session = mApp.getLastFMSession();
            if (session != null) {
              try {
                data.info = User.getInfo(session);
              } catch (Exception ex) {
                if (getActivity() != null) {
                  Logger.error(getActivity(), ex);
                }
              }
            }

            try {
              data.friends = User.getFriends(mApp.getLastFMUsername(), LAST_FM_KEY);
            } catch (Exception ex) {
              if (getActivity() != null) {
                Logger.error(getActivity(), ex);
              }
            }

            try {
              // Requests page 1 with a limit of 1 per page, so the total page count equals the
              // number of artists. For example, 250 artists gives 250 pages, which is the number
              // shown in tvArtists.
              data.artists = Library.getArtists(mApp.getLastFMUsername(), 1, 1, LAST_FM_KEY);
            } catch (Exception ex) {
              if (getActivity() != null) {
                Logger.error(getActivity(), ex);
              }
            }

            return data;
          }
        });
        data = mFuture.get(30, TimeUnit.SECONDS);
      } catch (Exception ex) {
        if (getActivity() != null) {
          Logger.error(getActivity(), ex);
        }
      }

      return data;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      if (mFuture != null) {
        // Cancelling the AsyncTask does not stop the Callable running on the executor, so the
        // future is cancelled with interrupt here as well.
        mFuture.cancel(true);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showActionBarProgress();
      // Cleared so that setFriendsCount starts from 0 for this load rather than adding onto a
      // previous total.
      tvFriends.setText("");
    }

    @Override
    protected void onPostExecute(ProfileInfoData result) {
      super.onPostExecute(result);
      hideActionBarProgress();

      // The action bar progress is hidden first, so it never stays on even when the result is
      // dropped here.
      if (isCancelled() || getView() == null || !isAdded()) {
        return;
      }

      // A null result shows a toast only when the device is offline; an online timeout is only
      // logged.
      if (result == null) {
        if (getActivity() != null) {
          if (!Tools.isOnline(getActivity())) {
            Toast.makeText(getActivity(),
                getString(R.string.no_connection),
                Toast.LENGTH_LONG).show();
          }
        }
      } else {
        // The stats block is shown even when some fields are null; their labels keep whatever text
        // they had.
        rlStat.setVisibility(View.VISIBLE);
        if (result.info != null) {
          tvNumPlays.setText(String.format("%d", result.info.getPlaycount()));
        }
        if (result.artists != null) {
          tvArtists.setText(String.format("%d", result.artists.getTotalPages()));
        }
        if (result.friends != null) {
          // Counts only the entries in the returned page of friends.
          setFriendsCount(result.friends.getPageResults().size());
        }
        // The VK count is requested after the Last.fm count is written, so it is added on top of
        // that count.
        getVKFriendsCount();
      }
    }
  }
}
