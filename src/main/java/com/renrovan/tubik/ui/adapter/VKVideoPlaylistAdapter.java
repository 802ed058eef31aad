/*
 * Binds VKApiVideo items to rows with the same holder and tag scheme as the spaces adapter. Here
 * the second line shows the duration, and the image prefers the larger preview. An inflated row
 * caches its views in its tag. Each bind writes the video into the title view's tag. The click
 * handlers read it back, resolve its current position and call the listener. The VK friend, group,
 * search and wall adapters inherit all of this without change.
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
import com.renrovan.tubik.tools.Tools;
import com.vk.sdk.api.model.VKApiVideo;

/**
 * List adapter for VK videos: each row shows the title, the duration and the preview image, and
 * reports clicks and long clicks to the listener.
 */
public class VKVideoPlaylistAdapter extends ArrayAdapter<VKApiVideo> {

    /**
     * Views of one row, looked up once when it is inflated and then kept in the row's tag.
     */
    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView duration;
    }

    /**
     * Protected so subclasses can reach it; when null, clicks do nothing.
     */
    protected OnItemClickListener mItemClickListener;

    private final AQuery aq;
    private final int mLayoutResourceId;

    /**
     * resource is inflated for each new row and needs title, duration and image views.
     */
    public VKVideoPlaylistAdapter(Context context, int resource) {
        super(context, resource);
        aq = new AQuery(context);
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // Inflating needs the context to be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.duration = (TextView) row.findViewById(R.id.duration);
                holder.image = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            // A convertView was made by this adapter's inflate branch, so its tag is a ViewHolder.
            holder = (ViewHolder) row.getTag();
        }

        VKApiVideo item = getItem(position);

        holder.title.setText(item.title);
        // The title view's tag holds the bound video, so clicks on a recycled row report the
        // video it currently shows.
        holder.title.setTag(item);
        // The duration field is turned into display text by Tools.
        holder.duration.setText(Tools.toHumanStringDuration(item.duration));

        // The shared AQuery is rebound to this row before it loads the image.
        AQuery itemAq = aq.recycle(row);
        // The 320 preview is used when present; otherwise the 130 one is used, which may itself be
        // null.
        String imageURL = item.photo_320 != null ? item.photo_320 : item.photo_130;
        // Without any preview URL the placeholder is set, so a recycled row never keeps another
        // video's image.
        if (imageURL == null || imageURL.length() == 0) {
            itemAq.id(holder.image).image(R.drawable.no_thumbnail);
        } else {
            itemAq.id(holder.image).image(imageURL);
        }

        if (row != null) {
            // Each bind installs fresh handlers, and these look the video up from the tag at click
            // time.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiVideo item = (VKApiVideo) holder.title.getTag();
                    if (mItemClickListener != null) {
                        // getPosition searches the adapter for the video, so the index stays right
                        // after items shift; it finds the first equal entry.
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiVideo item = (VKApiVideo) holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    // The long click is consumed here, so it does not also fire onClick.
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
     * Long clicks carry only a position, and clicks carry the video as well.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, VKApiVideo video);
        public void onItemLongClick(int position);
    }
}
