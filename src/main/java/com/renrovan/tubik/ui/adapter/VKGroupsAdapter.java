/*
 * Shows VK communities as cells with a name, a description and an avatar, and reports taps and
 * long presses to an OnItemClickListener. getView reuses cells through the ViewHolder tag, stores
 * the community on the title view, and loads the avatar with AQuery bound to the current cell. The
 * listeners read the community back from the title tag and look up its position in the adapter.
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
import com.vk.sdk.api.model.VKApiCommunityFull;

public class VKGroupsAdapter extends ArrayAdapter<VKApiCommunityFull> {

    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
    }

    protected OnItemClickListener mItemClickListener;

    /**
     * Created once from the constructor's context and pointed at each cell in turn by getView.
     */
    private final AQuery aq;
    private final int mLayoutResourceId;

    public VKGroupsAdapter(Context context, int resource) {
        super(context, resource);
        this.aq = new AQuery(context);
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        ViewHolder holder;

        if (cell == null) {
            // The context must be an Activity, because its inflater is used.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            cell = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (cell != null) {
                holder.title = (TextView)cell.findViewById(R.id.title);
                holder.description = (TextView)cell.findViewById(R.id.description);
                holder.image = (ImageView)cell.findViewById(R.id.image);
                cell.setTag(holder);
            }
        } else {
            holder = (ViewHolder) cell.getTag();
        }


        VKApiCommunityFull item = getItem(position);

        holder.title.setText(item.name);
        // The title view's tag is how the listeners find the community of a recycled cell.
        holder.title.setTag(item);
        holder.description.setText(item.description);

        // recycle points the shared AQuery at this cell, so image loading follows the cell as it
        // is reused.
        AQuery itemAq = aq.recycle(cell);
        String imageURL = item.photo_100;
        // A null or empty photo_100 falls back to the playlist drawable instead of loading from a
        // URL.
        if(imageURL == null || imageURL.length() == 0) {
            itemAq.id(holder.image).image(R.drawable.ic_playlist);
        } else {
            itemAq.id(holder.image).image(imageURL);
        }

        if (cell != null) {

            // A tap reads the community from the title tag and reports it, with its adapter
            // position, to mItemClickListener if one is set.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    VKApiCommunityFull item = (VKApiCommunityFull)holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            // Returns true even when no listener is set, so the long press is consumed and no
            // click follows it.
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    VKApiCommunityFull item = (VKApiCommunityFull)holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    return true;
                }
            });

        }

        return cell;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Callbacks for a cell tap, which carries the position and community, and for a long press,
     * which carries the position only.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, VKApiCommunityFull group);
        public void onItemLongClick(int position);
    }
}
