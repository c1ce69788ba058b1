/*
 * Supplies a fixed run of six credit pages. Each page is inflated from credits_detail and filled
 * with a photo, a title and a body, taken by position from two string arrays loaded once in the
 * constructor. Titles and bodies are rendered as HTML, and one page also turns web and email text
 * into links. getPhotoByPosition maps each position to its drawable.
 */
package fr.elnobex.mibebex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibebex.main.R;

/**
 * An adapter providing the credits pages with pictures and explanations.
 * 
 */
public class CreditsAdapter extends BaseAdapter {

    /**
     * Both string arrays must hold at least this many entries, because getView indexes them
     * directly by position.
     */
    private static final int PAGES_COUNT = 6;
    private final Resources mResources;
    private final LayoutInflater mInflater;
    private final String[] mContent;
    private final String[] mTitle;

    public CreditsAdapter(Context aContext) {
        mResources = aContext.getResources();
        mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The page at position p uses entry p of each array.
        mContent = this.mResources.getStringArray(R.array.credits_content);
        mTitle = this.mResources.getStringArray(R.array.credits_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return PAGES_COUNT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        // Every page reports a null item and the id 0, so callers can only tell pages apart by
        // position.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View toReturn = convertView;
        // A recycled page gets its photo, title and body overwritten below, so nothing from its
        // old position remains in those views.
        if (toReturn == null) {
            toReturn = mInflater.inflate(R.layout.credits_detail, null);
        }

        ((ImageView) toReturn.findViewById(R.id.credits_detail_photo)).setImageDrawable(getPhotoByPosition(position));
        ((TextView) toReturn.findViewById(R.id.credits_detail_title)).setText(Html.fromHtml(mTitle[position]));
        ((TextView) toReturn.findViewById(R.id.credits_detail_content)).setText(Html.fromHtml(mContent[position]));

        // Only position 4, the fifth page, has its body scanned for web URLs and email addresses,
        // after the HTML text is set.
        if (position == 4) {
            Linkify.addLinks((TextView) toReturn.findViewById(R.id.credits_detail_content),
                    Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        }

        return toReturn;
    }

    /**
     * Get from resources pictures used by each position
     * 
     * @param position
     *            the position of the item
     * @return a {@link Drawable} corresponding to given position
     */
    private Drawable getPhotoByPosition(int position) {
        Drawable toReturn;
        switch (position) {
            case 0:
                toReturn = mResources.getDrawable(R.drawable.photo1);
                break;
            case 1:
                toReturn = mResources.getDrawable(R.drawable.photo2);
                break;
            case 2:
                toReturn = mResources.getDrawable(R.drawable.photo3);
                break;
            case 3:
                toReturn = mResources.getDrawable(R.drawable.photo4);
                break;
            case 4:
                toReturn = mResources.getDrawable(R.drawable.photo5);
                break;
            case 5:
                toReturn = mResources.getDrawable(R.drawable.photo6);
                break;
            // Positions outside 0 to 5 fall back to the first photo.
            default:
                toReturn = mResources.getDrawable(R.drawable.photo1);
                break;
        }
        return toReturn;
    }

}
