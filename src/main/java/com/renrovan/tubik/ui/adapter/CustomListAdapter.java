/*
 * Shows a list of strings, such as genre names, in rows inflated from the layout id given to the
 * constructor, and reports row taps to a registered listener. getCount and getItem read the list
 * passed in directly. getView reuses rows through a Holder in the row tag, sets the text and
 * attaches a click listener that passes the row's position and string to onItemClick.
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

public class CustomListAdapter extends ArrayAdapter<String> {

	Context context;
    private ArrayList<String> list;
    public int currPosition = 0;
    public View view;
    Holder holder; 
    int layoutId;
	protected OnItemClickListener mItemClickListener;
	public CustomListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {

		// The built-in layout given to the superclass is not what rows use; getView inflates
		// layoutId itself.
		super(context, android.R.layout.simple_list_item_1, items );
		this.context = context;
        this.list = items;
        layoutId = textViewResourceId;
        
	}
	@Override
	public int getCount(){
		// Count and items come straight from the list passed in, so changes to that list show once
		// the view is redrawn.
		return list.size();
	}
	
	@Override
	public String getItem(int position){
		return list.get(position);
	}
	
	@Override
	 public View getView(final int position, View convertView,ViewGroup parent){
		final String genre = getItem(position) ;
		 
		RelativeLayout viewLayout;
		if (convertView == null)
		 {				
			// Inflate the view 
			
			viewLayout = (RelativeLayout) View.inflate(context, layoutId, null);
			holder = new Holder();
			
			holder.title = (TextView) viewLayout.findViewById(R.id.txtNewsSource);
			 
			// Cache the views
			viewLayout.setTag(holder);

		} else
		{
			viewLayout = (RelativeLayout) convertView;
			// Records only rows that were recycled; a freshly inflated row is not stored here.
			this.view = viewLayout;
			holder = (Holder) viewLayout.getTag();
		}
		
		holder.title.setText(genre);

		
		 viewLayout.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mItemClickListener != null) {  				
				// Position and genre are captured when the row is bound, and the listener is
				// replaced on each bind, so a reused row reports its current item.
				mItemClickListener.onItemClick(position, genre);
            }
		}
		 });
		
        return viewLayout;
	}
	
	public int getCurrentPosition(){
    	return currPosition;
    }
	
	private class Holder {
		public TextView title ;
    	
	}
	
	public interface OnItemClickListener {
        public void onItemClick(int position, String genre);
    }
	
	public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
