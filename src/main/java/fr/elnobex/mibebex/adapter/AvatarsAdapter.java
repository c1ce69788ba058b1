/*
 * Adapts a list of string maps to image views. Each row gets its own ImageView, and a
 * GetThumnailsTask is started with the map's "image_url" value to fill it.
 */
package fr.elnobex.mibebex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.elnobex.mibebex.GetThumnailsTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An adapter showing each avatar of the list, loaded from its image_url.
 * 
 */
public class AvatarsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The list is kept as passed in, not copied, so later changes to it show up in getCount and
     * getView.
     */
    private final ArrayList<HashMap<String, String>> mData;

    public AvatarsAdapter(Context aContext, ArrayList<HashMap<String, String>> aData) {
        mContext = aContext;
        mData = aData;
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
        // The position serves as the row id, so ids follow list order rather than the items.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call creates a new ImageView and starts a new task,
        // even for a row shown before.
        final ImageView toReturn = new ImageView(mContext);
        new GetThumnailsTask(toReturn).execute(mData.get(position).get("image_url"));
        return toReturn;
    }

}
