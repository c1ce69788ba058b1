/*
 * Builds the home feed from a list of string maps, each tagged by its "type" entry as a tip, a job
 * or a member. All three share the home_list_item layout, whose children are read by index: 0
 * thumbnail, 1 title, 2 content. Tips and jobs get a fixed thumbnail and a company-and-date line.
 * Member rows load their picture from image_url in the background and cannot be clicked.
 */
package fr.elnobex.mibebex.adapter;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;
import fr.elnobex.mibebex.GetThumnailsTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An adapter to populate the Home View
 * 
 */
public class HomeListAdapter extends BaseAdapter {

    /**
     * Every map needs a "type" key; which other keys are read depends on that type.
     */
    private ArrayList<HashMap<String, String>> mData;
    private Window mWindow;
    private final int VIEW_TYPE_JOB = 0;
    private final int VIEW_TYPE_TIP = 1;
    private final int VIEW_TYPE_MEMBER = 2;
    private final int VIEW_TYPE_COUNT = 3;

    public HomeListAdapter(Window aWindow, ArrayList<HashMap<String, String>> aData) {
        mData = aData;
        mWindow = aWindow;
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

    @Override
    public int getItemViewType(int position) {
        String type = mData.get(position).get("type");

        // Anything that is not "tips" or "jobs" gets the member view type, including unknown
        // types.
        return (type.equals("tips") ? VIEW_TYPE_TIP : type.equals("jobs")
                ? VIEW_TYPE_JOB : VIEW_TYPE_MEMBER);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Member should not be clickable
     */
    @Override
    public boolean isEnabled(int position) {
        // Only rows whose type is exactly "member" are disabled; an unknown type stays clickable.
        return !mData.get(position).get("type").equals("member");
    }

    /**
     * Return the view corresponding to the data put in a HashMap. {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String type = mData.get(position).get("type");
        RelativeLayout row = (RelativeLayout) convertView;

        // Member rows are always inflated afresh, even when a recycled row is offered, so each
        // GetThumnailsTask gets a new ImageView. Tips and jobs rows reuse convertView and
        // overwrite its colour, texts and thumbnail.
        if (convertView == null || type.equals("member")) {
            row = (RelativeLayout) mWindow.getLayoutInflater().inflate(R.layout.home_list_item, parent, false);
        }
        ImageView thumbnail = (ImageView) row.getChildAt(0);
        TextView title = (TextView) row.getChildAt(1);
        TextView content = (TextView) row.getChildAt(2);
        Resources res = this.mWindow.getContext().getResources();
        if (type.equals("tips")) {
            title.setTextColor(res.getColor(R.color.orange_tips));
            title.setText(mData.get(position).get("title"));
            // The second line is the company, then " | ", then the date as formatted by
            // DateUtil.parseDate.
            content.setText(mData.get(position).get("company") + " | "
                    + DateUtil.parseDate(mData.get(position).get("date")));
            thumbnail.setImageDrawable(res.getDrawable(R.drawable.thumbnail_tips));
        } else if (type.equals("jobs")) {
            title.setTextColor(res.getColor(R.color.green_jobs));
            title.setText(mData.get(position).get("position"));
            content.setText(mData.get(position).get("company") + " | "
                    + DateUtil.parseDate(mData.get(position).get("date")));
            thumbnail.setImageDrawable(res.getDrawable(R.drawable.thumbnail_jobs));
        } else if (type.equals("member")) {
            title.setTextColor(res.getColor(R.color.turquoise_member));
            title.setText(res.getText(R.string.member) + " " + mData.get(position).get("username"));
            content.setText(mData.get(position).get("subscription"));
            // Child 3 is hidden only here; tips and jobs rows never get a member row to reuse,
            // because members have their own view type.
            row.getChildAt(3).setVisibility(View.GONE);
            GetThumnailsTask task = new GetThumnailsTask(thumbnail);
            task.execute(mData.get(position).get("image_url"));
        } else {
            // An unknown type is only logged, and the row is returned with whatever content it was
            // inflated or recycled with.
            Log.d("Mibebex", "news' type not know");
        }

        return row;
    }
}
