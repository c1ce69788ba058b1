/*
 * Tests the jobs tab's list modes against the stub API: the default list orders jobs newest first,
 * the sort button groups jobs under company separators ordered by name, search narrows to one
 * company regardless of case, and "my companies" shows only favourites. The static helpers rows
 * and loaded are also used by the other job tests in this package.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class JobsActivityTest extends AppTestBase {

	/** The list rows: "#company" for a separator, else the job's position. */
	static List<String> rows(JobsActivity jobs) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = ((ListView) jobs.findViewById(R.id.jobs_list)).getAdapter();
		// Before the first load the list has no adapter, and rows then returns an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			if (row != null) {
				rows.add(row.containsKey("separator") ? "#" + row.get("separator") : (String) row.get("position"));
			}
		}
		return rows;
	}

	static void loaded(JobsActivity jobs) {
		waitUntil(() -> jobs.findViewById(R.id.jobs_list).getVisibility() == View.VISIBLE);
	}

	private void job(String company, String position) {
		// The insert reply must contain "YES", so a failed insert fails here instead of later as a
		// missing row.
		assertTrue(api("insertJobs.php", "&company_id=" + company + "&tendance=Hot&jobtype=0&deadline=2030-01-01&salary=1&position="
				+ position + "&industry=IT&job=x").toString().contains("YES"));
	}

	@Test
	public void listsByDateByNameSearchMyCompaniesAndRefresh() throws Exception {
		MibebexActivity main = startApp(new Intent());
		JobsActivity jobs = openTab(main, R.string.jobs, JobsActivity.class);
		loggedIn(jobs);
		loaded(jobs);
		// Company a starts with "B" and b with "a"; in plain char order "B" sorts before "a", so
		// expecting b's separator first shows that the name sort ignores case.
		String p = unique("p"), a = "B" + p, b = "a" + p, idA = company(a), idB = company(b);
		// The jobs are inserted in the order 1, 2, 3 with the same deadline.
		job(idA, p + 1);
		job(idB, p + 2);
		job(idA, p + 3);
		jobs.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		AutoCompleteTextView search = jobs.findViewById(R.id.jobs_search_edit);
		search.setText(a);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded(jobs);
		List<String> rows = rows(jobs);
		// The three jobs must appear newest first: p3, then p2, then p1.
		assertTrue(rows.toString(), rows.indexOf(p + 3) >= 0 && rows.indexOf(p + 3) < rows.indexOf(p + 2)
				&& rows.indexOf(p + 2) < rows.indexOf(p + 1));

		jobs.findViewById(R.id.jobs_bar_sort_btn).performClick();
		loaded(jobs);
		rows = rows(jobs);
		int at = rows.indexOf("#" + b);
		// In name mode a company's separator is followed directly by its jobs.
		assertEquals(Arrays.asList("#" + b, p + 2), rows.subList(at, at + 2));
		at = rows.indexOf("#" + a);
		assertTrue(at > rows.indexOf("#" + b));
		// Within company a, p3 comes before p1, keeping newest first inside a group.
		assertEquals(Arrays.asList("#" + a, p + 3, p + 1), rows.subList(at, at + 3));

		// The name is searched in upper case, and the result must be exactly b's separator and its
		// one job.
		search.setText(b.toUpperCase());
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList("#" + b, p + 2), rows(jobs));

		// Marks company b as a favourite through the API, so the "my companies" view holds only b
		// and its job.
		api("profileCompUpdate.php", "&company=&com_Fav=" + idB);
		jobs.findViewById(R.id.jobs_my_companies).performClick();
		loaded(jobs);
		assertEquals(Arrays.asList("#" + b, p + 2), rows(jobs));
	}
}
