package com.renrovan.tubik.ui.adapter;

import android.content.Context;

/**
 * List adapter for VK search result videos; rows and clicks work as in VKVideoPlaylistAdapter.
 */
public class VKSearchVideoPlaylistAdapter extends VKVideoPlaylistAdapter {

    public VKSearchVideoPlaylistAdapter(Context context, int resource) {
        super(context, resource);
    }
}
