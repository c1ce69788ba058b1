/*
 * Reuses the rating_detail layout to show the four sub-scores of a single category. The "category"
 * extra picks the label array and subtitle, and the "rate" extra is split on "||" into four
 * numbers that fill the four rows in order. The general row is hidden, and the row views keep
 * their detail-screen ids even though they now show sub-categories.
 */
package fr.elnobex.mibebex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibebex.main.R;

public class RatingSubDetailActivity extends Activity
{
    private Bundle mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_detail);

        RelativeLayout general = (RelativeLayout) findViewById(R.id.rating_detail_general);
        // Only the four sub-score rows apply here, so the overall rating row is hidden.
        general.setVisibility(RelativeLayout.GONE);

        mParams = getIntent().getExtras();
        String category = mParams.getString("category");
        String[] subtitles = null;
        String subtitle = "";

        // The "category" extra must be present. An unknown code gives four null labels and an
        // empty subtitle.
        if (category.equals("1"))
        {
            subtitles = getResources().getStringArray(R.array.sub_categories_job);
            subtitle = getResources().getString(R.string.job_category);
        }
        else if (category.equals("2"))
        {
            subtitles = getResources().getStringArray(R.array.sub_categories_management);
            subtitle = getResources().getString(R.string.management_category);
        }
        else if (category.equals("3"))
        {
            subtitles = getResources().getStringArray(R.array.sub_categories_company);
            subtitle = getResources().getString(R.string.company_category);
        }
        else if (category.equals("4"))
        {
            subtitles = getResources().getStringArray(R.array.sub_categories_colleagues);
            subtitle = getResources().getString(R.string.colleagues_category);
        }else
        {
            subtitles = (new String[4]);
            subtitle = "";
        }

        // Example: "4||3.5||2||5" splits into "4", "3.5", "2" and "5". There must be at least four
        // numeric parts or the row code below throws; the default "0||0||0||0" meets this.
        String[] rates = mParams.getString("rate").split("\\|\\|");

        TextView title = (TextView) findViewById(R.id.rating_detail_title);
        title.setText(mParams.getString("name"));

        TextView sub = (TextView) findViewById(R.id.rating_detail_subtitle);
        sub.setText(subtitle);

        // In each row, child 0 is the RatingBar and child 1 the label, and the label array must
        // have at least four entries.
        RelativeLayout job = (RelativeLayout) findViewById(R.id.rating_detail_job);
        ((RatingBar) job.getChildAt(0)).setRating(Float.parseFloat(rates[0]));
        ((TextView) job.getChildAt(1)).setText(subtitles[0]);
        job.getChildAt(1).setSelected(true);

        RelativeLayout management = (RelativeLayout) findViewById(R.id.rating_detail_management);
        ((RatingBar) management.getChildAt(0)).setRating(Float.parseFloat(rates[1]));
        ((TextView) management.getChildAt(1)).setText(subtitles[1]);
        management.getChildAt(1).setSelected(true);

        RelativeLayout company = (RelativeLayout) findViewById(R.id.rating_detail_company);
        ((RatingBar) company.getChildAt(0)).setRating(Float.parseFloat(rates[2]));
        ((TextView) company.getChildAt(1)).setText(subtitles[2]);
        company.getChildAt(1).setSelected(true);

        RelativeLayout colleagues = (RelativeLayout) findViewById(R.id.rating_detail_colleagues);
        ((RatingBar) colleagues.getChildAt(0)).setRating(Float.parseFloat(rates[3]));
        ((TextView) colleagues.getChildAt(1)).setText(subtitles[3]);
        colleagues.getChildAt(1).setSelected(true);
    }
}
