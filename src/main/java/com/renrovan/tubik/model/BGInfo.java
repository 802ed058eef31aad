/*
 * Holds a full-size image link and a thumbnail link as two independent strings with plain getters
 * and setters.
 */
package com.renrovan.tubik.model;

public class BGInfo {
	
	private String imageLink;
	
	private String thumbLink;
	
	public String getImageLink() {
		return imageLink;
	}
	
	public void setImageLink(String image) {
		imageLink = image;
	}
	
	public void setThumbImage(String artistImage) {
		thumbLink = artistImage;
	}
	
	public String getThumbImage() {
		return thumbLink;
	}
}
