/*
 * Fills in and posts the new-job form from the jobs tab. Each choice row opens a dialog and writes
 * the choice into its value cell. The test checks that an incomplete form is refused, including
 * after leaving the company chooser with back. It then checks that a complete form finishes with
 * RESULT_OK and that the reloaded jobs list holds the job with every field as stored. The helpers
 * press and choose drive the AlertDialogs and run the main looper so listener effects are visible
 * at once.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class NewJobActivityTest extends AppTestBase {

	private static TextView value(Activity form, int row) {
		// A form row's second child is its value cell.
		return (TextView) ((TableRow) form.findViewById(row)).getChildAt(1);
	}

	/** Clicks a form row and picks an item of its choice dialog. */
	private static void choose(Activity form, int row, int item) {
		form.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem selects the choice, and the positive button commits it to the row.
		shadowOf(dialog).clickOnItem(item);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses a dialog button; its listener runs from the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the posted listener before press returns, so callers can
		// assert on the form right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a company in ChooseCompanyActivity started by the given screen. */
	private void pickCompany(Activity form, String name) {
		ChooseCompanyActivity choose = next(form, ChooseCompanyActivity.class);
		// The chooser loads its companies asynchronously; its wait view is gone once the list is
		// filled.
		waitUntil(() -> choose.findViewById(R.id.choose_company_wait).getVisibility() == View.GONE);
		ListView list = choose.findViewById(R.id.choose_company_list);
		int at = 0;
		// Scans adapter items from position 0 until the company name matches.
		while (!name.equals(list.getAdapter().getItem(at))) {
			at++;
		}
		list.performItemClick(null, at, at);
		returnResult(choose, form);
	}

	@Test
	public void newJobFormPostsTheJobAndTheListReloads() throws Exception {
		MibebexActivity main = startApp(new Intent());
		JobsActivity jobs = openTab(main, R.string.jobs, JobsActivity.class);
		loggedIn(jobs);
		JobsActivityTest.loaded(jobs);
		String company = unique("c"), pos = unique("dev");
		company(company);
		jobs.findViewById(R.id.jobs_bar_new_job).performClick();
		NewJobActivity form = next(jobs, NewJobActivity.class);
		// The add button is found as the last child of the description field's parent rather than
		// by id.
		ViewGroup page = (ViewGroup) form.findViewById(R.id.new_job_desc).getParent();
		View add = page.getChildAt(page.getChildCount() - 1);
		add.performClick();
		// An empty form is refused with the all_fields_required alert and is not posted.
		assertEquals(form.getString(R.string.all_fields_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Job type item 1 is stored as jobtype "1"; tendance item 2 is stored as the tendance_hot
		// label.
		choose(form, R.id.new_job_jobtype, 1);
		choose(form, R.id.new_job_tendance, 2);
		// The first pass picks "not known" and the second types 1500, which is shown as "1500 EUR"
		// and replaces the earlier choice.
		for (String amount : new String[] {null, "1500"}) {
			form.findViewById(R.id.new_job_salary).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (amount == null) {
				dialog.findViewById(R.id.choose_salary_not_know).performClick();
			} else {
				((EditText) dialog.findViewById(R.id.choose_salary_amount)).setText(amount);
			}
			press(dialog, AlertDialog.BUTTON_NEUTRAL);
			assertEquals(amount == null ? form.getString(R.string.not_know) : "1500 EUR", value(form, R.id.new_job_salary).getText().toString());
		}
		form.findViewById(R.id.new_job_deadline).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 is March: it is shown as "09 Mar 2032" and
		// stored as "2032-03-09 00:00:00".
		picker.updateDate(2032, 2, 9);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("09 Mar 2032", value(form, R.id.new_job_deadline).getText().toString());
		value(form, R.id.new_job_position).setText(pos);
		value(form, R.id.new_job_industry).setText("Banking");
		((EditText) form.findViewById(R.id.new_job_desc)).setText("Great team");
		form.findViewById(R.id.new_job_company).performClick();
		// Leaving the chooser with back leaves the company unset, so the form is still incomplete.
		leaveWithBack(form, ChooseCompanyActivity.class);
		add.performClick();
		assertEquals("a chooser left with back chose no company", form.getString(R.string.all_fields_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(form.isFinishing());

		form.findViewById(R.id.new_job_company).performClick();
		pickCompany(form, company);
		assertEquals(company, value(form, R.id.new_job_company).getText().toString());
		add.performClick();
		// The post is asynchronous; the form finishes only after the server accepts the job.
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		returnResult(form, jobs);
		// The result is returned and then jobs is resumed, which reloads its list so the new job
		// can be read back.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(jobs);
		JobsActivityTest.loaded(jobs);
		ListView list = jobs.findViewById(R.id.jobs_list);
		Map<?, ?> job = (Map<?, ?>) list.getAdapter().getItem(JobsActivityTest.rows(jobs).indexOf(pos));
		// The expected values combine the company name, job type 1, the hot tendance label, the
		// salary, the full deadline timestamp, the industry and the description.
		assertEquals(company + "|1|" + form.getString(R.string.tendance_hot) + "|1500 EUR|2032-03-09 00:00:00|Banking|Great team",
				job.get("name") + "|" + job.get("jobtype") + "|" + job.get("tendance") + "|" + job.get("salary") + "|"
				+ job.get("date_deadline") + "|" + job.get("industry") + "|" + job.get("description"));
	}
}
