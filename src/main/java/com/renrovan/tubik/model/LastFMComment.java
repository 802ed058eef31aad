/*
 * Extracts author, timestamp text and comment body from a parsed HTML element by CSS class names.
 */
package com.renrovan.tubik.model;

import org.jsoup.nodes.Element;

public class LastFMComment {
	
	String title;
	String date;
	String comment;
	
	/**
	 * Only the first element of each class is used; a field whose class is absent stays null.
	 */
	public LastFMComment(Element row) {
		if (row.getElementsByClass("username").size() > 0)
			title = row.getElementsByClass("username").get(0).text();
		if (row.getElementsByClass("timestamp").size() > 0)
			date = row.getElementsByClass("timestamp").get(0).text();
		if (row.getElementsByClass("comment-text").size() > 0)
			comment = row.getElementsByClass("comment-text").get(0).text();
	}
	
	public String getAuthor() {
		return title;
	}
	
	public String getBody() {
		return comment;
	}
	
	public String getDate() {
		return date;
	}
}
