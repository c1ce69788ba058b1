/*
 * Shows a rated company's average scores from string intent extras and opens
 * RatingSubDetailActivity for a tapped category. onCreate fills five rating bars from "rate_avg"
 * through "rate_avg4" and makes the four category rows clickable. onClick maps the tapped row to
 * the matching numbered "sub_categories" and "category" extras and passes them on with the name.
 */
package fr.elnobex.mibebex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibebex.main.R;

public class RatingDetailActivity extends Activity implements View.OnClickListener
{
    /**
     * Category codes "1" to "4", the same strings RatingSubDetailActivity tests its "category"
     * extra against.
     */
    public static final String JOB = "1";
    public static final String MANAGEMENT = "2";
    public static final String COMPANY = "3";
    public static final String COLLEGUES = "4";

    private Bundle mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_detail);

        TextView subtitle = (TextView) findViewById(R.id.rating_detail_subtitle);
        // The subtitle belongs to the sub-detail screen, which reuses this layout and hides the
        // general row instead.
        subtitle.setVisibility(RelativeLayout.GONE);

        // Each rate_avg extra must be a numeric string such as "3.5"; a null or non-numeric value
        // makes Float.parseFloat throw.
        mParams = getIntent().getExtras();
        TextView title = (TextView) findViewById(R.id.rating_detail_title);

        title.setText(mParams.getString("name"));
        RatingBar general = (RatingBar) findViewById(R.id.rating_detail_general_rate);
        general.setRating(Float.parseFloat(mParams.getString("rate_avg")));
        RatingBar job = (RatingBar) findViewById(R.id.rating_detail_job_rate);
        job.setRating(Float.parseFloat(mParams.getString("rate_avg1")));
        RatingBar management = (RatingBar) findViewById(R.id.rating_detail_management_rate);
        management.setRating(Float.parseFloat(mParams.getString("rate_avg2")));
        RatingBar company = (RatingBar) findViewById(R.id.rating_detail_company_rate);
        company.setRating(Float.parseFloat(mParams.getString("rate_avg3")));
        RatingBar colleagues = (RatingBar) findViewById(R.id.rating_detail_colleagues_rate);
        colleagues.setRating(Float.parseFloat(mParams.getString("rate_avg4")));

        RelativeLayout jobLayout = (RelativeLayout) findViewById(R.id.rating_detail_job);
        jobLayout.setOnClickListener(this);
        RelativeLayout managementLayout = (RelativeLayout) findViewById(R.id.rating_detail_management);
        managementLayout.setOnClickListener(this);
        RelativeLayout companyLayout = (RelativeLayout) findViewById(R.id.rating_detail_company);
        companyLayout.setOnClickListener(this);
        RelativeLayout collagueslayout = (RelativeLayout) findViewById(R.id.rating_detail_colleagues);
        collagueslayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent i = new Intent(this, RatingSubDetailActivity.class);

        // The row id picks the extras suffix: for example, the management row sends
        // sub_categories2 as "rate" and category2 as "category". The default sends four zero
        // scores in the same "||"-separated form, with an empty category.
        switch (v.getId())
        {
            case R.id.rating_detail_job:
                i.putExtra("rate", mParams.getString("sub_categories1"));
                i.putExtra("category", mParams.getString("category1"));
                break;

            case R.id.rating_detail_management:
                i.putExtra("rate", mParams.getString("sub_categories2"));
                i.putExtra("category", mParams.getString("category2"));
                break;

            case R.id.rating_detail_company:
                i.putExtra("rate", mParams.getString("sub_categories3"));
                i.putExtra("category", mParams.getString("category3"));
                break;

            case R.id.rating_detail_colleagues:
                i.putExtra("rate", mParams.getString("sub_categories4"));
                i.putExtra("category", mParams.getString("category4"));
                break;
                
            default:
                i.putExtra("rate", "0||0||0||0");
                i.putExtra("category", "");
        }
        // The name goes along so the sub-detail screen can show it as its title.
        i.putExtra("name", mParams.getString("name"));

        startActivity(i);
    }
}
