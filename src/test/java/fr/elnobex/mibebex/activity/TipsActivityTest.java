/*
 * Tests the Tips tab list in several areas: date order, grouping by company and category, opening
 * a category and a tip, the back key, the my-companies filter, search with completion, refresh,
 * server failure, and JsonParser.parseTips on one tip. Each test posts tips through a fresh
 * session with unique texts, then starts the app and reads the list rows. byName() turns grouped
 * rows into short strings that compare easily.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stub.api.ApiServer;

public class TipsActivityTest extends TipsTestBase {

	/** Rows of a by-name list as "#company" or "category:count". */
	private static List<String> byName(List<HashMap<String, String>> rows) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			// A row with a "separator" key is a company header, written as "#" plus the name. Any
			// other row is a category line such as "Job:2".
			out.add(row.containsKey("separator") ? "#" + row.get("separator") : row.get("type") + ":" + row.get("count"));
		}
		return out;
	}

	@Test
	public void byDateThenByNameOpensCategoryAndBackReturns() throws Exception {
		String s = session(register("pw"), "pw");
		String acme = unique("acme"), bco = unique("Bco");
		String a = company(s, acme), b = company(s, bco);
		String t1 = unique("t"), t2 = unique("t"), t3 = unique("t"), t4 = unique("t");
		tip(s, a, "Job", t1);
		tip(s, b, "Job", t2);
		tip(s, a, "Colleagues", t3);
		tip(s, a, "Job", t4);
		TipsActivity tips = tipsTab(startApp(new Intent())).get();
		List<String> texts = column(rows(tips), "description");
		int p4 = texts.indexOf(t4);
		// Tips posted t1 to t4 must appear newest first, as t4, t3, t2, t1 in a row, starting at
		// t4. Tips from other tests may come before them.
		assertTrue(texts.toString(), p4 >= 0 && texts.subList(p4, p4 + 4).equals(Arrays.asList(t4, t3, t2, t1)));

		tips.findViewById(R.id.tips_bar_sort_btn).performClick();
		List<String> rows = byName(rows(tips));
		int sa = rows.indexOf("#" + acme);
		// acme has two Job tips (t1, t4) and one Colleagues tip (t3). These follow its header as
		// Job:2 then Colleagues:1.
		assertEquals(Arrays.asList("#" + acme, "Job:2", "Colleagues:1"), rows.subList(sa, sa + 3));
		// The names are "acme…" and "Bco…". A case-sensitive order would put "B" before "a";
		// ignoring case puts acme first.
		assertTrue("names sorted ignoring case", sa < rows.indexOf("#" + bco));

		View list = tips.findViewById(R.id.tips_list);
		// Row sa + 1 is acme's Job:2 line. Clicking it lists only those two tips, newest first:
		// t4, t1. Row 1 is then t1, whose detail intent carries its text, company and category.
		click(tips, sa + 1);
		assertEquals(Arrays.asList(t4, t1), column(rows(tips), "description"));
		click(tips, 1);
		Intent detail = shadowOf(tips).getNextStartedActivity();
		assertEquals(t1, detail.getStringExtra("description"));
		assertEquals(acme, detail.getStringExtra("company"));
		assertEquals("Job", detail.getStringExtra("title"));

		// In the category view, back is consumed and returns true. The same ListView object stays
		// in place, and the grouped rows are unchanged.
		assertTrue(tips.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertSame(list, tips.findViewById(R.id.tips_list));
		assertEquals(rows, byName(rows(tips)));
	}

	@Test
	public void myCompaniesNeedLoginAndGroupByName() throws Exception {
		String user = register("pw");
		String s = session(user, "pw");
		String zed = unique("Zed"), alpha = unique("alpha");
		String z = company(s, zed), a = company(s, alpha), other = company(s, unique("other"));
		// Sets the favourite companies to z and a as a comma-separated list, so "other" must not
		// appear under my companies.
		call("profileCompUpdate.php", "session_id=" + s + "&company=&com_Fav=" + z + "," + a);
		String t1 = unique("t"), t2 = unique("t"), t3 = unique("t"), t4 = unique("t"), t5 = unique("t");
		tip(s, z, "Job", t1);
		tip(s, a, "Job", t2);
		tip(s, other, "Job", t3);
		tip(s, z, "Colleagues", t4);
		tip(s, z, "Job", t5);
		TipsActivity tips = tipsTab(startApp(new Intent())).get();
		rows(tips);
		ToggleButton mine = (ToggleButton) tips.findViewById(R.id.tips_my_companies);
		mine.performClick();
		// While logged out, the my-companies click opens the connect dialog, leaves the toggle off
		// and keeps all-companies checked.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectDialog);
		assertFalse(mine.isChecked());
		assertTrue(((ToggleButton) tips.findViewById(R.id.tips_all_companies)).isChecked());

		login(tips, user, "pw");
		mine.performClick();
		// Only tips of z and a remain, newest first; t3 of "other" is left out.
		assertEquals(Arrays.asList(t5, t4, t2, t1), column(rows(tips), "description"));
		tips.findViewById(R.id.tips_bar_sort_btn).performClick();
		// alpha comes before Zed despite the capital Z, because names are grouped ignoring case.
		// Zed's Job:2 counts t1 and t5.
		assertEquals(Arrays.asList("#" + alpha, "Job:1", "#" + zed, "Job:2", "Colleagues:1"), byName(rows(tips)));
		// Row 3 is Zed's Job:2 line, so the list becomes t5, t1.
		click(tips, 3);
		assertEquals(Arrays.asList(t5, t1), column(rows(tips), "description"));
	}

	@Test
	public void searchEraseAndRefreshMenu() throws Exception {
		String s = session(register("pw"), "pw");
		String name = unique("Search");
		String c = company(s, name);
		String t1 = unique("t"), t2 = unique("t"), t3 = unique("t");
		tip(s, c, "Job", t1);
		tip(s, c, "Colleagues", t2);
		tip(s, company(s, unique("else")), "Job", t3);
		TipsActivity tips = tipsTab(startApp(new Intent())).get();
		rows(tips);
		AutoCompleteTextView search = (AutoCompleteTextView) tips.findViewById(R.id.tips_search_edit);
		ListAdapter names = search.getAdapter();
		int seen = 0;
		for (int i = 0; i < names.getCount(); i++) {
			// Counts entries equal to the company name. That company has two tips, yet it must be
			// listed once in the completion.
			seen += name.equals(names.getItem(i)) ? 1 : 0;
		}
		assertEquals("each company once in the completion", 1, seen);

		// A lowercase query still finds the company's two tips, newest first, and shows the cancel
		// button.
		search.setText(name.toLowerCase());
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(t2, t1), column(rows(tips), "description"));
		assertEquals(View.VISIBLE, tips.findViewById(R.id.tips_search_cancel).getVisibility());
		tips.findViewById(R.id.tips_search_cancel).performClick();
		assertTrue(column(rows(tips), "description").containsAll(Arrays.asList(t1, t2, t3)));
		assertEquals(View.GONE, tips.findViewById(R.id.tips_search_cancel).getVisibility());

		tips.findViewById(R.id.tips_bar_sort_btn).performClick();
		rows(tips);
		// The name without its last character still matches in grouped mode. The result is that
		// company's header with its two categories.
		search.setText(name.substring(0, name.length() - 1));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList("#" + name, "Colleagues:1", "Job:1"), byName(rows(tips)));

		String t4 = unique("t");
		tip(s, c, "Job", t4);
		tips.findViewById(R.id.tips_bar_sort_btn).performClick();
		// t4 was posted after the list loaded, so it stays hidden until the refresh menu item
		// reloads the data.
		assertFalse(column(rows(tips), "description").contains(t4));
		assertTrue(tips.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> column(rows(tips), "description").contains(t4));
	}

	@Test
	public void unreachableApiShowsErrorAndDisablesFilters() {
		MibebexActivity main = startApp(new Intent());
		// The server is stopped before the tab is created, so its first load fails. The test then
		// expects the error view, no wait view, and the sort and my-companies controls disabled.
		ApiServer.stop();
		try {
			TipsActivity tips = tipsTab(main).get();
			waitUntil(() -> tips.findViewById(R.id.tips_error).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, tips.findViewById(R.id.tips_wait).getVisibility());
			assertFalse(tips.findViewById(R.id.tips_bar_sort_btn).isEnabled());
			assertFalse(tips.findViewById(R.id.tips_my_companies).isEnabled());
		} finally {
			ApiServer.start();
		}
	}

	@Test
	public void parseTipsReadsEveryFieldAndRefusesAMissingOne() throws Exception {
		String s = session(register("pw"), "pw");
		String text = unique("t");
		tip(s, company(s, unique("P")), "Job", text);
		JSONObject list = call("latesttips.php", "mycompany=no&sort=date&" + place() + "&like_user=" + s)
				.getJSONArray("elements").getJSONObject(0);
		JSONObject tip = list.getJSONObject("1");
		assertEquals(text, tip.getString("description"));
		HashMap<String, String> parsed = new JsonParser().parseTips(tip);
		// parseTips must return all 17 keys, each equal to the JSON's string value. Once the
		// "UnLike" key is removed it returns null instead of a partial map.
		assertEquals(17, parsed.size());
		for (String key : parsed.keySet()) {
			assertEquals(key, tip.getString(key), parsed.get(key));
		}
		tip.remove("UnLike");
		assertNull(new JsonParser().parseTips(tip));
	}
}
