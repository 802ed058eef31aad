/*
 * Keeps an ordered list of unique, trimmed, non-empty strings and persists it as one line per
 * entry. put and remove set a dirty flag so flush writes only after a change, and load rebuilds
 * the list from a file with the same trimming and de-duplication.
 */
package com.renrovan.tubik.model;

import android.content.Context;

import com.renrovan.tubik.tools.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StoreList {
	private ArrayList<String> mList;
	private boolean isHasChanged;
	
	public StoreList() {
		mList = new ArrayList<String>();
	}
	
	/**
	 * Failures to create the folder or file are only logged, and the dirty flag is cleared even if
	 * the write then throws.
	 */
	public void flush(String fileName, Context ctx) {
		
		if (isHasChanged) {
			try {
				File f = new File(fileName);
				if (!f.getParentFile().exists()) {
					if (!f.getParentFile().mkdirs())
						Logger.error(this, String.format("Folder %s can not be created", f.getParentFile().getAbsolutePath()));
				}
				
				if (!f.exists()) {
					if (!f.createNewFile()) {
						Logger.error(this, String.format("%s was not created!", f.getAbsolutePath()));
					}
				}
					

				FileOutputStream out = new FileOutputStream(f);
				try {
					for (String row : mList) {
						row = row.trim();
						if (row.length() > 0) 
							out.write((row + "\n").getBytes());
					}
				} finally {
					out.close();
				}
			}catch (Exception ex) {
				Logger.debug(this, ex);
			}
			isHasChanged = false;
		}
	}
	
	public void put(String value) {
		if (value != null) {
			value = value.trim();
			
			// Linear search, so each put costs O(n); a duplicate is ignored without marking the
			// list changed.
			if (!mList.contains(value)) {
				mList.add(value);
				isHasChanged = true;
			}
		}
		
	}
	
	public ArrayList<String> getAll() {
		return mList;
	}

	
	
	public ArrayList<String> load(String fileName) {
		mList.clear();
		try {
			File f = new File(fileName);

			if (f.exists()) {
				FileInputStream fstream = new FileInputStream(f);
		  	  	DataInputStream in = new DataInputStream(fstream);
		  	  	InputStreamReader r = new InputStreamReader(in);
		  	  	BufferedReader br = new BufferedReader(r);
		  	  	try {
		  	  		String strLine;
		  	  		while ((strLine = br.readLine()) != null) {
		  	  			strLine = strLine.trim();
		  	  			// Duplicates in the file collapse to their first occurrence, keeping file
		  	  			// order.
		  	  			if ((strLine.length() > 0) & (!mList.contains(strLine))) {
		  	  				mList.add(strLine);
		  	  			}
		  	  		}
		  	  	} finally {
		  	  		br.close();
		  	  		r.close();
		  	  		in.close();
		  	  		fstream.close();
		  	  	}
			}
	  	  	
		} catch (Exception ex) {
			Logger.debug(this, ex);
		}		
		
		return mList;
	}
	
	public boolean contains(String value) {
		return mList.contains(value);
	}
	
	/**
	 * Marks the list changed even when the item was not present.
	 */
	public void remove(String item) {
		mList.remove(item);
		isHasChanged = true;
	}
	
	/**
	 * Does not mark the list changed, so clearing alone does not make flush rewrite the file.
	 */
	public void clear() {
		mList.clear();
	}
}
