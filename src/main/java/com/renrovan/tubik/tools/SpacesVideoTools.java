package com.renrovan.tubik.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Video;
import com.renrovan.tubik.service.MusicService;

import java.util.ArrayList;

/**
 * Plays or downloads the video files of a spaces.ru video page. Each Video is one file of the
 * page; its description is the link text (the quality).
 */
public class SpacesVideoTools {
    /** Opens the first file in an outside player. */
    public static void play(ArrayList<Video> videos, Activity activity) {
        if (activity == null || videos.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videos.get(0).getURL()), "video/*");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.download_video_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks which file to download, then hands it to MusicService's download, which saves it in
     * the video downloads folder.
     */
    public static void askDownload(final ArrayList<Video> videos, final Activity activity) {
        if (activity == null || videos.isEmpty()) return;
        String[] items = new String[videos.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = videos.get(i).getDescription();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.quality)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Video video = videos.get(which);
                        Intent intent = new Intent(activity.getApplicationContext(), MusicService.class);
                        intent.setAction(MusicService.ACTION_DOWNLOAD);
                        intent.putExtra("track_uri", video.getURL());
                        intent.putExtra("track_name", video.getFileName());
                        intent.putExtra("is_video", true);
                        activity.startService(intent);
                        Toast.makeText(activity, R.string.start_download, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
