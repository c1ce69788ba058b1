/*
 * Tests the home tab's news feed against the stub API server. Tips, jobs and the logged-in member
 * are inserted or created through the API, then located in the feed as HashMap rows by a unique
 * field value, so the assertions do not depend on feed order. Job and tip rows open their detail
 * screens, and the report and like flows are checked there. Other tests cover the error states for
 * a failed API call and for a missing network, the required fields of JsonParser.parseLatest, and
 * logging out from the home bar.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;
import fr.elnobex.mibebex.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.api.ApiServer;

public class HomeActivityTest extends AppTestBase {

	/**
	 * Opens the home tab and blocks until the news list is visible, which is when the feed has
	 * loaded; tests that need rows use this helper rather than openTab alone.
	 */
	private HomeActivity home(MibebexActivity main) {
		HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
		waitUntil(() -> home.findViewById(R.id.home_list).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Position of the news row whose field has the given value. */
	private static int row(ListView list, String key, String value) {
		// Scans every adapter position and skips items that are not HashMaps; it throws instead of
		// returning -1, so a missing value fails with that value in the message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof HashMap && value.equals(((HashMap<?, ?>) item).get(key))) {
				return i;
			}
		}
		throw new AssertionError(value + " not in the news");
	}

	private static HashMap<?, ?> item(ListView list, String key, String value) {
		return (HashMap<?, ?>) list.getAdapter().getItem(row(list, key, value));
	}

	private static String title(ListView list, int position) {
		// Renders a fresh row view with no convertView and reads its second child as the title, so
		// this relies on the row layout keeping the title TextView at index 1.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(1)).getText().toString();
	}

	private static void click(ListView list, int position) {
		// Builds a row view for the click and passes the position as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void newsRowsOpenJobAndTipDetails() throws Exception {
		MibebexActivity main = startApp(new Intent());
		// unique values keep rows left by other tests from matching; company(...) returns the id
		// that the insert calls send as company_id.
		String author = loggedIn(main), tip = unique("tip"), position = unique("pos"), company = company(unique("co"));
		api("insertTips.php", "&company_id=" + company + "&type=Salary&tip=" + tip);
		api("insertJobs.php", "&company_id=" + company + "&tendance=up&jobtype=1&deadline=2030-01-02&salary=900&position=" + position
				+ "&industry=IT&job=d");
		// The first element returned by getJobs is taken as the job just inserted; its id must
		// equal the id that the report screen later receives.
		String jobId = api("getJobs.php", "").getJSONArray("elements").getJSONObject(0).getString("id_job");
		HomeActivity home = home(main);
		ListView list = (ListView) home.findViewById(R.id.home_list);

		HashMap<?, ?> t = item(list, "description", tip), j = item(list, "position", position);
		assertEquals("tips", t.get("type"));
		assertEquals("0", t.get("LikeCount"));
		assertEquals("jobs", j.get("type"));
		assertEquals("900", j.get("salary"));
		assertEquals("member", item(list, "username", author).get("type"));
		// The author's member row is disabled in the adapter, so it cannot be clicked like the tip
		// and job rows.
		assertFalse(list.getAdapter().isEnabled(row(list, "username", author)));
		assertEquals("Salary", title(list, row(list, "description", tip)));
		assertEquals(position, title(list, row(list, "position", position)));
		// A member row's title is the member label, a space, and the username.
		assertEquals(home.getString(R.string.member) + " " + author, title(list, row(list, "username", author)));

		click(list, row(list, "position", position));
		JobDetailActivity job = next(home, JobDetailActivity.class);
		assertEquals(position, ((TextView) ((ViewGroup) job.findViewById(R.id.home_job_detail_position)).getChildAt(1)).getText().toString());
		ArrayList<View> share = new ArrayList<>();
		job.getWindow().getDecorView().findViewsWithText(share, job.getString(R.string.share), View.FIND_VIEWS_WITH_TEXT);
		share.get(0).performClick();
		// The share dialog's report entry starts ReportActivity with the job's id and the type
		// "job".
		ShadowDialog.getLatestDialog().findViewById(R.id.report).performClick();
		Intent report = shadowOf(job).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(jobId, report.getStringExtra("id"));
		assertEquals("job", report.getStringExtra("type"));

		click(list, row(list, "description", tip));
		// A tip row starts its detail for a result with request code 58, and the test builds
		// TipDetailActivity from that intent by hand.
		ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(58, forResult.requestCode);
		TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class, forResult.intent).setup().get();
		detail.findViewById(R.id.home_tip_detail_like_btn).performClick();
		// The like request is asynchronous, so the test polls until the detail activity has set a
		// positive result code.
		waitUntil(() -> shadowOf(detail).getResultCode() > 0);
		// Handing that result back to home makes it reload the feed; the wait below passes once
		// the tip's LikeCount reads "1" instead of "0".
		shadowOf(home).receiveResult(forResult.intent, shadowOf(detail).getResultCode(), null);
		waitUntil(() -> "1".equals(item(list, "description", tip).get("LikeCount")));
	}

	@Test
	public void apiFailureShowsErrorAndNoNetworkShowsAlert() {
		MibebexActivity main = startApp(new Intent());
		// With the API server stopped, the feed request fails; the finally block restarts the
		// server so the rest of this test and later tests can reach it.
		ApiServer.stop();
		try {
			HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
			waitUntil(() -> home.findViewById(R.id.home_error).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, home.findViewById(R.id.home_wait).getVisibility());
		} finally {
			ApiServer.start();
		}
		// With no active default network, opening the tab shows the internet_error alert without
		// loading, so the wait view stays visible and the list stays gone.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(home.getString(R.string.internet_error), shadowOf(alert).getMessage().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_wait).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_list).getVisibility());
	}

	@Test
	public void parseLatestNeedsEveryFieldOfItsType() throws Exception {
		JsonParser parser = new JsonParser();
		// This member item lacks a username, so parseLatest returns null.
		JSONObject member = new JSONObject("{\"id\":\"1\",\"avatar\":\"\",\"image_url\":\"\",\"date\":\"d\",\"subscription\":\"s\",\"type\":\"member\"}");
		assertNull(parser.parseLatest(member));
		// JSONObject.put returns the same object, so each later call sees every field added before
		// it.
		assertEquals("u", parser.parseLatest(member.put("username", "u")).get("username"));
		// jobs and tips items need fields that this object lacks, so both types give null.
		assertNull(parser.parseLatest(member.put("type", "jobs")));
		assertNull(parser.parseLatest(member.put("type", "tips")));
		// A type other than member, jobs or tips is accepted with these fields and gives a
		// six-entry map.
		assertEquals(6, parser.parseLatest(member.put("type", "other")).size());
		// Removing date makes even that type fail, so date is required there as well.
		member.remove("date");
		assertNull(parser.parseLatest(member));
	}

	@Test
	public void logOutFromHomeBarClearsSession() {
		MibebexActivity main = startApp(new Intent());
		loggedIn(main);
		// The session id is kept before logging out so the server can be asked about it
		// afterwards.
		String session = prefs().getString("session", "");
		HomeActivity home = home(main);
		Button bar = (Button) home.findViewById(R.id.home_bar_btn);
		// When logged in, the bar button shows the deconnexion label, and clicking it asks for
		// confirmation first.
		assertEquals(home.getString(R.string.deconnexion), bar.getText().toString());
		bar.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.confirm_deconnexion), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> bar.getText().toString().equals(home.getString(R.string.connexion)));
		// Confirming clears every stored preference, not only the session.
		assertTrue(prefs().getAll().isEmpty());
		// getScore answers "NULL" for the old session id, which shows the logout also ended the
		// session on the server.
		assertEquals("NULL", api("getScore.php", "&session_id=" + session).optString("score"));
	}
}
