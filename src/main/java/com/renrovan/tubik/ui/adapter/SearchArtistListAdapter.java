/*
 * Backs a list of Last.fm artist search results, with one row per artist showing its name and
 * picture. Rows are recycled through a ViewHolder kept as the row tag, and the bound Artist is
 * kept as the title view's tag. Tapping a row reads that tag and opens the ArtistInfo screen for
 * the artist's name, so the adapter needs no outside listener.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.ArtistInfo;
import com.renrovan.tubik.ui.MusicApp;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class SearchArtistListAdapter extends ArrayAdapter<Artist> {

    static class ViewHolder {
        TextView title;
        ImageView image;
    }

    private final int mLayoutResourceId;
    private final AQuery aq;
    private MusicApp mApp;

    /**
     * The collection is cast to List and the context's application to MusicApp. getView also casts
     * the context to Activity, so all three casts must hold.
     */
    public SearchArtistListAdapter(Context context, int layoutResourceId, Collection<Artist> tracks) {
        super(context, layoutResourceId, (List<Artist>) tracks);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.text);
                holder.image = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }
        Artist item = getItem(position);
        holder.title.setText(item.getName());
        // This is reset on every bind, so the click handler opens the artist this recycled row
        // shows now.
        holder.title.setTag(item);
        // Rebinds the shared AQuery to this row's view before its image is set.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // When images are turned off, or the URL is null or empty, the same ic_playlist
        // placeholder is shown.
        if(imageURL!=null && imageURL.length()!=0)
            if(mApp.isCanUseImages()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    holder.image.setAlpha(1f);
                itemAq.id(holder.image).image(imageURL);
            } else {
                itemAq.id(holder.image).image(R.drawable.ic_playlist);
            }
        else
            itemAq.id(holder.image).image(R.drawable.ic_playlist);

        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The artist comes from the title tag, not a captured position, so a reused
                    // row opens its current artist.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Artist artist = (Artist) holder.title.getTag();
                    showArtist(artist);
                }
            });
        }

        return row;
    }

    /**
     * Only the artist name is passed, under the "artist" extra.
     */
    private void showArtist(Artist artist) {
        Intent intent = new Intent(getContext(), ArtistInfo.class);
        intent.putExtra("artist", artist.getName());
        getContext().startActivity(intent);
    }
}
