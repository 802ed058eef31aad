package com.renrovan.tubik.ui.adapter;

import android.content.Context;

/**
 * List adapter for VK community search results; rows and clicks work as in VKGroupsAdapter.
 */
public class VKSearchGroupAdapter extends VKGroupsAdapter {

    public VKSearchGroupAdapter(Context context, int resource) {
        super(context, resource);
    }
}
