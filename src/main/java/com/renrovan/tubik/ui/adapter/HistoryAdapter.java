/*
 * Groups history items into date sections named by a string array, then flattens them into one
 * indexed list for a sectioned view with pinned headers. The constructor copies the items and
 * builds `all` once. Item, count and section lookups all walk `all` and add up section sizes as
 * offsets.
 */
package com.renrovan.tubik.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.HistoryItem;
import com.renrovan.tubik.model.Pair;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class HistoryAdapter extends SectionAdapter {

	private final int mLayoutResource;
	HistoryItem[] mHistoryList;
	/**
	 * Pairs of section title and items, in section order; every positional lookup depends on it.
	 */
	List<Pair<String, List<HistoryItem>>> all;

	public HistoryAdapter(Context context, int layoutResource,
			ArrayList<HistoryItem> historyList) {
		super(context, android.R.id.list);
		this.mLayoutResource = layoutResource;
		mHistoryList = historyList
				.toArray(new HistoryItem[historyList.size()]);
		// The data is fixed here, so later changes to historyList are not shown.
		all = getAllData();
	}

	private List<Pair<String, List<HistoryItem>>> getAllData() {
		List<Pair<String, List<HistoryItem>>> result = new ArrayList<>();

		String[] sections = getSections();
		ArrayList<HistoryItem> todayList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> yesterdayList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> lastWeekList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> lastMonthList = new ArrayList<HistoryItem>();

		// The tests are independent ifs, so one item goes into every section whose date check it
		// passes.
		for (HistoryItem item : mHistoryList) {
			if (Tools.isDateToday(item.CreationDate)) {
				todayList.add(item);
			}

			if (Tools.isDateYesterday(item.CreationDate)) {
				yesterdayList.add(item);
			}

			if (Tools.isDateLastWeek(item.CreationDate)) {
				lastWeekList.add(item);
			}

			if (Tools.isDateLastMonth(item.CreationDate)) {
				lastMonthList.add(item);
			}
		}

		// Index i selects list i; any section past index 3 gets an empty array.
		for (int i = 0; i < sections.length; i++) {
			Pair<String, List<HistoryItem>> data = null;
			HistoryItem[] sortedTrackListByDate = new HistoryItem[0];

			switch (i) {

			case 0:
				sortedTrackListByDate = sortList(todayList);
				break;
			case 1:
				sortedTrackListByDate = sortList(yesterdayList);
				break;
			case 2:
				sortedTrackListByDate = sortList(lastWeekList);
				break;
			case 3:
				sortedTrackListByDate = sortList(lastMonthList);
				break;
			}

			data = new Pair<>(sections[i],
					Arrays.asList(sortedTrackListByDate));

			result.add(data);
		}

		return result;
	}

	/**
	 * Returns the items newest first; an empty list gives an empty array.
	 */
	private HistoryItem[] sortList(ArrayList<HistoryItem> dateList) {
		HistoryItem[] result = new HistoryItem[dateList.size()];
		if (dateList.size() > 0) {

			// newest first
			Comparator<HistoryItem> comp = new java.util.Comparator<HistoryItem>() {
				public int compare(HistoryItem t1, HistoryItem t2) {
					// Returns the opposite of compareTo so that later dates sort first.
					switch (t1.CreationDate.compareTo(t2.CreationDate)) {
					case -1:
						return 1;
					case 1:
						return -1;
					default:
						return 0;
					}
				}
			};
			result = dateList.toArray(new HistoryItem[dateList.size()]);
			Arrays.sort(result, comp);
		}
		return result;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		final HistoryItem item = getItem(position);
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayoutResource, parent, false);
			holder = new ViewHolder();

			if (row != null) {
				holder.Title = (TextView) row.findViewById(R.id.title);
				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.Title.setText(item.getArtist() + " - " + item.getName());
		holder.Title.setTag(item);

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					HistoryItem item = (HistoryItem) holder.Title.getTag();
					// Opens Search with the query "name - artist", which is the reverse of the
					// row's displayed order.
					Intent intent = new Intent(getContext(), Search.class);
					intent.putExtra("query", item.getName() + " - "
							+ item.getArtist());
					getContext().startActivity(intent);
				}
			});
		}
		return row;
	}

	@Override
	public int getCount() {
		int res = 0;
		for (int i = 0; i < all.size(); i++) {
			res += all.get(i).second.size();
		}
		return res;
	}

	@Override
	public HistoryItem getItem(int position) {
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return all.get(i).second.get(position - c);
			}
			c += all.get(i).second.size();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empty, so no further pages are loaded.
	 */
	protected void onNextPageRequested(int page) {
	}

	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// Only the first row of a section shows its inline header; the others hide it.
		if (displaySectionHeader) {
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
			lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
		} else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;

		lSectionHeader.setText(getSections()[getSectionForPosition(position)]);

		// The alpha is shifted into the top byte of the colour, so the header fades while its RGB
		// stays fixed and the text stays black.
		lSectionHeader.setBackgroundColor(alpha << 24 | (0xbbffbb));
		lSectionHeader.setTextColor(alpha << 24);

	}

	@Override
	public int getPositionForSection(int section) {
		// The section is clamped into range. With no sections it becomes -1, the loop never
		// matches, and 0 is returned.
		if (section < 0)
			section = 0;
		if (section >= all.size())
			section = all.size() - 1;
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (section == i) {
				return c;
			}
			c += all.get(i).second.size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the index of the section containing the position, or -1 if it is past the end.
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return i;
			}
			c += all.get(i).second.size();
		}
		return -1;
	}

	@Override
	public String[] getSections() {
		// The titles are reread from resources on every call; their order must match the order of
		// the sections in getAllData.
		return getContext().getResources().getStringArray(R.array.history_array);
	}

	private static class ViewHolder {
		TextView Title;
	}
}
