package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tips data on the API stand-in and the steps the tips tests share. */
public abstract class TipsTestBase extends AppTestBase {

	/** Opens a session of an account without the screens. */
	protected String session(String username, String password) throws JSONException {
		// ConnectDialog.encryption is applied here, so callers pass the plain password.
		return call("apiLogin.php", "username=" + username + "&password=" + ConnectDialog.encryption(password))
				.getJSONObject("elements").getString("session");
	}

	/** Adds a company; returns its id. */
	protected String company(String session, String name) throws JSONException {
		return call("insertCompany.php", "session=" + session + "&" + place() + "&size=&company=&name=" + name)
				.getJSONArray("elements").getString(0);
	}

	/**
	 * Fails the test unless the reply contains YES. This script takes the session as session_id,
	 * not session.
	 */
	protected void tip(String session, String companyId, String type, String text) {
		JSONObject reply = call("insertTips.php", "build=pro&" + place() + "&session_id=" + session
				+ "&company_id=" + companyId + "&type=" + type + "&tip=" + text);
		assertTrue(String.valueOf(reply), reply.toString().contains("YES"));
	}

	/** The Tips tab's activity, kept with its controller for pause / resume. */
	protected ActivityController<TipsActivity> tipsTab(MibebexActivity main) {
		// The tab is found by its label, so the tag must stay the R.string.tips text.
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(main.getString(R.string.tips));
		// setup() takes the activity through create, start and resume, so callers may pause and
		// resume it through the controller.
		return Robolectric.buildActivity(TipsActivity.class, shadowOf(spec).getContentAsIntent()).setup();
	}

	/** The rows of the tips list once it shows. */
	@SuppressWarnings("unchecked")
	protected static List<HashMap<String, String>> rows(Activity screen) {
		waitUntil(() -> screen.findViewById(R.id.tips_list).getVisibility() == View.VISIBLE);
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.tips_list)).getAdapter();
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// No adapter gives an empty list. Null items are skipped, so indexes here drift from list
		// positions after any null item.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				rows.add((HashMap<String, String>) adapter.getItem(i));
			}
		}
		return rows;
	}

	protected static List<String> column(List<HashMap<String, String>> rows, String key) {
		List<String> values = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			values.add(row.get(key));
		}
		return values;
	}

	/** Clicks a row of the screen's tips list as the user does. */
	protected static void click(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.tips_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the detail of the tip with this text from the tips list. */
	protected TipDetailActivity openTip(TipsActivity tips, String text) {
		// A text not in the list gives position -1. With duplicates, the first match opens.
		click(tips, column(rows(tips), "description").indexOf(text));
		return next(tips, TipDetailActivity.class);
	}

	/** The view showing the given string (buttons without an id). */
	protected static View withText(View root, String text) {
		// Depth first, in child order. The whole text must match exactly.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static View withText(Activity screen, int text) {
		return withText(screen.getWindow().getDecorView(), screen.getString(text));
	}

	protected static void resumeWithResult(ActivityController<?> caller, Activity callee) {
		// The result goes in before resume(), as Android calls onActivityResult before onResume.
		returnResult(callee, caller.get());
		caller.resume();
	}
}
