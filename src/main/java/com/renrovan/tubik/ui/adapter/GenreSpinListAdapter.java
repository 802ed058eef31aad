/*
 * Binds a list of genre names to rows with a ViewHolder, forwards row clicks with their position
 * and genre to a listener, and highlights the row whose position matches mSelectedPosition. The
 * caller sets the selection and must refresh the list for the new highlight to appear.
 */
package com.renrovan.tubik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrovan.tubik.R;

import java.util.ArrayList;

public class GenreSpinListAdapter extends ArrayAdapter<String> {
	private ArrayList<String> list;
    /**
     * -1 means no row is highlighted, because no position is ever -1.
     */
    public int mSelectedPosition = -1;
	Context context;
    /**
     * Assigned only when a recycled row is bound, so it holds the last reused row, not necessarily
     * the selected one.
     */
    public View view;
	int layoutId;
    protected GenreSpinListAdapter.OnItemClickListener mItemClickListener;


    public GenreSpinListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The caller's list is kept and read directly by getCount and getItem, so changes to it
        // show up after the next refresh.
        this.list = objects;
        layoutId = textViewResourceId;
        
    }

	public int getCount() {
		return list.size();
	}

	public String getItem(int position) {
		return list.get(position);
	}
    /**
     * A single holder shared across calls; it is reassigned on each getView and only valid for the
     * row being bound.
     */
    Holder holder;

    private class Holder {
		public TextView title;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout row;

		if (convertView == null) {
			// The layout's root must be a RelativeLayout containing txtGenre, or the casts and
			// lookup fail.
			row = (RelativeLayout) View.inflate(context, layoutId, null);

			holder = new Holder();
			holder.title = (TextView) row.findViewById(R.id.txtGenre);
			row.setTag(holder);
            
		} else {
			row = (RelativeLayout) convertView;
            view=row;
			holder = (Holder) row.getTag();
		}


		final String genre = getItem(position);
        holder.title.setText(genre);
        // The listener is set again on every bind, so a recycled row reports its current position
        // and genre, not those of the item it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position,genre);
                }
            }
        });
        
         // Each row gets one of two colours, so a recycled row that was highlighted loses the
         // highlight when it is rebound to another position.
         if (mSelectedPosition == position) {       
            row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
        } else {
            row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
        }
        
        


		return row;
	}
    /**
     * Only stores the position and does not redraw; call notifyDataSetChanged for the highlight to
     * move.
     */
    public void setSelection(int position) {        
        mSelectedPosition = position;
    }
    public int getSelectedPosition() {
        return mSelectedPosition;
    }
    
    public interface OnItemClickListener {

        void onItemClick(int position,String genre);

    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
