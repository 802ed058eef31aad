/*
 * A dialog fragment lets the user browse local folders and either pick a folder or add checked
 * entries to a stored playlist. Before it is shown, setters fix the mode, start folder, playlist
 * name and listener. onActivityCreated then wires the controls, builds the adapter and opens the
 * first folder. Every navigation goes through loadFileManager: it moves mCurrentPath, cancels the
 * previous LoadLocalFSTask and starts a new one. A task's rows reach the adapter only while it is
 * still mLoadTask. The OK handler reads the list's checked positions, expands checked folders into
 * their music files, saves the playlist and reports mCurrentPath.
 */
package com.renrovan.tubik.ui.view;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MusicApp;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SelectFSItemDialog extends DialogFragment {
	private ArrayAdapter<FSItem> adapter;
	private ListView lv;
	private TextView tvEmpty;
	private ProgressBar pbLoad;
	private Button btnOk;
	private Button btnCancel;
	private ImageView ivBack;
	private ImageView ivCreateFolder;
	private TextView tvTitle;
	/**
	 * Folder currently shown; it is also the parent for new folders and the path passed to the
	 * listener on OK. It stays null until setInitialPath or the first load.
	 */
	private String mCurrentPath;
	private MusicApp mApp;
	private boolean mIsDirOnly;
	private boolean mIsMultipleSelectable;
	/**
	 * Playlist file name, appended to the playlist home folder in the OK handler; it is needed
	 * before OK outside dir-only mode.
	 */
	private String mName;
	private ChosenListener mChoseListener;
	/**
	 * Most recently started loader; older tasks compare themselves with it to discard their
	 * results.
	 */
	private LoadLocalFSTask mLoadTask;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature must be requested before content is attached, so it is done here
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x88000000));
	    View view = inflater.inflate(R.layout.dialog_select_fs, container, false);
	    if (view != null) {
	    	lv = (ListView) view.findViewById(R.id.listFS);
	    	tvEmpty = (TextView) view.findViewById(R.id.empty);
	    	btnOk = (Button) view.findViewById(R.id.btnOk);
	    	btnCancel=(Button) view.findViewById(R.id.btnCancel);
	    	ivBack = (ImageView) view.findViewById(R.id.prev);
	    	ivCreateFolder = (ImageView) view.findViewById(R.id.createFolder);
	    	tvTitle = (TextView) view.findViewById(R.id.title);
	    	pbLoad = (ProgressBar) view.findViewById(R.id.progressBar);
	    }
	    
	    return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back no longer cancels the dialog directly; a Back key-down goes to the parent folder
        // instead, and is left unconsumed only at the root, where goBack returns false.
        getDialog().setCancelable(false); 
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode ==  android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                	return goBack();
                }
                return false; // pass on to be processed as normal
            }
        });
        
        ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        ivCreateFolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCreateFolder();
			}
		});
        
        // In multi-select mode a tap is left to toggle the row's check, so opening a folder needs
        // a long press. Otherwise a tap opens folders and does nothing on files.
        if (mIsMultipleSelectable) {
        	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					FSItem item = adapter.getItem(position);
                	loadFileManager(item.getPath());
                	return true;
				}
			});
        } else {
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FSItem item = adapter.getItem(position);
                    if (item.isFolder()) {
                        loadFileManager(item.getPath());
                    }
                }
            });
        }
        
        
        // The multiple-choice row layout is used only when multi-select is on; simple_list_item_1
        // shows no check mark, and in dir-only mode OK just reports the current path.
        adapter = new ArrayAdapter<FSItem>(getActivity(), mIsMultipleSelectable ? R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
        lv.setAdapter(adapter);
        
        mApp = (MusicApp) getActivity().getApplication();
		
        // mApp must be set before this line, since it supplies the default folder when
        // setInitialPath was not called.
        loadFileManager(mCurrentPath == null ? mApp.getDefaultMusicFolder() : mCurrentPath);
        
        btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked positions are read from the ListView, which keeps them by index and
				// clears them on each reload; the bounds check below guards against
				// positions past the current count.
				SparseBooleanArray checked = lv.getCheckedItemPositions();
		        if (checked != null) {
		        	if (checked.size() > 0) {
		        		// In dir-only mode the checked rows only gate the branch: the reported
		        		// value is the folder being shown, not any checked entry.
		        		if (mIsDirOnly) {
		        			if (mChoseListener != null) {
		        				mChoseListener.onChoseOK(mCurrentPath);
		        			}
		        		} else {
		        			// The existing playlist is loaded first so checked items are appended
		        			// to it, then written back with flush before the listener runs.
		        			String fname = ((MusicApp)getActivity().getApplication()).getPlaylistHome() + mName;
		        			StoreList slist = new StoreList();
		        			slist.load(fname);
		        			
		        			for (int i=0;i<checked.size();i++) {
		        				int pos = checked.keyAt(i);
		        				// get(pos) is tested because the array can also hold positions
		        				// that were checked and then unchecked, stored as false.
		        				if (checked.get(pos) && pos < lv.getCount()) {
		        					FSItem item = (FSItem) lv.getItemAtPosition(pos);
				        			// A checked folder adds only its direct files that pass the
				        			// music test, in listFiles order; subfolders are not descended
				        			// into.
				        			if (item != null && item.isFolder()) {
				        				
				        				FileFilter filter = new FileFilter() {

				        			        public boolean accept(File file) {
				        			            return file.isFile();
				        			        }
				        			    };
				        			    
				        			    File dir = item.getFile();
				        			    
				        			    if (dir.exists()) {
				        			    	// listFiles returns null if the folder cannot be read,
				        			    	// which the next check skips.
				        			    	File [] files = dir.listFiles(filter);
				        			    	
				        			    	if (files != null) {
				        			    		for (File f:files) {
				        			    			if (Tools.getIsMusicFile(f)) {
				        			    				slist.put(f.getAbsolutePath());
				        			    			}
				        			    		}
				        			    	}
				        			    }
		                			} else if (item != null) {
		                				String songName = item.getPath();
		                				if (songName != null) {
				        					slist.put(songName);
				        				}
		                			}
		        				}
		        			}
		        			slist.flush(fname, getActivity());
		        			
		        			if (mChoseListener != null) {
		        				mChoseListener.onChoseOK(mCurrentPath);
		        			}
		        		}
		            } else if (mChoseListener != null) {
		            	mChoseListener.onChoseOK(mCurrentPath);
		            }
		        }
		        // Reached on every path, including a null checked array, so OK always closes the
		        // dialog.
		        dismiss();
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
	
	/**
	 * Creates a folder named by the user's input under mCurrentPath, for example "/sdcard/Music"
	 * plus "Live" gives "/sdcard/Music/Live", and opens it. If mkdirs returns false, the input
	 * dialog closes and the view stays where it was.
	 */
	protected void showCreateFolder() {
		final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.new_folder_title);
        dialog.setContentView(R.layout.dialog_input);
        
        final Button btnOk = (Button) dialog.findViewById(R.id.btnYes);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnNo);
        
        btnOk.setText(R.string.ok);
        btnCancel.setText(R.string.cancel);
        
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        
        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
            	EditText input = (EditText) dialog.findViewById(R.id.input);
            	if (input != null) {
            		String newDirName = input.getText().toString();
            		String newPath = mCurrentPath + File.separatorChar + newDirName;
            		File newDir = new File(newPath);
            		if (newDir.mkdirs()) {
            			loadFileManager(newPath);
            		}
            	}
            	dialog.dismiss();
            }
        });
        
        dialog.show();
	}

	/**
	 * Returns true when it moved up a level. At "/" it only restores the root title, because
	 * getName() of "/" is empty, and returns false. Example: "/sdcard" has parent "/", so the next
	 * call stops there.
	 */
	private boolean goBack() {
		boolean rc = true;
		if (mCurrentPath.compareTo(String.valueOf(File.separatorChar)) == 0) {
			//Already at root
			setTitle(getString(R.string.root));
			rc = false;
		} else {
			loadFileManager(new File(mCurrentPath).getParent());
		}
		
		return rc;
	}
	
	/**
	 * Row model. ArrayAdapter shows toString(), so rows display the bare file name, while getPath
	 * gives the absolute path used for navigation and playlist entries.
	 */
	private class FSItem {
		private final File mFile;
		
		public FSItem(File file) {
			mFile = file;
		}
		
		@Override
		public String toString() {
			return mFile.getName();
		}
		
		public String getPath() {
			return mFile.getAbsolutePath();
		}
		
		public boolean isFolder() {
			return mFile.isDirectory();
		}
		
		public File getFile() {
			return mFile;
		}
	}
	
	private void setTitle(String value) {
    	tvTitle.setText(value);
    }
	
	public void setPlaylistName(String name) {
		mName = name;
    }
	
	public void setInitialPath(String initPath) {
		mCurrentPath = initPath;
	}
	
	private void loadFileManager(String directory) {
    	mCurrentPath = directory;
    	
    	// Shows the last path segment; for "/" this is blank until goBack sets the root string.
    	setTitle(new File(directory).getName());

    	// Clears right away; a task still running for the previous folder is cancelled and any
    	// items it still delivers are dropped.
    	if (mLoadTask != null) {
    		// cancel(false) does not interrupt the thread; the task stops early only by polling
    		// isCancelled between items.
    		mLoadTask.cancel(false);
    	}
    	// Checked positions are indexes into the old rows, so they are cleared along with the
    	// adapter.
    	lv.clearChoices();
    	adapter.clear();
        mLoadTask = new LoadLocalFSTask(directory);
        mLoadTask.execute();
    }
    
    /**
     * Publishes one File per progress update: folders first, then music files unless in dir-only
     * mode. The UI thread turns each update into an adapter row.
     */
    private class LoadLocalFSTask extends AsyncTask<Void, File, Void> {
		
    	private String mCurrentFolder;
    	
    	public LoadLocalFSTask(String path) {
    		mCurrentFolder = path;
    	}
    	
		@Override
        protected Void doInBackground(Void... params) {
			Logger.debug(this, mCurrentFolder);
    		File folder = new File(mCurrentFolder);
    		
    		FileFilter filter = new FileFilter() {

    		        public boolean accept(File file) {
    		            return file.isDirectory();
    		        }
    		    };
    		
    		// Null for an unreadable path or a non-folder, in which case no folders are published
    		// and the empty view may appear.
    		File[] listOfDirectories = folder.listFiles(filter);
    		
    		if (listOfDirectories != null && listOfDirectories.length > 0) {
    			Comparator<File> comp = new Comparator<File>() {

					@Override
    	            public int compare(File f1, File f2) {
    	                return f1.getName().compareTo(f2.getName());
    	            }
    	        };
    			
    			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
    			Arrays.sort(listOfDirectories, comp);
    			
    			for (File dir:listOfDirectories) {
    				if (isCancelled()) {
    					break;
    				}
    				publishProgress(dir);
    			}
    		}

    		if (!mIsDirOnly) {
    			FileFilter fileFilter = new FileFilter() {
	
    		        public boolean accept(File file) {
    		            return file.isFile();
    		        }
    		    };
    		    
    		    File [] files = folder.listFiles(fileFilter);
    		    
    		    if (files != null) {
    		    	// Files are ordered newest first by lastModified. The values are compared
    		    	// rather than subtracted, which avoids overflow when narrowing the long
    		    	// difference to an int.
    		    	Arrays.sort(files, new Comparator<File>(){
    		    		@Override
        				public int compare(File f1, File f2){
    		    			return (f1.lastModified() > f2.lastModified()) ? -1 : 
    		    				((f1.lastModified() < f2.lastModified()) ? 1 : 0);       
    		    		}
    		    	});
    		    	
    		    	for (File f:files) {
    		    		if (isCancelled()) {
        					break;
        				}
    		    		
    		    		if (Tools.getIsMusicFile(f)) {
    		    			publishProgress(f);
    		    		}
    		    	}
    		    }
    		}
    		
            return null;
        }
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoad.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
		
		@Override
        protected void onProgressUpdate(File... values) {
            super.onProgressUpdate(values);
            // A task replaced by a newer loadFileManager call discards its rows here, so two
            // folders never mix in one list.
            if (this != mLoadTask) {
            	return;
            }
            File file = values[0];
            adapter.add(new FSItem(file));
        }
		
		@Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this != mLoadTask) {
            	return;
            }
            if (adapter.getCount() > 0) {
            	tvEmpty.setVisibility(View.GONE);
            }
            else {
            	tvEmpty.setVisibility(View.VISIBLE);
            	// In dir-only mode the empty view keeps its layout text rather than the
            	// empty-folder message.
            	if (!mIsDirOnly) {
            		tvEmpty.setText(R.string.empty_folder);
            	}
            }
            pbLoad.setVisibility(View.GONE);
        }
	}
    
    /**
     * There is no way to turn this off; it must be set before loading, since both the loader
     * filter and the OK handler read it.
     */
    public void setIsDirChooseMode() {
    	mIsDirOnly = true;
    }
    
    /**
     * Read once in onActivityCreated to choose the click listener and row layout, so it must be
     * set before the dialog is shown.
     */
    public void setIsMultipleSelect(boolean value) {
    	mIsMultipleSelectable = value;
    }
    
    public void setOnChoseListener(ChosenListener value) {
    	mChoseListener = value;
    }
    
    /**
     * Receives the folder being shown when OK is pressed, not an individual selected file.
     */
    public static interface ChosenListener {
    	public void onChoseOK(String path);
    }
}
