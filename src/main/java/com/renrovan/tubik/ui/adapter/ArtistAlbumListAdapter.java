/*
 * Shows an artist's albums as rows of name and cover and opens the album screen when a row is
 * tapped. getView reuses rows through a ViewHolder in the row tag and stores the Album in the
 * title view's tag. The row's click listener reads that album back, and showAlbum starts the
 * AlbumInside activity with the album's MBID, name and artist as extras.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.AlbumInside;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class ArtistAlbumListAdapter extends ArrayAdapter<Album> {

    private final int mLayoutResourceId;
    private final AQuery aq;
    
    public ArtistAlbumListAdapter(Context context, int textViewResourceId, Collection<Album> albumList) {
        // The collection is cast to List, so callers must pass a List or the constructor throws
        // ClassCastException.
        super(context, textViewResourceId, (List<Album>)albumList);
        aq = new AQuery(context);
        mLayoutResourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if(row == null) {
            // getContext() must be an Activity, since the inflater is taken from it.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if(row != null) {
                holder.title = (TextView)row.findViewById(R.id.text);
                holder.image = (ImageView)row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder)row.getTag();
        }

        Album item = getItem(position);
        holder.title.setText(item.getName());
        
        holder.title.setTag(item);
        // Recycling the shared AQuery onto this row makes the image load below target this row's
        // ImageView.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // A null or empty URL gets the playlist placeholder; any other URL is loaded directly,
        // with no app setting checked first.
        if (imageURL != null && imageURL.length() != 0){
            itemAq.id(holder.image).image(imageURL);
        }else{
        	//Placeholder image for empty URL to album cover image
        	itemAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        if(row != null) {
        	 row.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // The album is read from the tag written at the last bind, so a recycled row
                     // opens the album it currently shows.
                     Album album= (Album) ((ViewHolder)v.getTag()).title.getTag();
                     showAlbum(album);
                 }
             });
        }
        return row;
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
    }
    
    private void showAlbum(Album a){
    	// Starting an activity from this context needs no FLAG_ACTIVITY_NEW_TASK, because getView
    	// already requires the context to be an Activity.
    	Intent i = new Intent(getContext(), AlbumInside.class);
		i.putExtra("id", a.getMbid());
		i.putExtra("album", a.getName());
		i.putExtra("artist", a.getArtist());
		getContext().startActivity(i);
    }
}
