/*
 * Backs an Android list that mixes section header rows with data rows, each row being one string
 * map in mData. A map holding the key "separator" becomes a disabled header row, and any other map
 * becomes an item row whose layout and fields are chosen by mType. setData swaps the list and the
 * rating key suffix, then asks the list to redraw. getView inflates only when no recycled row is
 * given, but always rebinds the row's values.
 */
package fr.elnobex.mibebex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MibebexSortedListAdapter extends BaseAdapter {

	/**
	 * The list recycles rows per view type, so type ids must stay within 0 to VIEW_TYPE_COUNT
	 * minus one; the count of 2 covers header and item.
	 */
	private final int VIEW_TYPE_SEP = 0;
	private final int VIEW_TYPE_ITEM = 1;
	private final int VIEW_TYPE_COUNT = 2;
	/**
	 * These values pick the item layout in getView; any value other than TIPS_TYPE or
	 * COMPANIES_TYPE gets the jobs layout.
	 */
	public final static int TIPS_TYPE = 23;
	public final static int JOBS_TYPE = 24;
	public final static int COMPANIES_TYPE = 25;
	
	private ArrayList<HashMap<String, String>> mData;
	private Window mWindow;
	/**
	 * Appended to "rate_avg" to pick which company rating is shown; it is empty for category 0.
	 */
	private String mSuffix = "";
	private final int mType;
	
	
	public MibebexSortedListAdapter(Window aWindow, ArrayList<HashMap<String, String>> aData, int aType){
		mData = aData;
		mWindow = aWindow;
		mType = aType;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Headers and items return different types, so a recycled header is never handed back to
		// fill an item row.
		return mData.get(position).containsKey("separator") ? VIEW_TYPE_SEP : VIEW_TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return !mData.get(position).containsKey("separator");
	}
	
	public void setData(int aCategory, ArrayList<HashMap<String, String>> aData) {
		mData = aData;
		if (aCategory == 0) {
			mSuffix = "";
		} else {
			// Category 3 gives suffix "3", so company rows read the key "rate_avg3".
			mSuffix =  Integer.toString(aCategory);
		}
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;

		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			row = convertView;
			if (row == null) {
				if (mType == TIPS_TYPE) {
					row = mWindow.getLayoutInflater().inflate(R.layout.tips_sorted_list_item, parent, false);
				} else if (mType == COMPANIES_TYPE) {
					row = mWindow.getLayoutInflater().inflate(R.layout.companies_list_item, parent, false);
				} else {
					row = mWindow.getLayoutInflater().inflate(R.layout.jobs_list_item, parent, false);
				}
			}
			if (mType == TIPS_TYPE) {
				// Children are read by index, so each item layout must keep its views in the order
				// these casts expect.
				TextView title = (TextView) ((RelativeLayout) row).getChildAt(1);
				TextView count = (TextView) ((RelativeLayout) row).getChildAt(2);
				
				title.setText(mData.get(position).get("type"));
				count.setText(mData.get(position).get("count"));
			} else if (mType == COMPANIES_TYPE) {
				RatingBar bar = (RatingBar) ((RelativeLayout) row).getChildAt(0);
				TextView title = (TextView) ((RelativeLayout) row).getChildAt(1);
				
				title.setText(mData.get(position).get("name"));
				// With suffix "" the key is "rate_avg"; if the map lacks that key, parseFloat is
				// given null and throws.
				bar.setRating(Float.parseFloat(mData.get(position).get("rate_avg" + mSuffix)));
			} else {
				TextView title = (TextView) ((RelativeLayout) row).getChildAt(1);
				TextView additionnal = (TextView) ((RelativeLayout) row).getChildAt(2);
				
				title.setText(mData.get(position).get("position"));
				additionnal.setText(mData.get(position).get("username") + " | " + DateUtil.parseDate(mData.get(position).get("date_created")));
			}
			
			// Every item row, of any type, carries the map's "company" value as its tag.
			row.setTag(mData.get(position).get("company"));
		} else {
			row = convertView;
			if (row == null) {
				// The separator layout's root must be a TextView, because the row itself is cast
				// and given the header text.
				row = mWindow.getLayoutInflater().inflate(R.layout.sorted_list_separator, parent, false);
			}
			((TextView) row).setText(mData.get(position).get("separator"));
		}

		return row;
	}
}
