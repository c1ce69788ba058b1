/*
 * Drives the company chooser opened from the new-job form. It checks that favourites come first
 * under their header, followed by the others header, and that search ignores case. It also checks
 * that the add screen rejects a duplicate and that leaving it with back keeps the chooser open.
 * Finally, a real addition returns the new id through both screens and fills the form's company
 * row.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChooseCompanyActivityTest extends AppTestBase {

	/**
	 * Copies the adapter's items in order; the headers and company names are plain strings, so
	 * they compare directly against expected names.
	 */
	private static List<Object> items(ChooseCompanyActivity choose) {
		List<Object> items = new ArrayList<>();
		ListAdapter adapter = ((ListView) choose.findViewById(R.id.choose_company_list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	/**
	 * Opens the add screen from the chooser, submits the name, waits for the screen to finish and
	 * feeds its result back to the chooser. It returns the add screen so the caller can read its
	 * result code.
	 */
	private ChooseCompanyActivity.AddCompanyActivity add(ChooseCompanyActivity choose, String name) {
		choose.findViewById(R.id.choose_company_add_company).performClick();
		ChooseCompanyActivity.AddCompanyActivity add = next(choose, ChooseCompanyActivity.AddCompanyActivity.class);
		((EditText) add.findViewById(R.id.add_company_search)).setText(name);
		add.findViewById(R.id.add_company_validate).performClick();
		waitUntil(add::isFinishing);
		returnResult(add, choose);
		return add;
	}

	@Test
	public void favouritesOthersSearchAndAddACompany() throws Exception {
		MibebexActivity main = startApp(new Intent());
		JobsActivity jobs = openTab(main, R.string.jobs, JobsActivity.class);
		String user = loggedIn(jobs);
		String p = unique("q"), fav = "F" + p, other = "o" + p, created = "n" + p;
		// The favourite is saved on the account after the first login, so the second login below
		// is what stores it with the profile.
		api("profileCompUpdate.php", "&company=&com_Fav=" + company(fav));
		String otherId = company(other);
		login(jobs, user, "secret");
		jobs.findViewById(R.id.jobs_bar_new_job).performClick();
		NewJobActivity form = next(jobs, NewJobActivity.class);
		form.findViewById(R.id.new_job_company).performClick();
		ChooseCompanyActivity choose = next(form, ChooseCompanyActivity.class);
		waitUntil(() -> choose.findViewById(R.id.choose_company_wait).getVisibility() == View.GONE);
		String favourites = choose.getString(R.string.favorite_companies), others = choose.getString(R.string.other_companies);
		List<Object> items = items(choose);
		assertEquals(Arrays.asList(favourites, fav, others), items.subList(0, 3));
		// lastIndexOf(fav) == 1 means the favourite is not repeated among the other companies.
		assertTrue(items.contains(other) && items.lastIndexOf(fav) == 1);

		EditText search = choose.findViewById(R.id.choose_company_search_edit);
		search.setText(other.toUpperCase());
		// The upper-cased name still matches, so the search ignores case, and the favourites
		// section stays in place above the match.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(favourites, fav, others, other), items(choose));

		// Re-adding an existing name in different case ends the add screen with code -1 and a
		// duplicate toast, and the chooser stays open.
		assertEquals(-1, shadowOf(add(choose, other.toUpperCase())).getResultCode());
		assertEquals(choose.getString(R.string.new_company_doublon), ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());
		choose.findViewById(R.id.choose_company_add_company).performClick();
		leaveWithBack(choose, ChooseCompanyActivity.AddCompanyActivity.class);
		assertFalse("leaving the add screen with back keeps the chooser open", choose.isFinishing());
		int id = shadowOf(add(choose, created)).getResultCode();
		// A real addition instead returns the new company's id as its result code, larger than the
		// id of the company created earlier here.
		assertTrue(id > Integer.parseInt(otherId));
		assertTrue(choose.isFinishing());
		// The chooser finishes with that same id as its own result code, and the form turns it
		// back into the company name.
		assertEquals(id, shadowOf(choose).getResultCode());
		returnResult(choose, form);
		// The company row's second child is the text view that shows the chosen name.
		assertEquals(created, ((TextView) ((TableRow) form.findViewById(R.id.new_job_company)).getChildAt(1)).getText().toString());
	}
}
