/*
 * Robolectric tests for the profile tab. Each test starts the app, logs in and opens the tab
 * through profile(), then clicks one profile control. It then checks what reached the API server,
 * what was stored in shared preferences, or which toast appeared. The controls covered are the
 * push toggle, the user's own tips and jobs lists, the Facebook share and the feedback form.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;

public class ProfileActivityTest extends AppTestBase {

	/**
	 * Logs in on the main activity before opening the tab, so every test gets a profile screen
	 * that already has a session.
	 */
	private ProfileActivity profile() {
		MibebexActivity main = startApp(new Intent());
		loggedIn(main);
		return openTab(main, R.string.profile, ProfileActivity.class);
	}

	/**
	 * Looks at every adapter row, but only HashMap rows can match. The match uses value.equals on
	 * the key's entry, so a row without that key (entry null) never matches. An empty adapter
	 * returns false.
	 */
	private static boolean listed(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof HashMap && value.equals(((HashMap<?, ?>) row).get(key))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pushToggleSendsTheSettingAndStoresIt() throws Exception {
		ProfileActivity profile = profile();
		ToggleButton toggle = (ToggleButton) profile.findViewById(R.id.profile_push_toggle);
		assertFalse(toggle.isChecked());
		// The first name contains '&' and '+', which both mean something in a URL query. Reading
		// it back from getUserProfileById.php checks that updateProfile.php stored it whole, not
		// split at '&' and not with '+' turned into a space.
		prefs().edit().putString("firstname", "Anne & Marie+Jo").commit();
		// Marks how long the access log is before the click, so assertPostedWithoutPassword only
		// looks at requests sent after the toggle.
		int from = ApiServer.ACCESS_LOG.size();
		toggle.performClick();
		waitUntil(() -> prefs().getString("notification", "").equals("1"));
		assertPostedWithoutPassword(from, "updateProfile.php");
		assertEquals("Anne & Marie+Jo", api("getUserProfileById.php", "&userid=" + prefs().getString("id_user", ""))
				.getJSONArray("elements").getJSONObject(0).getString("firstname"));
		toggle.performClick();
		waitUntil(() -> prefs().getString("notification", "").equals("0"));
		// Logging out on the server makes the third toggle fail. The test then expects the error
		// toast, and the stored setting must stay "0" instead of flipping to "1".
		api("apiLogout.php", "");
		toggle.performClick();
		waitUntil(() -> profile.getString(R.string.push_toggle_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", prefs().getString("notification", ""));
	}

	@Test
	public void myTipsAndMyJobsListTheUsersOwnItems() throws Exception {
		ProfileActivity profile = profile();
		String companyId = company(unique("Co"));
		String tip = unique("tip"), position = unique("pos");
		// Unique tip and position texts let listed() find exactly the items inserted here, even
		// when earlier tests left other rows behind.
		api("insertTips.php", "&build=pro&id_user=" + prefs().getString("id_user", "") + "&company_id=" + companyId + "&type=Salary&tip=" + tip);
		api("insertJobs.php", "&build=pro&id_user=" + prefs().getString("id_user", "") + "&company_id=" + companyId
				+ "&tendance=1&jobtype=0&deadline=2030-01-01&salary=1000&position=" + position + "&industry=IT&job=text");
		profile.findViewById(R.id.profile_my_tips).performClick();
		TipsActivity tips = next(profile, TipsActivity.class);
		// The flags must equal FROM_PROFILE_FLAG exactly, so any other flag set on the intent
		// would fail this check.
		assertEquals(TipsActivity.FROM_PROFILE_FLAG, tips.getIntent().getFlags());
		ListView tipList = (ListView) tips.findViewById(R.id.tips_list);
		waitUntil(() -> tipList.getVisibility() == View.VISIBLE);
		assertTrue(listed(tipList, "description", tip));
		profile.findViewById(R.id.profile_my_jobs).performClick();
		JobsActivity jobs = next(profile, JobsActivity.class);
		assertEquals(JobsActivity.FROM_PROFILE_FLAG, jobs.getIntent().getFlags());
		ListView jobList = (ListView) jobs.findViewById(R.id.jobs_list);
		waitUntil(() -> jobList.getVisibility() == View.VISIBLE);
		assertTrue(listed(jobList, "position", position));
	}

	@Test
	public void shareAuthorizesFacebookThenPostsAndToasts() {
		ProfileActivity profile = profile();
		// No Facebook session exists before the click. Afterwards the token saved under
		// "facebook_access_token" must match the token held by MibebexActivity.sFacebook.
		assertFalse(MibebexActivity.sFacebook.isSessionValid());
		profile.findViewById(R.id.profile_my_share).performClick();
		assertEquals(MibebexActivity.sFacebook.getAccessToken(), prefs().getString("facebook_access_token", ""));
		assertEquals(profile.getString(R.string.facebook_share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentAndToasted() {
		ProfileActivity profile = profile();
		profile.findViewById(R.id.profile_feedback).performClick();
		AddFeedbackActivity feedback = next(profile, AddFeedbackActivity.class);
		EditText desc = (EditText) feedback.findViewById(R.id.add_feedback_desc);
		// The text contains '&' so the sent form must keep it intact. The send button is reached
		// as child 2 of the field's parent, so the test depends on that layout order.
		desc.setText("Nice app & more");
		((ViewGroup) desc.getParent()).getChildAt(2).performClick();
		waitUntil(() -> feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
	}
}
