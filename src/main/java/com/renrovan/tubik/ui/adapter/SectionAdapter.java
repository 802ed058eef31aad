package com.renrovan.tubik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

/**
 * Base of list adapters whose rows fall into titled sections. Subclasses build each row in
 * getAmazingView; the row that opens a section is then asked to show the section header.
 */
public abstract class SectionAdapter extends ArrayAdapter<Object> implements SectionIndexer {

	public SectionAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = getAmazingView(position, convertView, parent);
		boolean isSectionStart = getPositionForSection(getSectionForPosition(position)) == position;
		bindSectionHeader(row, position, isSectionStart);
		return row;
	}

	/**
	 * Builds the row at position, without its section header.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Shows the section header in the row when displaySectionHeader is true, hides it otherwise.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * Fills a header that stays pinned at the top of the list for the section of position, at
	 * the given alpha (0-255).
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public abstract int getPositionForSection(int section);

	@Override
	public abstract int getSectionForPosition(int position);

	@Override
	public abstract String[] getSections();
}
