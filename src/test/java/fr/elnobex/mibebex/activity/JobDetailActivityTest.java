/*
 * Posts a job for a new company through the API, refreshes the jobs tab and opens that job from
 * its list. The detail table is then checked field by field: the job type as a resource label, the
 * URL-decoded salary and description, the deadline as "20 May 2031", and the author's username.
 * The bar's second child must open a ShareDialog, and tapping the author must start
 * OtherUserProfile with the stored id_user.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class JobDetailActivityTest extends AppTestBase {

	private static String value(JobDetailActivity detail, int row) {
		// Each detail field is a TableRow whose second child holds the value.
		return ((TextView) ((TableRow) detail.findViewById(row)).getChildAt(1)).getText().toString();
	}

	@Test
	public void internshipFromJobsTabShowsItsFieldsShareAndAuthor() throws Exception {
		MibebexActivity main = startApp(new Intent());
		JobsActivity jobs = openTab(main, R.string.jobs, JobsActivity.class);
		String user = loggedIn(jobs);
		String pos = unique("intern"), company = unique("c");
		// The parameters are form-encoded, so "900+EUR" and "Write+tests" arrive and are shown
		// with spaces.
		api("insertJobs.php", "&company_id=" + company(company) + "&tendance=Hot&jobtype=1&deadline=2031-05-20&salary=900+EUR&position="
				+ pos + "&industry=IT&job=Write+tests");
		// The refresh menu item reloads the list so the new job appears; loaded waits for the list
		// before rows are read.
		jobs.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		JobsActivityTest.loaded(jobs);
		int at = JobsActivityTest.rows(jobs).indexOf(pos);
		((ListView) jobs.findViewById(R.id.jobs_list)).performItemClick(null, at, at);
		JobDetailActivity detail = next(jobs, JobDetailActivity.class);

		assertEquals(detail.getString(R.string.jobtype_1), value(detail, R.id.home_job_detail_jobtype));
		assertEquals(company, value(detail, R.id.home_job_detail_company));
		assertEquals(pos, value(detail, R.id.home_job_detail_position));
		assertEquals("900 EUR", value(detail, R.id.home_job_detail_salary));
		assertEquals("Hot", value(detail, R.id.home_job_detail_tendance));
		// The deadline sent as 2031-05-20 is shown as day, short English month and year.
		assertEquals("20 May 2031", value(detail, R.id.home_job_detail_deadline));
		assertEquals(user, value(detail, R.id.home_job_detail_name));
		assertEquals("Write tests", ((TextView) detail.findViewById(R.id.home_job_detail_desc)).getText().toString());

		((ViewGroup) detail.findViewById(R.id.home_job_detail_bar)).getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		detail.findViewById(R.id.home_job_detail_name).performClick();
		Intent profile = shadowOf(detail).getNextStartedActivity();
		assertEquals(OtherUserProfile.class.getName(), profile.getComponent().getClassName());
		// The "?" default makes this fail if id_user was never stored at login.
		assertEquals(prefs().getString("id_user", "?"), profile.getStringExtra("userId"));
	}
}
