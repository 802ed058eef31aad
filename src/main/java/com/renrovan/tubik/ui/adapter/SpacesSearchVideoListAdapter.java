/*
 * Binds Video items to rows using the view-holder pattern. The first time a row is inflated, its
 * views are looked up and cached in the row's tag. On each bind the video is written into the
 * title view's tag. The row's click and long-click handlers read the video back from that tag and
 * look up its current position, then pass it to the one listener set through
 * setOnItemClickListener.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Video;

/**
 * List adapter for spaces.ru video search results: each row shows the title, the file size and
 * the preview image, and reports clicks and long clicks to the listener.
 */
public class SpacesSearchVideoListAdapter extends ArrayAdapter<Video> {

    /**
     * Caches the row's child views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView size;
    }

    /**
     * May be null; clicks are then swallowed without effect.
     */
    protected OnItemClickListener mItemClickListener;

    private final AQuery aq;
    private final int mLayoutResourceId;

    /**
     * resource is the row layout, and it must contain views with the ids title, size and image.
     */
    public SpacesSearchVideoListAdapter(Context context, int resource) {
        super(context, resource);
        aq = new AQuery(context);
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The cast needs the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.size = (TextView) row.findViewById(R.id.size);
                holder.image = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            // A recycled row already carries its holder from the inflate branch.
            holder = (ViewHolder) row.getTag();
        }

        Video item = getItem(position);

        holder.title.setText(item.getTitle());
        // The title view's tag holds the bound video, so clicks on a recycled row report the
        // video it currently shows.
        holder.title.setTag(item);
        holder.size.setText(item.getFileSizeString());

        // recycle binds the shared AQuery to this row for the image request below.
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageUrl();
        // A null or empty URL shows the placeholder rather than the previous row's image.
        if (imageURL == null || imageURL.length() == 0) {
            itemAq.id(holder.image).image(R.drawable.no_thumbnail);
        } else {
            itemAq.id(holder.image).image(imageURL);
        }

        if (row != null) {
            // The handlers are replaced on every bind; they hold no position and read the video
            // from the tag when clicked.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Video item = (Video) holder.title.getTag();
                    if (mItemClickListener != null) {
                        // getPosition looks the video up by equals, so the reported index is where
                        // it sits now; for equal duplicates it is the first match.
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Video item = (Video) holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    // Returning true consumes the long click, so no plain click follows it.
                    return true;
                }
            });
        }

        return row;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * A click passes both the position and the video, while a long click passes only the position.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, Video video);
        public void onItemLongClick(int position);
    }
}
