/*
 * Flattens a list of sections into one list for a ListView, placing a separator label before each
 * section's items. The constructor records the flat position of every separator;
 * getSectionForPosition and getItemViewType use those positions to tell headers from items. Items
 * are drawn by an inner ArrayAdapter that holds the same flat list. Separators are inflated from
 * sorted_list_separator and cannot be clicked.
 */
package fr.elnobex.mibebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mibebex.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An extended version of the default {@link ArrayAdapter} which add separators between categories.
 * 
 */
public class ExtendedArrayAdapter extends BaseAdapter implements ListAdapter {

    private ArrayAdapter<String> mAdapter;
    /**
     * Separator labels; entry i heads items.get(i), so items must hold at least as many lists as
     * there are separators.
     */
    private List<String> mSeparator;
    /**
     * Flat position of each separator, in increasing order. Example: separators [A, B] with items
     * [[a1, a2], [b1]] give the flat list [A, a1, a2, B, b1] and positions [0, 3].
     */
    private List<Integer> mPositionForSection;
    private LayoutInflater mInflater;

    private final int VIEW_TYPE_SEP = 0;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_COUNT = 2;

    public ExtendedArrayAdapter(Context context, List<List<String>> items, List<String> sep, int itemLayoutId) {
        mSeparator = sep;
        mPositionForSection = new ArrayList<Integer>(items.size());
        List<String> gatheredData = new ArrayList<String>();

        int sectionIndex = 0;
        // add separators and sorted subset to ArrayAdapter
        for (String elem : sep) {
            mPositionForSection.add(gatheredData.size());
            gatheredData.add(elem);

            for (String elem2 : items.get(sectionIndex)) {
                gatheredData.add(elem2);
            }

            sectionIndex++;
        }

        // The inner adapter holds separators as well, so its positions line up with this adapter's
        // positions.
        mAdapter = new ArrayAdapter<String>(context, itemLayoutId, gatheredData);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    /**
     * Separators are not enabled
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Separators are not enabled
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != VIEW_TYPE_SEP;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        int sectionIndex = getSectionForPosition(position);
        // A position is a separator only if it equals the start of its own section. In the
        // example, position 3 is section 1's start and so a separator, while position 2 is an
        // item.
        if (mPositionForSection.get(sectionIndex) == position) {
            type = VIEW_TYPE_SEP;
        } else {
            type = VIEW_TYPE_ITEM;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle separators only into separators and items only
        // into items.
        return VIEW_TYPE_COUNT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            v = mAdapter.getView(position, convertView, parent);
        } else {
            v = convertView;
            if (v == null) {
                // The separator layout's root must be a TextView, because it is cast directly.
                v = mInflater.inflate(R.layout.sorted_list_separator, parent, false);
            }
            ((TextView) v).setText(mSeparator.get(getSectionForPosition(position)));
        }

        return v;
    }

    /**
     * Get the section of a given position
     * 
     * @param position
     *            the position to check
     * @return the section index
     */
    public int getSectionForPosition(int position) {
        // Finds the last section whose start is not after the position. In the example, position 2
        // stops at i = 1 (3 > 2) and returns 0; position 4 runs past the end and returns 1.
        int i = 1;
        while (i < mPositionForSection.size()) {
            if (mPositionForSection.get(i) > position) {
                return i - 1;
            }
            i++;
        }

        return i - 1;
    }

}
