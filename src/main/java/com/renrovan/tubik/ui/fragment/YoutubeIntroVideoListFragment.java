package com.renrovan.tubik.ui.fragment;

/**
 * The video list of the intro screen: the search list without a query, which shows the most
 * popular videos. The screen tells it apart to share the app itself with the video.
 */
public class YoutubeIntroVideoListFragment extends YoutubeSearchVideoListFragment {
}
