/*
 * Describes a country from its region code, deriving a localized display name and a flag image URL
 * built from the code.
 */
package com.renrovan.tubik.model;

import java.util.Locale;

public class CountryItem {
	
	private String mName;
	private String mShortName;
	private String mImageURL;
	
	public CountryItem(String name) {
		mShortName = name;
		
		// Region-only Locale; getDisplayCountry names it in the device's default locale and may
		// fall back to the raw code when no name is known.
		Locale loc = new Locale("", name);
		mName = loc.getDisplayCountry();
		
		//set image path
		mImageURL = String.format("http://flags.example/radio/img/country/%s.png", name);
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getImageURL() {
		return mImageURL;
	}
	
	public String getFlagImageURL() {
		return String.format("http://flags.example/radio/img/country/%s.png", mShortName);
	}
	
	
	public String getShortName() {
		return mShortName;
	}
	
}
