package com.renrovan.tubik.ui.adapter;

import android.content.Context;

/**
 * List adapter for VK friend's videos; rows and clicks work as in VKVideoPlaylistAdapter.
 */
public class VKFriendVideoPlaylistAdapter extends VKVideoPlaylistAdapter {

    public VKFriendVideoPlaylistAdapter(Context context, int resource) {
        super(context, resource);
    }
}
