package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one YouTube video ("videoId", "videoTitle" and "thumbURL" extras) with its related videos
 * listed below it; the related list starts with this video.
 */
public class YoutubeVideoActivity extends BaseSearchYoutubeActivity {

    private VideoEntry mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The video must be known before the layout creates the related list, which asks for it.
        Intent intent = getIntent();
        if (intent != null) {
            mVideo = toVideo(intent.getStringExtra("videoId"), intent.getStringExtra("videoTitle"),
                    intent.getStringExtra("thumbURL"));
        }
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_youtube_video);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (tvTitle != null && mVideo != null) {
            tvTitle.setText(mVideo.getTitle());
        }
        ImageButton btnLogo = (ImageButton) findViewById(R.id.btnLogo);
        if (btnLogo != null) {
            btnLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Builds the entry in the shape of a YouTube list item, so that it carries the thumbnail too.
     */
    private VideoEntry toVideo(String id, String title, String thumbURL) {
        try {
            JSONObject thumb = new JSONObject().put("url", thumbURL);
            JSONObject snippet = new JSONObject().put("title", title)
                    .put("thumbnails", new JSONObject().put("default", thumb));
            return new VideoEntry(new JSONObject().put("id", id).put("snippet", snippet));
        } catch (JSONException ex) {
            Logger.debug(this, ex);
            return new VideoEntry(id, title);
        }
    }

    public VideoEntry getCurrentVideo() {
        return mVideo;
    }
}
