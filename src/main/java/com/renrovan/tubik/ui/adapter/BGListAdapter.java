/*
 * Shows background choices as thumbnail rows and reports taps to a registered listener. getView
 * reuses rows through a ViewHolder in the row tag, loads each BGInfo's thumbnail or a placeholder,
 * and stores the BGInfo in the image view's tag. The row click listener reads it back through
 * getCellAlbum and passes it, with its index from getPosition, to onItemClick. A
 * SparseBooleanArray of checked positions is kept for callers.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.BGInfo;

public class BGListAdapter extends ArrayAdapter<BGInfo> {

    private final int mLayoutResourceId;
    private AQuery aq;
    /**
     * Position-keyed flags written by setItemChecked and returned by getCheckedItemPositions;
     * getView does not read them.
     */
    private SparseBooleanArray mCheckedItemPositions;
    
    public BGListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        aq = new AQuery(context);

        mLayoutResourceId = layoutResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if(row == null) {
            // getContext() must be an Activity, since the inflater comes from it.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if(row != null) {
                holder.image = (ImageView)row.findViewById(R.id.image);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder)row.getTag();
        }

        BGInfo item = getItem(position);
        AQuery itemAq = aq.recycle(row);
        // Only the thumbnail URL is used here; a null or empty one gets the playlist placeholder.
        String imageURL = item.getThumbImage();
        if (imageURL != null && imageURL.length() != 0){
	        itemAq.id(holder.image).image(imageURL);
        }else{
        	//Placeholder image for empty URL to thumbnail image
        	itemAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        // The item is tagged on the image view, not on a title, and getCellAlbum reads it from
        // there.
        holder.image.setTag(item);
        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BGInfo album= getCellAlbum(v);
                    if(mItemClickListener != null) {
                        // getPosition matches by equality, so the index is the item's first match
                        // in the list, or -1 if it has been removed since the row was bound.
                        mItemClickListener.onItemClick(getPosition(album), album);
                    }
                }
            });
        }
        return row;
    }

    private BGInfo getCellAlbum(View row) {
        ViewHolder h = (ViewHolder)row.getTag();
        return (BGInfo)h.image.getTag();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItemPositions;
    }

    public void setItemChecked(int position, boolean isChecked) {
       // Setting false stores a key with a false value rather than removing the key.
       mCheckedItemPositions.put(position, isChecked);
    }

    static class ViewHolder {
        ImageView image;
    }

    protected OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(int position, BGInfo bgInfo);
        public void onItemLongClick(int position, BGInfo bgInfo);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
