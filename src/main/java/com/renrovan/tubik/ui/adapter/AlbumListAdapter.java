/*
 * Binds Last.fm albums to list rows that show the album name, optionally the artist, a cover image
 * and a selection overlay. getView reuses recycled rows through a ViewHolder kept in the row tag
 * and stores the bound Album in the title view's tag. The row, long-press and overlay listeners
 * read that tag back and report the album, with its index from getPosition, to the listener given
 * to setOnItemClickListener. Selection state is a SparseBooleanArray keyed by list position that
 * callers change through setItemChecked and deleteCheckedItem. getView only reads it, so a change
 * shows once rows are redrawn.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.MusicApp;

import de.umass.lastfm.Album;
import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;

public class AlbumListAdapter extends ArrayAdapter<Album> {

    private final int mLayoutResourceId;
    private AQuery aq;
    private MusicApp mApp;
    /**
     * Checked flags keyed by adapter position; a position with no key reads as unchecked.
     */
    private SparseBooleanArray mCheckedItemPositions;
    
    public AlbumListAdapter(Context context, int layoutResourceId, Collection<Album> albumList) {
        // The collection is cast to List, so callers must pass a List; any other Collection throws
        // ClassCastException here.
        super(context, layoutResourceId, (List<Album>)albumList);
        aq = new AQuery(context);
    	// The application object must be a MusicApp; it supplies the artist-name and image-use
    	// settings read in getView.
    	mApp = (MusicApp) context.getApplicationContext();

        mLayoutResourceId = layoutResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if(row == null) {
            // getContext() must be an Activity, because the inflater is taken from it.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if(row != null) {
                holder.title = (TextView)row.findViewById(R.id.title);
                holder.artist = (TextView)row.findViewById(R.id.artist);
                holder.image = (ImageView)row.findViewById(R.id.image);
                holder.checkbox = (ImageView)row.findViewById(R.id.checkbox);
                holder.selection = row.findViewById(R.id.selection);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder)row.getTag();
        }

        Album item = getItem(position);
        holder.title.setText(item.getName());
        // The artist text is cleared when the setting is off, so a recycled row does not keep the
        // artist text of an earlier item.
        if(mApp.getIsShowArtistNameWithAlbumTitle()){
	        holder.artist.setText(item.getArtist());
        }else{
	        holder.artist.setText("");
        }
        holder.title.setTag(item);
        // recycle points the shared AQuery at this row, so the id() lookups and image loads below
        // act on this row's views only.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // A null or empty URL gets the playlist placeholder; a real URL loads the cover only when
        // mApp allows images, and otherwise gets the CD placeholder.
        if (imageURL != null && imageURL.length() != 0){
        	if(mApp.isCanUseImages()){
	            
	            // View.setAlpha(float) exists only from API 11, hence the version guard; the cover
	            // is made fully opaque before its image is set.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            	holder.image.setAlpha(1.0f);
	            }
	            itemAq.id(holder.image).image(imageURL);	        	
        	}else{
        		//Placeholder image for CD cover images while network usage is not allowed
        		itemAq.id(holder.image).image(R.drawable.cd);
        	}
        }else{
        	//Placeholder image for empty URL to album cover image
        	itemAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album comes from the title tag set when the row was last bound, and
                    // getPosition finds its index by equality, giving the first match or -1 if the
                    // album is no longer in the adapter.
                    Album album= getCellAlbum(v);
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(album), album);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	if(mItemClickListener != null) {
                        Album album= getCellAlbum(v);
                        mItemClickListener.onItemLongClick(getPosition(album), album);
                    }
                    // Returning true consumes the long press even when no listener is set, so no
                    // plain click follows it.
                    return true;
                }
            });
            // Example: after setItemChecked(3, true), the row at position 3 shows both the overlay
            // and the checkbox, while every other position defaults to false and hides them.
            boolean checked = mCheckedItemPositions.get(position, false);
            holder.selection.setTag(item);
            holder.selection.setVisibility(checked? View.VISIBLE : View.GONE);
            holder.checkbox.setVisibility(checked? View.VISIBLE : View.GONE);
            
            // When visible, the overlay takes taps meant for the row, so it forwards them to the
            // same onItemClick, reading the album from its own tag.
            holder.selection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Album album = (Album)v.getTag();
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(album), album);
                    }
                }
            });
        }
        return row;
    }

    private Album getCellAlbum(View row) {
        ViewHolder h = (ViewHolder)row.getTag();
        return (Album)h.title.getTag();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        // Returns the live array rather than a copy, so changes made through it affect what
        // getView draws.
        return mCheckedItemPositions;
    }

    public void setItemChecked(int position, boolean isChecked) {
       // Stores an explicit entry; passing false keeps the key with a false value, which still
       // counts in size() of the array callers get.
       mCheckedItemPositions.put(position, isChecked);
    }

    public void deleteCheckedItem(int position) {
       // Removes the key entirely, so the position reads as unchecked and no longer appears when
       // callers walk the array.
       mCheckedItemPositions.delete(position);
    }

    static class ViewHolder {
        TextView title;
        TextView artist;
        ImageView image;
        ImageView checkbox;
        View selection;
    }

    protected OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(int position, Album album);
        public void onItemLongClick(int position, Album album);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
