/*
 * Keeps string key/value pairs in a map and persists them to a text file as one
 * key-separator-value line per entry. A dirty flag set by put and add lets flush skip the write
 * when nothing changed, while load replaces the in-memory contents from a file without marking
 * them changed.
 */
package com.renrovan.tubik.model;

import android.content.Context;

import com.renrovan.tubik.tools.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class StoreHashList {
	private MaxSizeHashMap<String, String> mList;
	private boolean isHasChanged;
	private String separator;
	
	public StoreHashList(int size) {
		mList = new MaxSizeHashMap<String, String>(size);
	}
	
	public void flush(String fileName, Context ctx) {
		
		// Write errors are swallowed and the dirty flag is still cleared, so changes that did not
		// reach the file are not written again until another put or add.
		if (isHasChanged) {
			try {
				File f = new File(fileName);
				boolean isDirExists = true;
				if (!f.getParentFile().exists()) {
					isDirExists = f.getParentFile().mkdirs();
				}
				
				if (isDirExists) {
					FileOutputStream out = new FileOutputStream(f);
					try {
					for (Map.Entry<String, String> entry : mList.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						String row = key + getSeparator() + value + "\n";
						out.write(row.getBytes());
					}
		
					} finally {
						out.close();
					}
				}
	
			} catch (FileNotFoundException ex) {
			}catch (IOException ex) {
			}
			isHasChanged = false;
		}
	}
	
	private String getSeparator () {
		return separator == null ? ":" : separator;
	}
	
	public void setSeparator(String value) {
		separator = value;
	}
	
	/**
	 * First value wins: an existing key keeps its value and the store is not marked changed.
	 */
	public void put(String key, String value) {
		if (!mList.containsKey(key)) {
			mList.put(key, value);
			isHasChanged = true;
		}
	}
	
	/**
	 * Unlike put, this overwrites the value and always marks the store changed, even when the
	 * value is the same.
	 */
	public void add(String key, String value) {
		if (mList.containsKey(key)) {
			mList.remove(key);
		}		
		mList.put(key, value);
	
		isHasChanged = true;
	}
	
	public HashMap<String, String> getAll() {
		return mList;
	}
	
	public HashMap<String, String> load(String fileName) {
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
		  	  		
		  	  		// split treats the separator as a regular expression and only the first two
		  	  		// pieces are kept, so with a colon the line a:b:c loads as key a with value b;
		  	  		// a line without the separator gets an empty value.
		  	  		String[] temp = strLine.split(getSeparator());
		  	  		String key = temp[0];
		  	  		String value = temp.length > 1 ? temp[1] : "";
		  	  		
		  	  		mList.put(key, value);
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
	
	/**
	 * Does not mark the store changed, so clearing alone does not make flush rewrite the file.
	 */
	public void clear() {
		mList.clear();
	}
}
