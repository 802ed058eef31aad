/*
 * Shows Last.fm comments as rows of author, body and date and reports taps to a registered
 * listener. getView reuses rows through a ViewHolder in the row tag and stores the LastFMComment
 * in the title view's tag. The click and long-press listeners read it back through
 * getLastFMComment. A click reports the index from getPosition together with the comment, while a
 * long press reports only the index.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.LastFMComment;
import com.renrovan.tubik.model.Track;

public class CommentsListAdapter extends ArrayAdapter<LastFMComment> {

    private int mLoadingPosition = -1;
    private int mPreviousLoadingPosition = -1;
    private boolean mIsPaused;
    private final int mLayoutResourceId;
    private Track mSelectedTrack;

    public CommentsListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        mLayoutResourceId = layoutResourceId;
    }

	@Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if(row == null) {
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            // getContext() must be an Activity, since the inflater comes from it.
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if(row != null) {
                holder.title = (TextView)row.findViewById(R.id.title);
                holder.comment = (TextView)row.findViewById(R.id.comment);
                holder.date = (TextView)row.findViewById(R.id.date);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder)row.getTag();
        }

        LastFMComment item = getItem(position);
        holder.title.setText(item.getAuthor());
        // The title tag carries the bound comment, which getLastFMComment later reads, so a
        // recycled row always reports the comment it shows.
        holder.title.setTag(item);
        holder.comment.setText(item.getBody());
        holder.date.setText(item.getDate());
        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LastFMComment comment = getLastFMComment(v);
                    if(mItemClickListener != null) {
                        // getPosition looks the comment up by equality and returns the first
                        // matching index, or -1 if the comment is no longer in the adapter.
                        mItemClickListener.onItemClick(getPosition(comment), comment);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	 LastFMComment comment = getLastFMComment(v);
                    if(mItemClickListener != null) {
                        // Unlike onItemClick, the long-press callback receives only the index, so
                        // the handler must fetch the comment itself, for example with getItem.
                        mItemClickListener.onItemLongClick(getPosition(comment));
                    }
                    // The long press is consumed even with no listener set, so no plain click
                    // fires after it.
                    return true;
                }
            });
        }
        return row;
    }

	/**
	 * Depends on the title tag set in getView; a row that was never bound has no comment to
	 * return.
	 */
	private LastFMComment getLastFMComment(View row) {
        ViewHolder h = (ViewHolder)row.getTag();
        return (LastFMComment)h.title.getTag();
    }

    static class ViewHolder {
        TextView title;
        TextView date;
        TextView comment;
    }

    protected OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(int position, LastFMComment comment);
        public void onItemLongClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
