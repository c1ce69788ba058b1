/*
 * Covers the login dialog opened from the home tab's bar button. A valid login stores the session,
 * username and favourite company in the session preferences, closes the dialog and relabels the
 * button. The tips list then shows a new tip once the tips activity resumes. An empty or wrong
 * password shows the auth error, keeps the dialog open and stores no session.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;
import fr.elnobex.mibebex.NetworkUtil;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ConnectDialogTest extends AppTestBase {

	private MibebexActivity mMain;
	private HomeActivity mHome;

	/**
	 * Keeps the main and home activities in fields so the tests can reach the tab host and home
	 * views afterwards. The dialog returned is the latest one Robolectric saw shown.
	 */
	private ConnectDialog openFromHomeBar() {
		mMain = startApp(new Intent());
		mHome = openTab(mMain, R.string.home, HomeActivity.class);
		mHome.findViewById(R.id.home_bar_btn).performClick();
		return (ConnectDialog) ShadowDialog.getLatestDialog();
	}

	private static void submit(ConnectDialog dialog, String username, String password) {
		((EditText) dialog.findViewById(R.id.home_connect_username)).setText(username);
		((EditText) dialog.findViewById(R.id.home_connect_password)).setText(password);
		dialog.findViewById(R.id.home_connect_validate).performClick();
	}

	/**
	 * Looks for a row whose "description" equals the given text; a list with no adapter yet counts
	 * as empty.
	 */
	private static boolean lists(ListView list, String description) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof HashMap && description.equals(((HashMap<?, ?>) item).get("description"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logInFromHomeBarStoresProfileAndRefreshesTips() throws Exception {
		String name = register("pw1"), tip = unique("tip");
		ConnectDialog dialog = openFromHomeBar();
		ActivityController<TipsActivity> tips = Robolectric.buildActivity(TipsActivity.class,
				shadowOf(shadowOf(mMain.getTabHost()).getSpecByTag(mMain.getString(R.string.tips))).getContentAsIntent()).setup();
		ListView list = (ListView) tips.get().findViewById(R.id.tips_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE);
		// A session from a direct login call creates the company and the tip, so the app's
		// preferences hold no session until the dialog is submitted.
		String s = NetworkUtil.postJsonData(mHome.getString(R.string.mibebex_api) + "apiLogin.php", new String[] {"username", "password"},
				new String[] {name, ConnectDialog.encryption("pw1")}).getJSONObject("elements").getString("session");
		String company = api("insertCompany.php", "&session_id=" + s + "&name=" + unique("co")).getJSONArray("elements").getString(0);
		api("insertTips.php", "&session_id=" + s + "&company_id=" + company + "&type=Salary&tip=" + tip);

		submit(dialog, name, "pw1");
		waitUntil(() -> prefs().contains("session"));
		assertEquals(name, prefs().getString("username", ""));
		// A new account has no favourite, which is stored as "0".
		assertEquals("0", prefs().getString("company_fav_1", ""));
		assertFalse(dialog.isShowing());
		assertEquals(mHome.getString(R.string.deconnexion), ((Button) mHome.findViewById(R.id.home_bar_btn)).getText().toString());
		// The new tip is missing until the tips screen is paused and resumed, which the next line
		// does so the screen loads again.
		assertFalse(lists(list, tip));
		tips.pause().resume();
		waitUntil(() -> lists(list, tip));
	}

	@Test
	public void emptyOrWrongPasswordShowsAuthError() {
		String name = register("pw2");
		ConnectDialog dialog = openFromHomeBar();
		View error = dialog.findViewById(R.id.home_connect_auth_err), wait = dialog.findViewById(R.id.home_connect_wait);
		// An empty password shows the error at once, and the wait view is never shown.
		submit(dialog, name, "");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, wait.getVisibility());
		// A wrong password goes to the server: the wait view shows, then hides when the reply
		// comes, leaving the error visible and the dialog open.
		submit(dialog, name, "bad");
		assertEquals(View.VISIBLE, wait.getVisibility());
		waitUntil(() -> wait.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(dialog.isShowing());
		assertFalse(prefs().contains("session"));
	}
}
