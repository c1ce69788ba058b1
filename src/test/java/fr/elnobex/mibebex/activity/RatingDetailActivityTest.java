/*
 * Tests the company rating detail screen and its per-category sub-detail screen. open() creates a
 * uniquely named company, optionally rates it, refreshes the Companies tab, finds that company's
 * row by name, clicks it and returns the detail screen it opened. bars() reads the general bar and
 * the four category bars into one array, which the tests compare with expected averages.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class RatingDetailActivityTest extends AppTestBase {

	/**
	 * Containers for the category bars, in the order bars() fills slots 1 to 4. Each container
	 * holds its RatingBar as child 0.
	 */
	private static final int[] BARS = {R.id.rating_detail_job, R.id.rating_detail_management, R.id.rating_detail_company,
			R.id.rating_detail_colleagues};

	/** Opens the company from the Companies tab's list. */
	private RatingDetailActivity open(String... rates) throws Exception {
		MibebexActivity main = startApp(new Intent());
		CompaniesActivity companies = openTab(main, R.string.companies, CompaniesActivity.class);
		loggedIn(companies);
		String name = unique("d"), id = company(name);
		if (rates.length > 0) {
			rate(id, rates);
		}
		// The refresh makes the list pick up the company just created. The loop then walks the
		// rows until the name matches, and throws once past the end if the name is never listed.
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		CompaniesActivityTest.loaded(companies);
		int at = 0;
		while (!name.equals(CompaniesActivityTest.rows(companies).get(at).get("name"))) {
			at++;
		}
		((ListView) companies.findViewById(R.id.companies_list)).performItemClick(null, at, at);
		RatingDetailActivity detail = next(companies, RatingDetailActivity.class);
		assertEquals(name, ((TextView) detail.findViewById(R.id.rating_detail_title)).getText().toString());
		return detail;
	}

	/** The general bar (or -1 when hidden) and the four category bars of a detail screen. */
	private static float[] bars(android.app.Activity detail) {
		float[] bars = new float[5];
		RatingBar general = detail.findViewById(R.id.rating_detail_general_rate);
		// -1 marks a hidden general bar. This tells a sub-detail screen, which hides it, apart
		// from a detail screen whose general rating is 0.
		bars[0] = general.isShown() ? general.getRating() : -1;
		for (int k = 0; k < 4; k++) {
			bars[k + 1] = ((RatingBar) ((ViewGroup) detail.findViewById(BARS[k])).getChildAt(0)).getRating();
		}
		return bars;
	}

	@Test
	public void showsEachCategoryAndTheColleaguesSubRatings() throws Exception {
		// Going by the expected bars, each rate string gives one category's four sub-ratings, in
		// bar order. Job is all 1s, management all 2s, company all 3s, and colleagues is 4,3,5,4,
		// which averages 16/4 = 4. The general bar is then (1+2+3+4)/4 = 2.5.
		RatingDetailActivity detail = open("1||1||1||1", "2||2||2||2", "3||3||3||3", "4||3||5||4");
		assertArrayEquals(new float[] {2.5f, 1, 2, 3, 4}, bars(detail), 0.01f);
		detail.findViewById(R.id.rating_detail_colleagues).performClick();
		RatingSubDetailActivity sub = next(detail, RatingSubDetailActivity.class);
		assertEquals(sub.getString(R.string.colleagues_category),
				((TextView) sub.findViewById(R.id.rating_detail_subtitle)).getText().toString());
		// The sub-detail hides its general bar, so slot 0 is -1. Its four bars show the colleagues
		// sub-ratings 4,3,5,4 one by one, not averaged.
		assertArrayEquals(new float[] {-1, 4, 3, 5, 4}, bars(sub), 0.01f);
		String[] labels = sub.getResources().getStringArray(R.array.sub_categories_colleagues);
		// On the sub screen the rating_detail_company container is the third row. Its label, child
		// 1, must come from index 2 of the colleagues sub-category array.
		assertEquals(labels[2], ((TextView) ((ViewGroup) sub.findViewById(R.id.rating_detail_company)).getChildAt(1)).getText());
	}

	@Test
	public void unratedCompanyShowsZeroBarsAndZeroSubRatings() throws Exception {
		RatingDetailActivity detail = open();
		// new float[5] holds five zeros. An unrated company still shows the general bar (at 0)
		// rather than hiding it, and every category bar is at 0.
		assertArrayEquals(new float[5], bars(detail), 0);
		detail.findViewById(R.id.rating_detail_job).performClick();
		RatingSubDetailActivity sub = next(detail, RatingSubDetailActivity.class);
		assertEquals(sub.getString(R.string.job_category),
				((TextView) sub.findViewById(R.id.rating_detail_subtitle)).getText().toString());
		assertArrayEquals(new float[] {-1, 0, 0, 0, 0}, bars(sub), 0);
	}
}
