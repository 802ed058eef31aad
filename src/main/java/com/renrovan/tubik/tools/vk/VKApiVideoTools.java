/*
 * Plays a video model by handing a link to another app through an ACTION_VIEW intent. play opens
 * the quality dialog when the MusicApp setting asks for it and the video has at least one mp4
 * link. Otherwise it opens getPath's link directly. getPath prefers the highest non-empty mp4 link
 * and falls back to the player URL, and isDirect and getType classify the same fields. The dialog
 * reads and writes the last chosen quality and the choose-quality flag kept in MusicApp.
 */
package com.renrovan.tubik.tools.vk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MusicApp;

public class VKApiVideoTools {
    /**
     * Shows a dialog with one radio button per available mp4 quality and preselects a button. On
     * Yes it opens the chosen link and remembers the quality. No only dismisses.
     */
    public static void chooseVideoQuality (final Context ctx, final com.vk.sdk.api.model.VKApiVideo video) {
        final MusicApp app = (MusicApp) ctx.getApplicationContext();
        final AppDialog dialog = new AppDialog(ctx);
        dialog.setContentView(R.layout.dialog_video_quality);
        dialog.setTitle(R.string.quality);

        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons are looked up again at click time, so the handler reads the checked
                // state the user left, not the state set before show.
                RadioButton rd240 = (RadioButton) dialog.findViewById(R.id.rd240),
                        rd360 = (RadioButton) dialog.findViewById(R.id.rd360), rd480 = (RadioButton) dialog.findViewById(R.id.rd480),
                        rd720 = (RadioButton) dialog.findViewById(R.id.rd720);
                CheckBox chMaxQuality = (CheckBox) dialog.findViewById(R.id.max_video_quality);

                // The four buttons are tested independently, and each checked one opens its own
                // link and stores its quality for the next dialog. 720 stores before opening, the
                // others after.
                if (rd240.isChecked()) {
                    openByExternalApp(video, video.mp4_240, ctx);
                    app.setLastStoredVideoQuality(240);
                }
                if (rd360.isChecked()) {
                    openByExternalApp(video, video.mp4_360, ctx);
                    app.setLastStoredVideoQuality(360);
                }
                if (rd480.isChecked()) {
                    openByExternalApp(video, video.mp4_480, ctx);
                    app.setLastStoredVideoQuality(480);
                }
                if (rd720.isChecked()) {
                    app.setLastStoredVideoQuality(720);
                    openByExternalApp(video, video.mp4_720, ctx);
                }
                // Ticking this box turns the choose-quality setting off, so later play calls skip
                // the dialog and go straight to getPath's highest link.
                if (chMaxQuality.isChecked())
                    app.setIsChooseVideoQuality(false);

                dialog.dismiss();
            }
        });

        // These are separate lookups for the setup code below; the click handler does its own
        // lookups.
        RadioButton rd240 = (RadioButton) dialog.findViewById(R.id.rd240),
                rd360 = (RadioButton) dialog.findViewById(R.id.rd360), rd480 = (RadioButton) dialog.findViewById(R.id.rd480),
                rd720 = (RadioButton) dialog.findViewById(R.id.rd720);
        // Only qualities with a non-empty link are made visible. Each one is also checked, in
        // ascending order, so 720 is the last to be checked when it exists.
        if (video.mp4_240 != null && video.mp4_240.length() > 0) {
            rd240.setVisibility(View.VISIBLE);
            rd240.setChecked(true);
        }

        if (video.mp4_360 != null && video.mp4_360.length() > 0) {
            rd360.setVisibility(View.VISIBLE);
            rd360.setChecked(true);
        }

        if (video.mp4_480 != null && video.mp4_480.length() > 0) {
            rd480.setVisibility(View.VISIBLE);
            rd480.setChecked(true);
        }

        if (video.mp4_720 != null && video.mp4_720.length() > 0) {
            rd720.setVisibility(View.VISIBLE);
            rd720.setChecked(true);
        }

        // The stored quality overrides the default only if its button was made visible. For
        // example, a stored 480 with only 240 and 360 links leaves the defaults above as they are.
        int qmp4 = app.getLastStoredVideoQuality();
        if (qmp4 == 240 && rd240.getVisibility() == View.VISIBLE)
            rd240.setChecked(true);
        if (qmp4 == 360 && rd360.getVisibility() == View.VISIBLE)
            rd360.setChecked(true);
        if (qmp4 == 480 && rd480.getVisibility() == View.VISIBLE)
            rd480.setChecked(true);
        if (qmp4 == 720 && rd720.getVisibility() == View.VISIBLE)
            rd720.setChecked(true);

        dialog.show();
    }

    /**
     * True when at least one of the four mp4 links is non-null and non-empty. The player URL is
     * not considered.
     */
    public static boolean isDirect (com.vk.sdk.api.model.VKApiVideo video) {
        return  video.mp4_720 != null && video.mp4_720.length() > 0 ||
                video.mp4_480 != null && video.mp4_480.length() > 0 ||
                video.mp4_360 != null && video.mp4_360.length() > 0 ||
                video.mp4_240 != null && video.mp4_240.length() > 0;
    }

    /**
     * Returns the first non-empty link in the order 720, 480, 360, 240, otherwise video.player,
     * which may itself be null or empty. For example, an empty 720 and a set 480 give the 480
     * link.
     */
    public static String getPath (com.vk.sdk.api.model.VKApiVideo video) {
        return  video.mp4_720 != null && video.mp4_720.length() > 0 ? video.mp4_720 :
                video.mp4_480 != null && video.mp4_480.length() > 0 ? video.mp4_480 :
                video.mp4_360 != null && video.mp4_360.length() > 0 ? video.mp4_360 :
                video.mp4_240 != null && video.mp4_240.length() > 0 ? video.mp4_240 : video.player;
    }

    /**
     * Does nothing for a null context. On the non-dialog path, a null or empty path is silently
     * skipped.
     */
    public static void play (com.vk.sdk.api.model.VKApiVideo video, Context ctx) {
        if (ctx == null) return;
        MusicApp app = (MusicApp) ctx.getApplicationContext();
        if (app.getIsChooseVideoQuality() && isDirect(video)) chooseVideoQuality(ctx, video);
        else {
            String path = getPath(video);
            if (path != null && path.length() > 0) {
                openByExternalApp(video, path, ctx);
            }
        }
    }

    /**
     * Direct videos give "mp4". Otherwise the player URL is matched by substring in this order:
     * vk.dca-media or youtube, then rutube, then vimeo, else "www".
     */
    public static String getType (com.vk.sdk.api.model.VKApiVideo video) {
        String out = "";
        if (isDirect(video)) out = "mp4";
        else {
            String path = getPath(video);
            if (path == null) path = "";
            out = path.indexOf("vk.dca-media") > 0 || path.indexOf("youtube") > 0 ? "youtube" :
                    path.indexOf("rutube") > 0 ? "rutube" :
                            path.indexOf("vimeo") > 0 ? "vimeo" : "www";
        }
        return out;
    }

    /**
     * Whether to send the mp4 MIME type is decided by isDirect on the video, not by the path. The
     * dialog and play pass mp4 links only for direct videos, and the player URL otherwise.
     */
    private static void openByExternalApp (com.vk.sdk.api.model.VKApiVideo video, String path, Context ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // For non-direct videos, a vk.dca-media iframe prefix is rewritten to a YouTube watch
            // URL with the same id. Any other link is opened as plain data with no type.
            if (isDirect(video)) {
                intent.setDataAndType(normalizeUri(path), "video/mp4");
            } else
                intent.setData (
                        Uri.parse (
                                path.indexOf("vk.dca-media") > 0 ?
                                    path.replace("https://vk.dca-media.ru/iframe.php?id=",
                                        "https://www.youtube.com/watch?v=") : path));
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showDownloadVideoApp(ctx);
            Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void showDownloadVideoApp (Context ctx) {
        Toast.makeText(ctx, R.string.download_video_app, Toast.LENGTH_LONG).show();
    }

    /**
     * The path is cut just after the last ".mp4". A path without ".mp4", or with it only at index
     * 0, is parsed unchanged. For example, "h/a.mp4/b.mp4?x=1" becomes "h/a.mp4/b.mp4".
     */
    private static Uri normalizeUri (String path) {
        /*
            If uri was in this way:
                https://some.com/video.mp4?some_params=3232
            Return:
                https://some.com/video.mp4
        */
        String normPath = path.lastIndexOf (".mp4") > 0 ?
                path.substring (0, path.lastIndexOf (".mp4") + 4) : path;
        return Uri.parse(normPath);
    }
}
