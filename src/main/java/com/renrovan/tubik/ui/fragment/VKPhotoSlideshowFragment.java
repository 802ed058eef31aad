/*
 * Shows one page of a photo slideshow hosted by a VKPhotoSlideshow activity, with a view that is
 * only an inflated layout. Horizontal swipe callbacks from the base class are passed to the
 * activity to step back or forward. Once the activity exists, the fragment registers itself with
 * the app as the current play fragment. It also holds a background task that adds audio tracks to
 * the user's list in one batched VK request. An action-mode callback shows a download item only
 * when the app allows downloads.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.ui.VKPhotoSlideshow;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

public class VKPhotoSlideshowFragment extends BaseFragment {
	private int mTryCount;
	private ActionMode mActionMode; 
	private String mId;
	
	/**
	 * The id goes into the arguments bundle rather than a field because the framework keeps
	 * arguments when it recreates the fragment.
	 */
	public static Fragment newInstance(String id) {
		Fragment fragment = new VKPhotoSlideshowFragment();
		
		Bundle args = new Bundle();
    	args.putString("id", id);
    	fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * The framework recreates fragments through this public no-argument constructor, so arguments
	 * must be passed through newInstance.
	 */
	public VKPhotoSlideshowFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vk_photo_slide_show, container, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mApp.setCurrentPlayFragment(this);
	}	
	
	/**
	 * The cast assumes the host is VKPhotoSlideshow; any other host activity would throw
	 * ClassCastException here.
	 */
	@Override
	public void onLeftToRight(View v) {
		((VKPhotoSlideshow) getActivity()).prevPhoto();
	}
	
	@Override
	public void onRightToLeft(View v) {
		((VKPhotoSlideshow) getActivity()).nextPhoto();
	}
	
	/**
	 * Builds one audios add request per track, then sends them all as a single VKBatchRequest;
	 * mSuccess is set later by the batch listener, not by the return value.
	 */
	private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {
		public boolean mSuccess;
		
		@Override
		protected Void doInBackground(VKApiAudio... params) {
			try {
		    	ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
		    	for (VKApiAudio audio: params) {
		    		// Each track is sent with both its audio_id and its owner_id.
		    		VKParameters vkParameters = VKUtil.paramsFrom("audio_id", audio.id);
		    		vkParameters.put("owner_id", audio.owner_id);
	                VKRequest vkRequest = VKApi.audios().add(vkParameters);
	                requests.add(vkRequest);
		    	}
		    	
		    	VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
		    	// The listener runs after doInBackground has already returned, so its onComplete
		    	// gives the success result and toast.
		    	vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
					@Override
					public void onError(VKError error) {
						mSuccess = false;
						
						// When the error wraps a nested apiError, that inner error's code and
						// message are shown; otherwise the outer error is used.
						if (error.apiError == null)
							parse(error);
						else
							parse(error.apiError);
					}

					@Override
					public void onComplete(VKResponse[] responses) {
						super.onComplete(responses);
						
						mSuccess = true;
						if (getActivity() != null) {
							// RESULT_OK with an empty Intent tells whoever started the activity
							// that tracks were added.
							getActivity().setResult(Activity.RESULT_OK, new Intent());
							Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
						}
					}			
					
		    		private void parse(VKError error) {
			    		String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

						// Code 5 starts a new VKSdk.authorize with Const.VK_SCOPE and cancels this
						// task instead of retrying the batch.
						if (error.errorCode == 5) {
							VKSdk.authorize(Const.VK_SCOPE, true, false);
							
							VKAddAudioTask.this.cancel(true);
						}
						
						// This toast still shows after code 5, but only while the fragment is
						// attached to its activity.
						if (getActivity() != null)
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		    		}
		    	});		    	
			}
			catch (Exception ex) {
				mSuccess = false;
				if (getActivity() != null)
					Logger.error(getActivity(), ex);
			}
			return null;
		}
	}
		
	/**
	 * The menu is inflated once on creation; returning false from onPrepareActionMode tells the
	 * framework nothing was changed when it refreshes.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			actionMode.getMenuInflater().inflate(R.menu.context_vk_wall_playlist_menu, menu);
			
			MenuItem downloadItem = menu.findItem(R.id.action_download);
			if (downloadItem != null)
				downloadItem.setVisible(mApp.isCanDownload());
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			boolean returnValue = false;
			
			switch (item.getItemId()) {
			}
			
			return returnValue;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Clearing the field marks that no action mode is active.
			mActionMode = null;
		}
	};
}
