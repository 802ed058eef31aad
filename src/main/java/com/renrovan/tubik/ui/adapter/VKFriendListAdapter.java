/*
 * Shows VK users with name, photo and online state, and passes row taps and long taps to an
 * OnItemClickListener. getView reuses rows through a ViewHolder, keeps each user on the first-name
 * view so handlers can find it after recycling, and loads photos through one AQuery instance
 * scoped to each row in turn.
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
import com.vk.sdk.api.model.VKApiUserFull;

public class VKFriendListAdapter extends ArrayAdapter<VKApiUserFull>
{
    /**
     * Caches a row's child views as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView firstName;
        TextView lastName;
        ImageView image;
        ImageView online;
        ImageView mobile;
    }

    protected OnItemClickListener mItemClickListener;
    private final int mLayoutResourceId;
    /**
     * Created once from the adapter's context and pointed at each row in getView.
     */
    private final AQuery aq;
    // constructor
    public VKFriendListAdapter(Context context, int layoutResourceId)
    {
        super(context, layoutResourceId);

        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;

        if (row == null)
        {
            // The context is cast to Activity for inflation, so an Activity context is required.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();
            if (row != null)
            {
                holder.firstName = (TextView) row.findViewById(R.id.firstName);
                holder.lastName = (TextView) row.findViewById(R.id.lastName);
                holder.image = (ImageView) row.findViewById(R.id.image);
                holder.online = (ImageView) row.findViewById(R.id.online_state);
                holder.mobile = (ImageView) row.findViewById(R.id.mobile_online_state);

                row.setTag(holder);
            }
        }
        else
            holder = (ViewHolder) row.getTag();

        VKApiUserFull item = getItem(position);

        holder.firstName.setText(item.first_name);
        // Stored on the view so the click handlers read the row's current user rather than a
        // captured position.
        holder.firstName.setTag(item);
        holder.lastName.setText(item.last_name);
        // At most one status icon shows: the mobile one when online_mobile is set, the plain one
        // only when online without it, and neither when offline.
        holder.online.setVisibility((item.online && !item.online_mobile) ? View.VISIBLE : View.GONE );
        holder.mobile.setVisibility((item.online_mobile) ? View.VISIBLE : View.GONE);

        // recycle(row) scopes the shared AQuery to this row, so the id() lookups below target its
        // image view.
        AQuery aq_temp = aq.recycle(row);

        String url = item.photo_100;

        // A null or empty photo_100 falls back to a bundled drawable.
        if (url == null || url.length() == 0)
            aq_temp.id(holder.image).image(R.drawable.ic_playlist);
        else
            aq_temp.id(holder.image).image(url);

        if (row != null)
        {
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiUserFull user = (VKApiUserFull) holder.firstName.getTag();

                    // getPosition gives -1 if the user left the list after binding.
                    if (mItemClickListener != null)
                        mItemClickListener.onItemClick(getPosition(user), user);
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiUserFull user = (VKApiUserFull) holder.firstName.getTag();

                    if (mItemClickListener != null)
                        mItemClickListener.onItemLongClick(getPosition(user));

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        return row;
    }

    //Listener
    //=======================================================================================================================
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    public interface OnItemClickListener
    {
        public void onItemClick(int position, VKApiUserFull user);
        public void onItemLongClick(int position);
    }
}
