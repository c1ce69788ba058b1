/*
 * Rates a favourite company from the companies tab. The test makes a new company a favourite
 * through the API and opens NewRankActivity, which first starts ChooseFavoriteActivity to pick
 * that company. It then rates sixteen list items through rating dialogs and checks that a partly
 * rated form is refused. Once the rank is submitted, the reloaded companies list must show the
 * averages the ratings produce.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class NewRankActivityTest extends AppTestBase {

	@Test
	public void rateAFavouriteThroughSixteenDialogsAndTheListReloads() throws Exception {
		MibebexActivity main = startApp(new Intent());
		CompaniesActivity companies = openTab(main, R.string.companies, CompaniesActivity.class);
		String user = loggedIn(companies);
		String name = unique("r");
		api("profileCompUpdate.php", "&company=&com_Fav=" + company(name));
		login(companies, user, "secret");
		companies.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		CompaniesActivityTest.loaded(companies);
		companies.findViewById(R.id.companies_bar_rank).performClick();
		NewRankActivity rank = next(companies, NewRankActivity.class);
		// NewRankActivity starts ChooseFavoriteActivity at once, and the picked company's name is
		// written on the switch button.
		NewRankActivity.ChooseFavoriteActivity choose = next(rank, NewRankActivity.ChooseFavoriteActivity.class);
		Button favourite = choose.findViewById(R.id.choose_favorite_1);
		assertEquals(name, favourite.getText().toString());
		favourite.performClick();
		returnResult(choose, rank);
		assertEquals(name, ((Button) rank.findViewById(R.id.new_rank_switch_company)).getText().toString());

		ListView list = rank.findViewById(R.id.new_rank_list);
		ViewGroup page = (ViewGroup) list.getParent();
		View add = page.getChildAt(page.getChildCount() - 1);
		// Positions 5, 10 and 15 are skipped, leaving sixteen items; i / 5 + 2 gives rating 2 for
		// items 1–4, 3 for 6–9, 4 for 11–14 and 5 for 16–19.
		for (int i = 1; i < 20; i++) {
			// Add is pressed once before item 19 is rated, and that single unrated item is enough
			// to show no_null_rank_allowed.
			if (i == 19) {
				add.performClick();
				assertEquals(rank.getString(R.string.no_null_rank_allowed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
			if (i % 5 != 0) {
				list.performItemClick(null, i, i);
				((RatingBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setRating(i / 5 + 2);
			}
		}
		add.performClick();
		waitUntil(rank::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(rank).getResultCode());

		// NewRankActivity turned its own intent into ChooseFavoriteActivity's, so the request is matched by code
		shadowOf(companies).callOnActivityResult(CompaniesActivity.REQUEST_CODE_ADD, shadowOf(rank).getResultCode(), null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(companies);
		CompaniesActivityTest.loaded(companies);
		for (Map<?, ?> row : CompaniesActivityTest.rows(companies)) {
			if (name.equals(row.get("name"))) {
				// Category averages are 2, 3, 4 and 5, and the overall average 3.5 is their mean:
				// 14 / 4.
				assertEquals("3.5 2.0 3.0 4.0 5.0", row.get("rate_avg") + " " + row.get("rate_avg1") + " " + row.get("rate_avg2") + " "
						+ row.get("rate_avg3") + " " + row.get("rate_avg4"));
				// The last group's four ratings of 5.0 are joined by "||".
				assertEquals("5.0||5.0||5.0||5.0", row.get("sub_categories4"));
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
