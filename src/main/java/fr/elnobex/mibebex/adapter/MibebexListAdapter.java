/*
 * Serves the jobs, tips and companies lists from one adapter whose list kind is fixed at
 * construction. Each row is a map of strings; getView inflates the layout for that kind and fills
 * it from map keys, reading child views by index. setData swaps in a new list together with a
 * category, which picks the average-rating key that company rows show, and then asks the list to
 * redraw.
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

/**
 * An adapter to populate the Jobs, Tips and Companies Views
 * 
 */
public class MibebexListAdapter extends BaseAdapter {

    /**
     * Values for aType; any value other than TIPS_TYPE or COMPANIES_TYPE is drawn as a job.
     */
    public static final int JOBS_TYPE = 24;
    public static final int TIPS_TYPE = 23;
    public static final int COMPANIES_TYPE = 25;
    private ArrayList<HashMap<String, String>> mData;
    private Window mWindow;
    private final int mType;
    /**
     * Appended to "rate_avg" to pick the company rating column; when empty, the plain "rate_avg"
     * key is used.
     */
    private String mSuffix = "";

    public MibebexListAdapter(Window aWindow, ArrayList<HashMap<String, String>> aData, final int aType) {
        mData = aData;
        mWindow = aWindow;
        mType = aType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Allow a modification of the data.
     * 
     * @param aCategory
     *            used by companies
     * @param aData
     *            new data
     */
    public void setData(final int aCategory, ArrayList<HashMap<String, String>> aData) {
        mData = aData;
        // Category 0 reads "rate_avg"; category 3, for example, reads "rate_avg3".
        if (aCategory == 0) {
            mSuffix = "";
        } else {
            mSuffix = Integer.toString(aCategory);
        }
        // Redraws the attached list so the visible rows pick up both the new data and the new
        // rating key.
        notifyDataSetChanged();
    }

    /**
     * @return this adapter's data
     */
    public ArrayList<HashMap<String, String>> getData() {
        return mData;
    }

    /**
     * Return the view corresponding to the data put in a HashMap. {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout row = (RelativeLayout) convertView;

        // mType is final, so every recycled row already has the layout for this adapter's kind.
        if (row == null) {

            if (mType == TIPS_TYPE) {
                row = (RelativeLayout) mWindow.getLayoutInflater().inflate(R.layout.tips_list_item, parent, false);
            } else if (mType == COMPANIES_TYPE) {
                row = (RelativeLayout) mWindow.getLayoutInflater().inflate(R.layout.companies_list_item, parent, false);
            } else {
                row = (RelativeLayout) mWindow.getLayoutInflater().inflate(R.layout.jobs_list_item, parent, false);
            }
        }

        if (mType == TIPS_TYPE) {
            TextView title = (TextView) row.getChildAt(1);
            TextView content = (TextView) row.getChildAt(2);
            // Tip rows show the map's "type" entry as the title, with the name and formatted
            // creation date below it.
            title.setText(mData.get(position).get("type"));
            content.setText(mData.get(position).get("name") + " | "
                    + DateUtil.parseDate(mData.get(position).get("date_created")));
        } else if (mType == COMPANIES_TYPE) {
            RatingBar bar = (RatingBar) row.getChildAt(0);
            TextView title = (TextView) row.getChildAt(1);
            title.setText(mData.get(position).get("name"));
            // The rating key must exist and hold a number that Float.parseFloat accepts, such as
            // "3.5"; otherwise getView throws.
            bar.setRating(Float.parseFloat(mData.get(position).get("rate_avg" + mSuffix)));
        } else {
            TextView title = (TextView) row.getChildAt(1);
            TextView content = (TextView) row.getChildAt(2);
            // Job rows show the position as the title, with the name and formatted creation date
            // below it.
            title.setText(mData.get(position).get("position"));
            content.setText(mData.get(position).get("name") + " | "
                    + DateUtil.parseDate(mData.get(position).get("date_created")));

        }
        return row;
    }
}
