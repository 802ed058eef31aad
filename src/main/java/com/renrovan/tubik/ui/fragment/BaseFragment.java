/*
 * Base fragment that tracks whether it is the shown, attached fragment, handles per-view setup and
 * teardown, and hosts shared VK sign-in and share dialogs. onFragmentShow sets isFragmentVisible
 * and onFragmentHide clears it, and onStart or onFragmentShow call the onUpdateActiveFragment hook
 * only while isFragmentActive holds. onViewCreated logs the screen, attaches the swipe detector
 * and calls initReceiver, which onDestroyView pairs with detachReceiver. The VK path runs
 * confirmGoToVKSettings, then confirmConnectToVKDirect, then loginToVK or processVKAuth, and ends
 * in the onInitVK hook on success; mApp, set in onActivityCreated, holds the stored credentials,
 * the trusted flag and the auth listener.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.view.ActivitySwipeDetector;
import com.renrovan.tubik.ui.view.SwipeInterface;
import com.vk.sdk.api.VKError;

/**
 * Implements SwipeInterface so that the detector attached in initSwipeGestureEvent calls back
 * onLeftToRight and onRightToLeft on this fragment.
 */
public class BaseFragment extends Fragment implements SwipeInterface {
    /**
     * Application object cast from the activity in onActivityCreated; it stays null until that
     * callback, and the logging and VK methods that read it depend on it having run.
     */
    protected MusicApp mApp;
    /**
     * Set only by onFragmentShow in this class, since setUserVisibleHint handles just the hidden
     * case, so the host must call onFragmentShow for the fragment to count as active.
     */
    protected boolean isFragmentVisible;
    /**
     * Starts true and changes only when the host is a BaseActivity that accepted the show or hide
     * request.
     */
    private boolean isActionBarVisible=true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A false hint calls onFragmentHide only while the fragment is resumed; a false hint
        // before resume leaves isFragmentVisible unchanged.
        if (!isVisibleToUser && isResumed()) {
            onFragmentHide();
        }
    }
    /**
     * Does nothing unless the host is MainActivity, which receives the title through setInternal.
     */
    protected void setToolbarTitle(String t) {
        if (getActivity() != null && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setInternal(t);
    }
    @Override
    public void onStart() {
        super.onStart();
        // On restart the hook runs only if the fragment was already shown and attached, so a
        // fragment that comes back while hidden skips the refresh.
        if (isFragmentActive()) {
            onUpdateActiveFragment();
        }
    }
    /**
     * Marks the fragment visible before the check, so isFragmentActive can pass and the hook runs
     * right away.
     */
    public void onFragmentShow() {
        isFragmentVisible = true;
        if (isFragmentActive()) {
            onUpdateActiveFragment();
        }
    }

    protected void onFragmentHide() {
        isFragmentVisible = false;
    }

    /**
     * Hook for subclasses to refresh their content; it runs from onStart and onFragmentShow only
     * while isFragmentActive is true.
     */
    protected void onUpdateActiveFragment() {

    }

    /**
     * All four conditions must hold; for example, a fragment that is being removed returns false
     * even when isFragmentVisible is still true.
     */
    public boolean isFragmentActive() {
        return isAdded() && !isDetached() && !isRemoving() && isFragmentVisible;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Screen logging and swipe setup need the activity, but initReceiver runs either way.
        if (getActivity() != null) {
            Logger.screen(mApp, getFragmentName());
            initSwipeGestureEvent(view);
        }
        // Receivers are registered for each created view and released in onDestroyView through
        // detachReceiver, so overrides of the two hooks need to stay paired.
        initReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        detachReceiver();
    }

    protected void initReceiver() {

    }

    protected void detachReceiver() {

    }

    /**
     * Supplies the name for every screen and action log in this class, and falls back to "unknown"
     * when the simple type name is null or empty.
     */
    public String getFragmentName() {
        String fragmentName = Logger.getSimpleTypeName(this);

        if (fragmentName == null || fragmentName.length() <= 0) {
            fragmentName = "unknown";
        }
        return fragmentName;
    }

    /**
     * Posts through runOnUiThread so callers on worker threads can turn on the activity's
     * indeterminate progress indicator.
     */
    protected void showActionBarProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                }
            });
        }
    }

    /**
     * Counterpart of showActionBarProgress, also posted to the UI thread.
     */
    protected void hideActionBarProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                }
            });
        }
    }

    /**
     * Records visibility only after a BaseActivity has shown the bar, so getIsActionBarVisible
     * reflects the last request that took effect.
     */
    protected void showActionBar() {
        BaseActivity baseActivity;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            baseActivity = (BaseActivity) getActivity();
            baseActivity.showActionBar();
            isActionBarVisible=true;
        }
    }

    protected void hideActionBar() {
        BaseActivity baseActivity;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            baseActivity = (BaseActivity) getActivity();
            baseActivity.hideActionBar();
            isActionBarVisible=false;
        }
    }
    protected boolean getIsActionBarVisible() {
        return isActionBarVisible;
    }

    /**
     * The detector receives the activity and this fragment as its callback target; setting it
     * replaces any touch listener already on the root view.
     */
    protected void initSwipeGestureEvent(View view) {
        ActivitySwipeDetector swipe = new ActivitySwipeDetector(getActivity(), this);
        view.setOnTouchListener(swipe);
    }

    /**
     * A left-to-right swipe acts as the host activity's back button.
     */
    @Override
    public void onLeftToRight(View v) {
        getActivity().onBackPressed();
    }

    /**
     * A right-to-left swipe is forwarded to the onFromRightCornerSwipe hook, which is empty here.
     */
    @Override
    public void onRightToLeft(View v) {
        onFromRightCornerSwipe();
    }

    protected void onFromRightCornerSwipe() {

    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the application class to be MusicApp, and every later use of mApp
        // relies on this assignment.
        mApp = (MusicApp) getActivity().getApplication();
    }
    /**
     * First step of the VK flow: Yes opens the credentials dialog before this one is dismissed,
     * and No only logs and closes.
     */
    protected void confirmGoToVKSettings() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        tvMsg.setText(R.string.vk_support_on);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.action(mApp, "Dismiss VK use", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.action(mApp, "Try VK use", "UI", getFragmentName());
                confirmConnectToVKDirect();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    protected void confirmConnectToVKDirect() {
        // Prevents a dialog from opening after the fragment has left its activity, because
        // onVKAuthNeedCredentials can call this later from an auth callback.
        if (!isAdded() || getActivity() == null) return;
        final AppDialog dialog = new AppDialog(getActivity());

        dialog.setTitle(getString(R.string.authorization) + " VK");
        dialog.setContentView(R.layout.dialog_vk_direct_support);
        final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.action(mApp, "Dismiss VK Auth", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        // Both branches of the trusted-app check at the end of this method assign a new OK
        // handler, so this listener is replaced before the user can click.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {                EditText etPassword = (EditText) dialog.findViewById(R.id.password);
                EditText etUsername = (EditText) dialog.findViewById(R.id.username);
                final String username = etUsername.getText() == null ? "" : etUsername.getText().toString();
                final String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
                loginToVK(username, password);
                Logger.action(mApp, "Connect to VK", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        final EditText etPassword = (EditText) dialog.findViewById(R.id.password);
        final EditText etUsername = (EditText) dialog.findViewById(R.id.username);
        final CheckBox cbShowPassword = (CheckBox) dialog.findViewById(R.id.showPassword);
        final CheckBox cbTrustedApp = (CheckBox) dialog.findViewById(R.id.trusted);
        // Username edits enable the password field only for non-blank text, and enable OK only
        // when the password is also non-empty; for example, typing "  " disables both.
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etPassword.setEnabled(s.toString().trim().length() > 0);
                boolean isEnable = s.toString().trim().length() > 0 && etPassword.length() > 0;
                btnOk.setEnabled(isEnable);
                btnOk.setTextColor(isEnable ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Password edits enable OK on a non-blank password alone, without checking the username;
        // for example, "  " disables OK.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEnable = s.toString().trim().length() > 0;
                btnOk.setEnabled(isEnable);
                btnOk.setTextColor(isEnable ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Plain text or text-password InputType; the transformation method on the next line
                // decides whether characters are masked.
                etPassword.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            }
        });
        // The checkbox starts from the stored trusted flag, and the listener is attached after
        // setChecked so this initial value does not fire it.
        cbTrustedApp.setChecked(mApp.isTrustedApp());
        cbTrustedApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle disables the password field until the username is edited again; checked
                // turns on direct login with OK, and unchecked turns OK into a Next action that
                // calls processVKAuth without credentials.
                etPassword.setEnabled(false);
                etUsername.setEnabled(isChecked);
                cbShowPassword.setEnabled(isChecked);
                if (isChecked) {
                    // OK depends only on whether the password field holds text.
                    boolean isEnable = etPassword.length() > 0;
                    btnOk.setEnabled(isEnable);
                    btnOk.setTextColor(isEnable ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
                    btnOk.setText(R.string.ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the trusted choice before logging in, so a later
                            // onVKAuthNeedCredentials reopens this dialog.
                            mApp.setIsTrustApp(true);
                            final String username = etUsername.getText() == null ? "" : etUsername.getText().toString();
                            final String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
                            loginToVK(username, password);
                            dialog.dismiss();
                        }
                    });
                } else {
                    btnOk.setEnabled(true);
                    btnOk.setText(R.string.action_next);
                    btnOk.setTextColor(getResources().getColor(android.R.color.white));
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the trusted flag, so onVKAuthNeedCredentials will not reopen
                            // the dialog, and goes straight to authorization without credentials.
                            mApp.setIsTrustApp(false);
                            processVKAuth();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        // The fields are enabled and prefilled only after show, and the OK state is then set once
        // here to match the current checkbox, as its listener does on each change.
        dialog.show();
        etPassword.setEnabled(false);
        etUsername.setEnabled(cbTrustedApp.isChecked());
        cbShowPassword.setEnabled(cbTrustedApp.isChecked());
        // Prefilling fires the text watchers, so the password field and OK already follow these
        // values before the branch below sets them again; when both values are stored, focus ends
        // on the password.
        if (mApp.getVKUsername().length() > 0) {
            etUsername.setText(mApp.getVKUsername());
            etUsername.requestFocus();
            etUsername.setSelection(etUsername.length());
        }
        if (mApp.getVKPassword().length() > 0) {
            etPassword.setText(mApp.getVKPassword());
            etPassword.requestFocus();
            etPassword.setSelection(etPassword.length());
        }
        if (cbTrustedApp.isChecked()) {
            // The field starts enabled when a username is present; with a stored password OK
            // starts enabled, otherwise OK stays disabled until a password is typed.
            etPassword.setEnabled(etUsername.getText().toString().trim().length() > 0);
            boolean isEnabled = etPassword.length() > 0;
            btnOk.setEnabled(isEnabled);
            btnOk.setTextColor(isEnabled ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.text_color_disabled));
            btnOk.setText(R.string.ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.setIsTrustApp(true);
                    final String username = etUsername.getText() == null ? "" : etUsername.getText().toString();
                    final String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
                    loginToVK(username, password);
                    dialog.dismiss();
                }
            });
        } else {
            // In untrusted mode OK stays enabled as Next, whatever the fields contain.
            btnOk.setEnabled(true);
            btnOk.setText(R.string.action_next);
            btnOk.setTextColor(getResources().getColor(android.R.color.white));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.setIsTrustApp(false);
                    processVKAuth();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Stores new credentials only when both values are non-empty, and authorization runs in either
     * case; for example, an empty password keeps the previously stored pair.
     */
    private void loginToVK(String username, String password) {
        if (password.length() > 0 && username.length() > 0) {
            mApp.setVKPassword(password);
            mApp.setVKUsername(username);
        }
        processVKAuth();
    }

    /**
     * Registers the listener before runVKAuth so that this fragment receives the callbacks of this
     * run.
     */
    protected void processVKAuth() {
        mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
            @Override
            public void onVKAuthSuccess() {
                onInitVK();
            }

            @Override
            public void onVKAuthFail(VKError error) {
                // The empty-response error gets a fixed localized message; other errors show their
                // own message only when it is non-null, and no toast is shown once the activity is
                // gone.
                if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                } else {
                    String msg = error.errorMessage;
                    if (msg != null) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onVKAuthNeedCredentials() {
                // Credentials are requested again only in trusted mode, by reopening the direct
                // login dialog; otherwise the request is ignored here.
                if (mApp.isTrustedApp()) {
                    confirmConnectToVKDirect();
                }
            }
        });
        mApp.runVKAuth();
    }

    /**
     * Hook run after successful VK authorization; it is empty here.
     */
    protected void onInitVK() {

    }

    /**
     * Shows an editable copy of the text and sends whatever the user leaves in the box through the
     * system share chooser.
     */
    protected void openShareDialog(String sharedText) {
        final AppDialog dialog = new AppDialog(getActivity());

        dialog.setTitle(R.string.action_send);
        dialog.setContentView(R.layout.dialog_input);
        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.action(mApp, "Dismiss share", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            private void shareAction(String text) {
                // The same text goes into both EXTRA_TEXT and EXTRA_SUBJECT as plain text, and the
                // chooser gets an empty title.
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .putExtra(Intent.EXTRA_SUBJECT, text)
                        .setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, ""));
            }

            @Override
            public void onClick(View view) {
                EditText input = (EditText) dialog.findViewById(R.id.input);
                String text = input.getText().toString();
                shareAction(text);
                Logger.action(mApp, "Share action", "UI", getFragmentName());
                dialog.dismiss();
            }
        });
        EditText input = (EditText) dialog.findViewById(R.id.input);
        input.setText(sharedText);
        dialog.show();
        // sharedText must be non-null; the input gets focus with the cursor at the end of the
        // text.
        if (sharedText.length() > 0) {
            input.requestFocus();
            input.setSelection(input.length());
        }
    }

    /**
     * Runs the resend of a VK request refused with "too many requests" (error 6) three seconds
     * later on the main thread, without blocking it, unless the fragment has left its activity.
     */
    protected void resendLater(final Runnable resend) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    resend.run();
                }
            }
        }, 3000);
    }
}
