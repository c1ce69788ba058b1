/*
 * Runs the companies tab against the API server. It checks ordering by the rating of the category
 * shown in the ViewFlow, and name order in letter groups after the sort button. It checks search,
 * and refresh followed at once by search in the all, sorted and favourite views. It also checks
 * recovery after the server stops, and the smiley, comment and bar that each favourite panel shows
 * per category. The helpers read the adapter's rows, fake a horizontal swipe and look up the three
 * favourite panels by generated ids.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.taptwo.android.widget.ViewFlow;

import stub.api.ApiServer;

public class CompaniesActivityTest extends AppTestBase {

	/**
	 * A load counts as finished when the first wait view is gone.
	 */
	static void loaded(CompaniesActivity companies) {
		waitUntil(() -> companies.findViewById(R.id.companies_wait1).getVisibility() == View.GONE);
	}

	/** The list rows: the company maps, a separator as {"separator": letter}. */
	static List<Map<?, ?>> rows(CompaniesActivity companies) {
		List<Map<?, ?>> rows = new ArrayList<>();
		ListAdapter adapter = ((ListView) companies.findViewById(R.id.companies_list)).getAdapter();
		// Reading stops at the first null item, so null rows at the end are left out.
		for (int i = 0; i < adapter.getCount() && adapter.getItem(i) != null; i++) {
			rows.add((Map<?, ?>) adapter.getItem(i));
		}
		return rows;
	}

	private static List<Object> names(CompaniesActivity companies) {
		List<Object> names = new ArrayList<>();
		for (Map<?, ?> row : rows(companies)) {
			// Separators become "#" plus their letter, so a group header can't be mistaken for a
			// company name.
			names.add(row.containsKey("separator") ? "#" + row.get("separator") : row.get("name"));
		}
		return names;
	}

	/**
	 * Three events 10 ms apart move the pointer at y 20 from x 300 through 200 to 100, a 200-pixel
	 * leftward swipe. On the categories ViewFlow this steps to the next view.
	 */
	static void fling(View view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 300 - 100 * i, 20, 0));
		}
	}

	/**
	 * The panel ids are part_1_ to part_3_ plus a view name, and k is zero-based, so k 0 with
	 * "thumbnail" looks up part_1_thumbnail.
	 */
	private static <T extends View> T part(CompaniesActivity companies, int k, String view) {
		return companies.findViewById(companies.getResources().getIdentifier("part_" + (k + 1) + "_" + view, "id", "com.mibebex.main"));
	}

	@Test
	public void byRatingPerCategoryByNameInLetterGroupsSearchAndRefresh() throws Exception {
		MibebexActivity main = startApp(new Intent());
		CompaniesActivity companies = openTab(main, R.string.companies, CompaniesActivity.class);
		loggedIn(companies);
		loaded(companies);
		// "Kb…" and "ka…" share the letter K but differ in case, so they fall in one letter group,
		// and their order shows which rule each view sorts by.
		String p = unique(""), a = "Kb" + p, b = "ka" + p;
		// On the first view, a averages (5+1+1+1)/4 = 2 and b averages (2+4+2+2)/4 = 2.5, so b
		// leads. In the next category a's 5 beats b's 2. In management b's 4 beats a's 1.
		rate(company(a), "5||5||5||5", "1||1||1||1", "1||1||1||1", "1||1||1||1");
		rate(company(b), "2||2||2||2", "4||4||4||4", "2||2||2||2", "2||2||2||2");
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		loaded(companies);
		List<Object> names = names(companies);
		assertTrue(names.indexOf(b) >= 0 && names.indexOf(b) < names.indexOf(a));
		ViewFlow flow = companies.findViewById(R.id.companies_categories);
		// setSelection moves to the second view without a touch, and the fling below steps once
		// more, to position 2.
		flow.setSelection(1);
		names = names(companies);
		assertTrue(names.indexOf(a) < names.indexOf(b));
		fling(flow);
		assertEquals(2, flow.getSelectedItemPosition());
		assertEquals(companies.getString(R.string.management_category),
				((TextView) companies.findViewById(R.id.companies_indicator)).getText().toString());
		names = names(companies);
		assertTrue(names.indexOf(b) < names.indexOf(a));

		// Name order ignores case, so "ka…" comes before "Kb…". Both sit under one "#K" separator
		// with no other separator between them.
		companies.findViewById(R.id.companies_bar_sort_btn).performClick();
		names = names(companies);
		int from = names.indexOf(b), to = names.indexOf(a), sep = from;
		// Walks back from b to the nearest separator, which is the header of its group.
		while (!names.get(sep).toString().startsWith("#")) {
			sep--;
		}
		assertEquals("#K", names.get(sep));
		assertTrue(from < to && names.subList(sep + 1, to).stream().noneMatch(n -> n.toString().startsWith("#")));

		AutoCompleteTextView search = companies.findViewById(R.id.companies_search_edit);
		search.setText(b.toUpperCase());
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The upper-cased search matches only b, which is listed under its K separator.
		assertEquals(Arrays.asList("#K", b), names(companies));
	}

	@Test
	public void refreshAndSearchWhileLoadingInEveryViewAndRecoveryAfterAnError() throws Exception {
		MibebexActivity main = startApp(new Intent());
		CompaniesActivity companies = openTab(main, R.string.companies, CompaniesActivity.class);
		String user = loggedIn(companies);
		String name = unique("Rz"), id = company(name);
		rate(id, "3||3||3||3", "3||3||3||3", "3||3||3||3", "3||3||3||3");
		loaded(companies);
		// The search is submitted straight after the refresh, while the reload is still running.
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		AutoCompleteTextView search = companies.findViewById(R.id.companies_search_edit);
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded(companies);
		assertTrue(names(companies).contains(name));

		// The same refresh-then-load check is repeated in the sorted view and then in the
		// favourites view.
		companies.findViewById(R.id.companies_bar_sort_btn).performClick();
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		loaded(companies);
		assertTrue(names(companies).contains(name));

		api("profileCompUpdate.php", "&company=&com_Fav=" + id);
		login(companies, user, "secret");
		companies.findViewById(R.id.companies_my_companies).performClick();
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		loaded(companies);
		// The single favourite, rated 3 everywhere, fills the first panel with the title "name -
		// 3.0/5".
		assertEquals(name + " - 3.0/5", ((TextView) companies.findViewById(R.id.part_1_title)).getText().toString());

		companies.findViewById(R.id.companies_all_companies).performClick();
		// The server is restarted in finally, so a failing wait doesn't leave the later steps
		// without it.
		ApiServer.stop();
		try {
			companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			waitUntil(() -> companies.findViewById(R.id.companies_error).getVisibility() == View.VISIBLE);
		} finally {
			ApiServer.start();
		}
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		loaded(companies);
		assertEquals(View.GONE, companies.findViewById(R.id.companies_error).getVisibility());
		// After the error, a successful reload hides the error view and leaves both the sort
		// button and the search field enabled.
		assertTrue(companies.findViewById(R.id.companies_bar_sort_btn).isEnabled() && search.isEnabled());
	}

	@Test
	public void myCompaniesShowTheSmileyCommentAndBarOfTheirBand() throws Exception {
		MibebexActivity main = startApp(new Intent());
		CompaniesActivity companies = openTab(main, R.string.companies, CompaniesActivity.class);
		String user = loggedIn(companies);
		// The names u…, r…, e… run against alphabetical order, so panels 1 to 3 follow the order
		// of the saved favourites, not the order of the names.
		String p = unique("f"), f1 = company("u" + p), f2 = company("r" + p), f3 = company("e" + p);
		rate(f2, "1||1||1||1", "2||2||2||2", "3||3||3||3", "5||5||5||5");
		rate(f3, "1||1||1||2", "2||2||3||3", "3||4||4||4", "4||4||4||4");
		// The favourites are saved in this order, and logging in again loads them into the stored
		// profile.
		api("profileCompUpdate.php", "&company=&com_Fav=" + f1 + "," + f2 + "," + f3);
		login(companies, user, "secret");
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		loaded(companies);
		companies.findViewById(R.id.companies_my_companies).performClick();

		Resources res = companies.getResources();
		int[] arrays = {R.array.comments_general, R.array.comments_job, R.array.comments_management, R.array.comments_company,
				R.array.comments_colleagues};
		// Both rated companies fall in the same band in each category, so one expected smiley and
		// one comment index serve panels 2 and 3. The unrated first panel always shows smile_3 and
		// comment 0.
		int[] smiley = {R.drawable.smile_2, R.drawable.smile_4, R.drawable.smile_3, R.drawable.smile_2, R.drawable.smile_1};
		int[] comment = {2, 4, 3, 2, 1};
		// A bar is the rating times 100. f2's 1, 2, 3, 5 give 100 to 500, and its general value is
		// their mean, 2.75, so 275. f3's category means 1.25, 2.5, 3.75, 4 give 125 to 400, and
		// its general value is 2.875, shown as 288.
		int[][] bars = {{0, 0, 0, 0, 0}, {275, 100, 200, 300, 500}, {288, 125, 250, 375, 400}};
		ViewFlow flow = companies.findViewById(R.id.companies_categories);
		for (int c = 0; c < 5; c++) {
			flow.setSelection(c);
			String[] comments = res.getStringArray(arrays[c]);
			for (int k = 0; k < 3; k++) {
				ImageView image = part(companies, k, "thumbnail");
				String text = ((TextView) part(companies, k, "content")).getText().toString();
				int progress = ((ProgressBar) part(companies, k, "progress")).getProgress();
				assertEquals(c + "/" + k, k == 0 ? R.drawable.smile_3 : smiley[c], shadowOf(image.getDrawable()).getCreatedFromResId());
				assertEquals(c + "/" + k, comments[k == 0 ? 0 : comment[c]], text);
				assertEquals(c + "/" + k, bars[k][c], progress);
			}
		}
		// The loop ends on the colleagues view, so the title shows f3's rating there, 4.0, rather
		// than its general 2.875.
		assertEquals("e" + p + " - 4.0/5", ((TextView) companies.findViewById(R.id.part_3_title)).getText().toString());
	}
}
