/*
 * Searches VK communities for the "query" argument and shows them in a list that loads further
 * pages as the user scrolls near its end. runSearchGroups builds a groups search request whose
 * offset comes from mCurrentPage, and runGetGroups sends it and appends the results to the
 * adapter. onScroll and the pagination fields decide when the next page is requested. Without an
 * SDK instance or access token, recheckVKInit starts VK auth (searching on success) or asks to
 * connect directly. A tap opens a community's wall; a long tap starts multi-select, whose favorite
 * action joins every checked group in one batch.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.VKGroup;
import com.renrovan.tubik.ui.adapter.VKSearchGroupAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;

public class VKSearchGroupFragment extends BaseFragment implements AbsListView.OnScrollListener {
	private String mQuery;
	private ListView lv;
	private VKSearchGroupAdapter mAdapter;
	private TextView tvNotFound;
	private ProgressBar pbLoad;
	private int mTryCount;
	private ActionMode mActionMode; 
	
	public static Fragment newInstance(String query) {
		Fragment fragment = new VKSearchGroupFragment();
		
		Bundle args = new Bundle();
    	args.putString("query", query);
    	fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vk_group_list, container, false);
		
		if (rootView != null) {
			lv = (ListView) rootView.findViewById(R.id.listItems);
			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
			pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);

			// The adapter must exist before onActivityCreated, which attaches the click listener
			// to it.
			mAdapter = new VKSearchGroupAdapter(getActivity(), R.layout.row_vk_group_item);
	        lv.setAdapter(mAdapter);				
		}
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		lv.setOnScrollListener(this);
		
		// mQuery is read here, before onActivityCreated calls runSearch, which sends it as the "q"
		// parameter.
		mQuery = getArguments().getString("query");
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mApp.setCurrentPlayFragment(this);

		// If Last.fm sync is on but there is no session yet, Last.fm auth is started.
		if (mApp.isSyncLastFM() && mApp.getLastFMSession() == null)
			mApp.runLastFMAuth();
		
		// Only with VK sync enabled does the search start here; otherwise onResume's recheckVKInit
		// asks the user to connect.
		if (mApp.isSyncVK()) 
			runSearch();
		
		mAdapter.setOnItemClickListener(new VKSearchGroupAdapter.OnItemClickListener() {
			@Override
			public void onItemLongClick(int position) {
				// A long press starts selection only when no action mode is active; during
				// selection a long press does nothing.
				if (mActionMode == null) {
		            mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			        Tools.vibrate(getActivity().getApplicationContext());

			        checkListViewActionItem(position);
				}
			}
			
			@Override
			public void onItemClick(int position, VKApiCommunityFull group) {
				// Outside action mode a tap opens the community; inside it the tap toggles that
				// row's selection.
				if (mActionMode == null)
					open(group);
				else
			        checkListViewActionItem(position);				
			}
			
			// Toggles the row's checked state. Unchecked entries are deleted from the
			// SparseBooleanArray, so its size counts only checked rows. At zero the action mode is
			// finished; otherwise the title becomes the count, e.g. "3 selected".
			private void checkListViewActionItem(int position) {
				SparseBooleanArray positions = lv.getCheckedItemPositions();
				if (positions != null) {
                    boolean checked = !positions.get(position);
                    
                    lv.setItemChecked(position, checked);
                    if (!checked)
                    	lv.getCheckedItemPositions().delete(position);

                    positions = lv.getCheckedItemPositions();
			        if (positions.size() == 0)
			        	mActionMode.finish();
			        else 	    	
			        	mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
				}
			}
		});
	}	
	
	private void open(VKApiCommunityFull group) {
		Intent wall = new Intent(getActivity(), VKGroup.class);
		// The group id is sent as a String under "id", together with the name and a community flag
		// set to true.
		wall.putExtra("id", String.valueOf(group.getId()));
		wall.putExtra("name", group.name);
		wall.putExtra("community", true);
		startActivity(wall);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mApp != null)
			mApp.setCurrentPlayFragment(this);

		// Runs on every resume, but recheckVKInit acts only while the list is still empty.
		recheckVKInit();
	}
	
	@Override
	protected void onInitVK() {
		super.onInitVK();
		
		runSearch();
	}
	
	/**
	 * Does nothing once the adapter has rows. With sync on and no SDK instance, it installs an
	 * auth listener before calling runVKAuth, so success runs the search and failure shows a
	 * toast. With sync off, it asks to connect. With sync on and an instance present, it does
	 * nothing.
	 */
	private void recheckVKInit() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			if (mApp.isSyncVK()) {
				if (VKSdk.instance() == null) {
					mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
						@Override
						public void onVKAuthSuccess() {
							runSearch();
						}
	
						@Override
						public void onVKAuthFail(VKError error) {
							// This error code gets a localized message; any other error shows its
							// raw message, and only when that message is non-null.
							if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
								if (getActivity() != null)
									Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
							}
							else {
								String msg = error.errorMessage; 
								
								if (msg != null && getActivity() != null)
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
							}
						}
						
						@Override
						public void onVKAuthNeedCredentials() {
							confirmConnectToVKDirect();
						}
					});
					
					mApp.runVKAuth();
				}
			}
			else 
				confirmConnectToVKDirect();			
		}
	}
	
	private void runSearch() {
		// Hides the "not found" text before each new search.
		tvNotFound.setVisibility(View.GONE);
		runSearchGroups();
	}
	
	/* Pagination */
	private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;
    private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
    private int mTotalPageCount = 1;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A larger item count while loading means a page arrived. For example, with 20 per page
        // and 45 total, mTotalPageCount is 3. After the third page mCurrentPage becomes 3, 3 + 1 >
        // 3 sets mLastPage, and one more request is sent at offset 60.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
                mCurrentPage++;
                
                if (mCurrentPage + 1 > mTotalPageCount) {
                	mLastPage = true;
                	runSearchGroups();
                }
            }
        }
        // Loads the next page when at most mVisibleThreshold rows remain below the visible window.
        // For example, with 40 rows, 10 visible and first visible 26: 30 <= 31, so a load starts.
        // Setting mLoading then blocks repeat requests until the count grows.
        if (!mLastPage && !mLoading && ((totalItemCount  - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
        	runSearchGroups();
            mLoading = true;
        }
    } 
	
    protected void runSearchGroups() {
    	try {
    		// Sends only when the SDK is initialised and has a token; otherwise recheckVKInit
    		// tries to authorise.
    		if (VKSdk.instance() != null && VKSdk.getAccessToken() != null) {
		    	showActionBarProgress();
		    	
		    	pbLoad.setVisibility(View.VISIBLE);
		    	tvNotFound.setVisibility(View.GONE);
		    	
		    	// offset is the page index times the page size; for example, page 2 at 20 per page
		    	// gives offset 40.
		    	VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
		    	vkParameters.put("count", Const.VK_TOTAL_ITEMS);
		    	vkParameters.put("q", mQuery);
		    	
                VKRequest request = VKApi.groups().search(vkParameters);
                runGetGroups(request);
    		}
    		else 
    			recheckVKInit();
    	} 
		catch (Exception ex) {
			if (getActivity() != null)
				Logger.error(getActivity(), ex);
		}
    }
    
    private void runGetGroups(final VKRequest request) {
    	request.executeWithListener(new VKRequest.VKRequestListener() {
    		// mTryCount is a fragment field, so this limit counts retries across every request
    		// this fragment sends.
    		public static final int MAX_TRY = 3;
    		
    		@Override
    		public void onComplete(VKResponse response) {
    			// Only a VKApiCommunityArray result adds rows; any other model just hides the
    			// progress indicators.
    			if (response.parsedModel instanceof VKApiCommunityArray) {
    				VKApiCommunityArray vkGroupList = ((VKApiCommunityArray) response.parsedModel);
    				if (vkGroupList.size() > 0) {
    					mTotalItemsCount = vkGroupList.getCount();
    					mTotalPageCount = mTotalItemsCount / Const.VK_TOTAL_ITEMS + 1;
    					
		    			// Rows are added only while the fragment is attached and has a view,
		    			// because the response can arrive after it has left the screen.
		    			if (getView() != null && isAdded()) {
		    				for (VKApiCommunityFull group: vkGroupList) 
		    					mAdapter.add(group);
		    			}
    				}
    				else {
    					// An empty page shows "not found" only when nothing was loaded before; an
    					// empty later page leaves the existing rows.
    					if (mAdapter.getCount() == 0)
    						tvNotFound.setVisibility(View.VISIBLE);
    				}
    			}
    			
    			hideActionBarProgress();
    			pbLoad.setVisibility(View.INVISIBLE);
    		}
    		
    		@Override
    		public void onError(VKError error) {
    			hideActionBarProgress();
    			pbLoad.setVisibility(View.INVISIBLE);
    			
				if (error.apiError == null)
					parse(error);
				else
					parse(error.apiError);
    		}
    		
    		private void parse(VKError error) {
	    		String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
	    		
				// Code 6 resends the same request after a pause, at most 3 times.
				if (error.errorCode == 6 && mTryCount < MAX_TRY) {
					resendLater(new Runnable() {
						@Override
						public void run() {
							runGetGroups(request);
						}
					});
					mTryCount++;
				}
				else {
					// The page was not loaded, so a later scroll may request it again.
					mLoading = false;
					// Code 5 triggers re-authorisation, which counts against the same MAX_TRY
					// limit. Once the limit is reached, the method returns without a toast.
					if (error.errorCode == 5) {
						if (mTryCount >=  MAX_TRY)
							return;
						
						VKSdk.authorize(Const.VK_SCOPE, true, false);
						
						mTryCount++;
					}
					
					if (getActivity() != null)
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}    				
    		}
    	});
    }
	
	/**
	 * Puts the pagination back in its starting state. Clearing the adapter first also makes
	 * recheckVKInit treat the list as empty, and mLoading true makes onScroll wait for the first
	 * page.
	 */
	public void restartSearch() {
		mAdapter.clear();
		mCurrentPage = 0;
		mPreviousTotal = 0;
		mLoading = true;
		mLastPage = false;
		runSearch();
	}
	
	/**
	 * Sends one groups join request per selected community as a single batch; the listener reports
	 * the outcome after doInBackground has returned.
	 */
	private class VKAddGroupTask extends AsyncTask<VKApiCommunityFull, Void, Void> {
		public boolean mSuccess;
		
		@Override
		protected Void doInBackground(VKApiCommunityFull... params) {
			try {
		    	ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
		    	for (VKApiCommunityFull group: params) {
		    		VKParameters vkParameters = VKUtil.paramsFrom("group_id", group.id);
	                VKRequest vkRequest = VKApi.groups().join(vkParameters);
	                requests.add(vkRequest);
		    	}
		    	
		    	VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
		    	vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
					@Override
					public void onError(VKError error) {
						mSuccess = false;
						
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
							getActivity().setResult(Activity.RESULT_OK, new Intent());
							Toast.makeText(getActivity(), getString(R.string.vk_group_was_added_to_list), Toast.LENGTH_LONG).show();
						}
					}			
					
		    		private void parse(VKError error) {
			    		String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

						// Code 5 starts a new VKSdk.authorize and cancels the task, but the error
						// toast is still shown.
						if (error.errorCode == 5) {
							VKSdk.authorize(Const.VK_SCOPE, true, false);
							
							VKAddGroupTask.this.cancel(true);
						}
						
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
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			actionMode.getMenuInflater().inflate(R.menu.context_vk_group_search_menu, menu);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			boolean returnValue = false;
			
			switch (item.getItemId()) {
			case R.id.action_favorite:
				if (mAdapter != null) {
					// Keys of the SparseBooleanArray are adapter positions; unchecked rows were
					// deleted in checkListViewActionItem, so every key here is a selected row.
					SparseBooleanArray checked = lv.getCheckedItemPositions();
					if (checked != null) {
						VKApiCommunityArray list = new VKApiCommunityArray();
					    for (int i = 0; i < checked.size(); i++) {
					        // Item position in adapter
					        int pos = checked.keyAt(i);
					        VKApiCommunityFull group = mAdapter.getItem(pos);
					        list.add(group);
					    }
				        
						VKAddGroupTask task = new VKAddGroupTask();
						task.execute(list.toArray(new VKApiCommunityFull[list.size()]));
					}
				}
				
				// Finishing runs onDestroyActionMode, which clears the checks; the groups array
				// was already built, so the task is unaffected.
				actionMode.finish();
				returnValue = true;				
				
				break;
			}
			
			return returnValue;
		}

		// Clears every check and refreshes the adapter so row highlighting redraws. Nulling
		// mActionMode then makes taps open groups again.
		public void onDestroyActionMode(ActionMode actionMode) {
	        if (lv.getCheckedItemPositions() != null)
	        	lv.getCheckedItemPositions().clear();
	        
	    	if (mAdapter != null)
	    		mAdapter.notifyDataSetChanged();
	    	
			mActionMode = null;
		}
	};
}
