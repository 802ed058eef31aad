package com.renrovan.tubik.ui.adapter;

import android.content.Context;

/**
 * List adapter for VK community videos; rows and clicks work as in VKVideoPlaylistAdapter.
 */
public class VKGroupVideoAdapter extends VKVideoPlaylistAdapter {

    public VKGroupVideoAdapter(Context context, int resource) {
        super(context, resource);
    }
}
