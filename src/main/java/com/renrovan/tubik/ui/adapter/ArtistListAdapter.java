/*
 * Shows artists as rows of name and image and opens the artist screen when a row is tapped.
 * getView reuses rows through a ViewHolder in the row tag, stores the Artist in the title view's
 * tag and loads its large image or a placeholder. The click listener reads the artist back and
 * showArtist starts ArtistInfo with the artist's name as its only extra.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.ArtistInfo;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class ArtistListAdapter  extends ArrayAdapter<Artist>{
    private final int mLayoutResourceId;
    private final AQuery aq;
    
    public ArtistListAdapter(Context context, int layoutResourceId, Collection<Artist> albumList) {
        // The collection is cast to List, so a Collection of any other kind throws
        // ClassCastException here.
        super(context, layoutResourceId, (List<Artist>)albumList);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
    }
    
    /**
     * Starts with an empty list, so rows appear only after items are added through ArrayAdapter's
     * add or addAll; the int argument is the row layout that getView inflates.
     */
    public ArtistListAdapter(FragmentActivity activity, int albumHeader){
    	super(activity, albumHeader);
    	aq = new AQuery(activity);
    	mLayoutResourceId = albumHeader;
	}

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if(row == null) {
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

        Artist item = getItem(position);
        holder.title.setText(item.getName());
        
        holder.title.setTag(item);
        // Recycling the shared AQuery onto this row keeps the image load aimed at this row's
        // ImageView.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // Null or empty image URLs get the playlist placeholder instead of a network load.
        if (imageURL != null && imageURL.length() != 0){
            itemAq.id(holder.image).image(imageURL);
        }else{
        	//Placeholder image for empty URL to artist image
        	itemAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        if(row != null) {
        	 row.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // Reads the artist bound at the last getView, so a reused row opens the
                     // artist it currently shows.
                     Artist album= (Artist) ((ViewHolder)v.getTag()).title.getTag();
                     showArtist(album);
                 }
             });
        }
        return row;
    }

    private void showArtist(Artist a){
    	// Only the artist name is sent, under the key "artist".
    	Intent i = new Intent(getContext(), ArtistInfo.class);
		i.putExtra("artist", a.getName());
		getContext().startActivity(i);		
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
    }

}
