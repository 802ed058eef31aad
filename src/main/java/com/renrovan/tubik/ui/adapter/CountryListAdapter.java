/*
 * Shows radio countries as rows with name, flag image and checkbox, and keeps a list of the
 * selected countries' short names. The constructor copies the app's radio country list into
 * mCountryList, getView checks each row's box when its short name is in that list, and taps on the
 * image, row or checkbox update the list through updateCountryInList. Callers read the result
 * through getCountryList.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.ui.MusicApp;

import java.util.ArrayList;

public class CountryListAdapter extends ArrayAdapter<CountryItem>{
    private final int mLayoutResourceId;
    private final AQuery aq;
    private MusicApp mApp;
    private ArrayList<String> mCountryList;
    
    public CountryListAdapter(FragmentActivity activity, int layoutResourceId) {
        super(activity, layoutResourceId);
        aq = new AQuery(activity);
    	// The application object must be a MusicApp, since the starting selection is read from it.
    	mApp = (MusicApp) activity.getApplicationContext();
    	mCountryList = new ArrayList<String>();
    	// The names are copied into a new list, so adding or removing selections changes only
    	// mCountryList and not the list kept by mApp.
    	for(String s : mApp.getRadioCountryList()){
    		mCountryList.add(s);
    	}
        mLayoutResourceId = layoutResourceId;
    }

    public ArrayList<String> getCountryList(){
    	// Returns the live list, so it reflects every toggle made so far.
    	return mCountryList;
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
                holder.check = (CheckBox)row.findViewById(R.id.check);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder)row.getTag();
        }

        final CountryItem item = getItem(position);
        holder.title.setText(item.getName());
        
        // A final copy of holder lets the anonymous listeners below use it, since holder itself is
        // assigned in two branches.
        final ViewHolder cellHolder = holder;
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL();
        if (imageURL != null && imageURL.length() != 0){
            // Null or empty image URLs get the playlist placeholder.
            itemAq.id(holder.image).image(imageURL);
        }else{
        	//Placeholder image for empty URL to country image
        	itemAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        // Example: with ["us","de"] selected, a row whose short name is "de" shows checked and one
        // whose short name is "fr" shows unchecked.
        holder.check.setChecked(mCountryList.contains(item.getShortName()));
        holder.check.setTag(item);
        
        if(row != null) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View image) {
                	// Tapping the image flips the checkbox by hand, then records the new state.
                	cellHolder.check.setChecked(!cellHolder.check.isChecked());
                	CountryItem item = (CountryItem)cellHolder.check.getTag();
                	updateCountryInList(item, cellHolder.check.isChecked());
                }
            });
            
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// A row tap toggles exactly as an image tap does; for example, unchecked "fr"
                	// becomes checked and "fr" is appended to the list.
                	cellHolder.check.setChecked(!cellHolder.check.isChecked());
                	CountryItem item = (CountryItem)cellHolder.check.getTag();
                	updateCountryInList(item, cellHolder.check.isChecked());
                }
            });           
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// A CheckBox flips its own state before its click listener runs, so only the
                	// list update is needed here.
                	CountryItem item = (CountryItem)cellHolder.check.getTag();
                	updateCountryInList(item, cellHolder.check.isChecked());
                }
            });
        }
        return row;
    }

    private void updateCountryInList(CountryItem item, boolean isChecked){
    	// A checked item appends its short name; an unchecked one removes a single occurrence if
    	// present.
    	if(isChecked){
    		mCountryList.add(item.getShortName());
    	}else{
    		if(mCountryList.contains(item.getShortName())){
    			mCountryList.remove(item.getShortName());
    		}
    	}
    }
    
    static class ViewHolder {
        TextView title;
        ImageView image;
        CheckBox check;
    }

}
