/*
 * Shows the details of one job offer, taken from the intent extras that the home news list puts in
 * when a job is clicked. onCreate keeps those extras in mParams and writes each value into the
 * second child of its table row. The share dialog and the author profile launch read the same
 * bundle later, and results from other activities go to the shared Facebook session object.
 */
package fr.elnobex.mibebex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;

public class JobDetailActivity extends Activity {

    /**
     * Filled in onCreate and read by openShareDialog and launchDetail, so those click handlers
     * rely on onCreate having run first.
     */
    private Bundle mParams;

    /** Init the activity */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_job_detail);

        mParams = getIntent().getExtras();

        TableRow tr = (TableRow) findViewById(R.id.home_job_detail_date);
        // Each row shows its value in the child at index 1, so the layout must keep that order.
        TextView txt = (TextView) tr.getChildAt(1);
        txt.setText(DateUtil.parseDate(mParams.getString("date")));

        tr = (TableRow) findViewById(R.id.home_job_detail_name);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(mParams.getString("jobs_username"));

        tr = (TableRow) findViewById(R.id.home_job_detail_company);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(mParams.getString("company"));

        tr = (TableRow) findViewById(R.id.home_job_detail_position);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(mParams.getString("position"));

        tr = (TableRow) findViewById(R.id.home_job_detail_salary);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(mParams.getString("salary"));

        tr = (TableRow) findViewById(R.id.home_job_detail_jobtype);
        txt = (TextView) tr.getChildAt(1);
        // Values other than 0 or 1 leave the row as it is in the layout.
        switch (Integer.parseInt(mParams.getString("jobtype"))) {
        case 0:
            txt.setText(R.string.jobtype_0);
            break;
        case 1:
            txt.setText(R.string.jobtype_1);
        }

        tr = (TableRow) findViewById(R.id.home_job_detail_tendance);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(mParams.getString("tendance"));

        tr = (TableRow) findViewById(R.id.home_job_detail_deadline);
        txt = (TextView) tr.getChildAt(1);
        txt.setText(DateUtil.parseDate(mParams.getString("date_deadline")));

        txt = (TextView) findViewById(R.id.home_job_detail_desc);
        txt.setText(mParams.getString("description"));
    }

    /**
     * Forward the result to the Facebook session
     * 
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data The intent with datas
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result, whatever its request code, is passed to the Facebook object kept on
    	// MibebexActivity.
    	MibebexActivity.sFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /** Open the share dialog */
    public void openShareDialog(View v) {
        // This writes into the activity's own bundle, so later shares see "type" too; repeat calls
        // overwrite the same key.
        mParams.putString("type", "job");
        ShareDialog shareDialog = new ShareDialog(this, mParams);
        shareDialog.show();
    }
    
    /** Open the profile of the job's author */
    public void launchDetail(View v) {
    	Intent detail = new Intent(this, OtherUserProfile.class);
    	// The home list stores this id under "jobs_userId" and passes it here as "userId".
    	detail.putExtra("userId", mParams.getString("userId"));
    	detail.putExtra("username", mParams.getString("jobs_username"));
    	Log.d("userId", " " +  mParams.getString("userId"));
    	startActivity(detail);
    }
}
