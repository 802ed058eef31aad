package com.renrovan.tubik.ui.adapter;

import android.content.Context;

/**
 * List adapter for VK wall and news videos; rows and clicks work as in VKVideoPlaylistAdapter.
 */
public class VKWallVideoAdapter extends VKVideoPlaylistAdapter {

    public VKWallVideoAdapter(Context context, int resource) {
        super(context, resource);
    }
}
