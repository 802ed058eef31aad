/*
 * Backs a list of Last.fm album search results, where each row shows the album name, the artist
 * and the cover art, and row clicks go to one registered listener. getView reuses recycled rows
 * through a ViewHolder kept as the row's tag. It keeps the bound Album as the title view's tag, so
 * the click handlers read the album a reused row shows now. Images load through one AQuery
 * instance that is shared by all rows and rebound to each row in turn.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

public class SearchAlbumListAdapter extends ArrayAdapter<Album> {

    /**
     * Caches the row's child views, so findViewById runs once per inflated row and not on every
     * bind.
     */
    static class ViewHolder {
        TextView title;
        TextView artist;
        ImageView image;
    }

    private final int mLayoutResourceId;
    private final AQuery aq;
    protected OnItemClickListener mItemClickListener;
    private MusicApp mApp;

    /**
     * The collection must really be a List, because it is cast for ArrayAdapter. The context must
     * be an Activity for getView's inflater, and its application must be a MusicApp.
     */
    public SearchAlbumListAdapter(Context context, int layoutResourceId, Collection<Album> tracks) {
        super(context, layoutResourceId, (List<Album>) tracks);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.text);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.image = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            // A recycled row already carries the holder it was given when it was inflated.
            holder = (ViewHolder) row.getTag();
        }
        Album item = getItem(position);
        holder.title.setText(item.getName());
        // This is reset on every bind, so the tag always holds the album now shown, even after the
        // row is reused for another position.
        holder.title.setTag(item);
        holder.artist.setText(item.getArtist());
        // Rebinds the shared AQuery to this row, so the id() call below targets this row's image
        // view.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // There are three outcomes: a URL with images allowed loads the cover, a URL with images
        // turned off shows the cd drawable, and a null or empty URL shows ic_playlist.
        if(imageURL!=null && imageURL.length()!=0)
            if(mApp.isCanUseImages()){
                // setAlpha(float) exists only from Honeycomb on; the image is made fully opaque
                // before the cover loads.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    holder.image.setAlpha(1f);
                itemAq.id(holder.image).image(imageURL);
            } else {
                itemAq.id(holder.image).image(R.drawable.cd);
            }
        else
            itemAq.id(holder.image).image(R.drawable.ic_playlist);

        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the album from the tag instead of a captured position, and looks up
                    // its position again at click time.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Album item = (Album) holder.title.getTag();
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Album item = (Album) holder.title.getTag();
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        return row;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Album album);
        void onItemLongClick(int position);
    }

}
