package com.renrovan.tubik.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.greysonparrelli.permiso.Permiso;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.updater.UpdateInfo;
import com.renrovan.tubik.tools.updater.UpdateJsonParser;
import com.renrovan.tubik.ui.view.BackgroundView;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the app's screens: puts the content fragment into the layout's container, asks before
 * a download overwrites a file, draws the background image and checks the update server.
 */
public class BaseActivity extends BaseStoreActivity {
    private static final String UPDATE_URL = "http://updates.example/android/update/abcmusic/update.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permiso asks for run-time permissions through the activity in front.
        Permiso.getInstance().setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Permiso.getInstance().setActivity(this);
        // Settings raise this flag when a new background image was picked.
        if (mApp != null && mApp.getIsUpdateBackground()) {
            mApp.setIsUpdateBackground(false);
            updateBg();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Puts the page into the content container at once, so the page has set its title, then rebuilds
     * the menu, which restores the action bar (title, subtitle, genre spinner) for the new page.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        supportInvalidateOptionsMenu();
    }

    /**
     * Asks whether the existing file may be replaced; on yes the file is deleted and
     * onConfirmedDownload runs.
     */
    public void confirmDownload(String fileName, final File file) {
        confirm(String.format(getString(R.string.overwrite_text), fileName), new Runnable() {
            @Override
            public void run() {
                if (file.delete()) {
                    onConfirmedDownload();
                }
            }
        });
    }

    /**
     * A yes/no dialog with the message; onYes runs when the user says yes.
     */
    private void confirm(String message, final Runnable onYes) {
        final AppDialog dialog = new AppDialog(this);
        dialog.setContentView(R.layout.dialog_confirm);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);

        btnOk.setText(R.string.yes);
        btnCancel.setText(R.string.no);
        tvMsg.setText(message);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onYes.run();
            }
        });
        dialog.show();
    }

    protected void onConfirmedDownload() {
        Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by lists with the item the user picked, or null when the pick is cleared; screens
     * override it to offer actions for that item in their menu.
     */
    public void updateActionList(Object item) {
        supportInvalidateOptionsMenu();
    }

    /**
     * Redraws the background image from the "bg_link" setting.
     */
    public void updateBg() {
        BackgroundView background = (BackgroundView) findViewById(R.id.ivBackground);
        if (background != null) {
            background.updateBackground();
        }
    }

    public void updateBg(String imagePath, ImageView.ScaleType scaleType) {
        BackgroundView background = (BackgroundView) findViewById(R.id.ivBackground);
        if (background != null) {
            background.updateBackground(imagePath, scaleType);
        }
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Reads the update information from the update server, stores its flags in the app and
     * offers a newer version. isShowResult also reports "no update" and failures (a manual check);
     * isAutoCheck offers the new version only when automatic updates are on.
     */
    public void checkUpdate(final boolean isShowResult, final boolean isAutoCheck) {
        initAppValue();
        AQuery aq = new AQuery(this);
        aq.ajax(UPDATE_URL, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                UpdateInfo info = json == null ? null : new UpdateJsonParser().parse(json);
                if (info == null) {
                    Logger.debug(BaseActivity.this, "Update check failed: " + status.getCode());
                    if (isShowResult && !isFinishing()) {
                        Toast.makeText(BaseActivity.this, R.string.update_check_fail, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                applyUpdateFlags(info);
                if (isFinishing() || (isAutoCheck && !mApp.getIsAutoUpdate())) {
                    return;
                }
                if (isNewVersion(info)) {
                    confirmUpdate(info);
                } else if (isShowResult) {
                    Toast.makeText(BaseActivity.this, R.string.no_update_available, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void applyUpdateFlags(UpdateInfo info) {
        // A purchase keeps downloads open whatever the server says.
        mApp.setCanDownload(info.isCanDownload() || SettingsManager.isValue(mApp, "is_owned", false));
        mApp.setInGooglePublic(info.isGooglePublic());
        mApp.setCanUseImages(info.isCanUseImages());
    }

    private boolean isNewVersion(UpdateInfo info) {
        if (info.getVersionCode() == null || info.getApkUrl() == null) {
            return false;
        }
        try {
            int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            return Integer.parseInt(info.getVersionCode().trim()) > current;
        } catch (PackageManager.NameNotFoundException | NumberFormatException ex) {
            Logger.debug(this, ex);
            return false;
        }
    }

    private void confirmUpdate(final UpdateInfo info) {
        String msg = getString(R.string.update_available, info.getVersionName() == null ? info.getVersionCode() : info.getVersionName());
        String tips = getUpdateTips(info.getUpdateTips());
        confirm(tips == null ? msg : msg + "\n\n" + tips, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The tip in the device language, else the English one, else none.
     */
    private String getUpdateTips(Map<String, String> tips) {
        if (tips == null) {
            return null;
        }
        String tip = tips.get(Locale.getDefault().getLanguage());
        return tip == null ? tips.get("en") : tip;
    }
}
