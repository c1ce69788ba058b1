/*
 * Drives the favourite-companies editor reached from the Profile tab. After logging in, the test
 * creates two companies and opens the editor, which shows the no_company toast while no favourites
 * are set yet. It then picks both companies through ChooseCompanyActivity, removes the first slot
 * and saves. Finally it checks the three company_fav_N preferences and the slots shown when the
 * editor is opened again. The private helpers chain the base class's next() and waitUntil(), so
 * each step starts only after the screen before it has finished loading.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateFavoriteActivityTest extends AppTestBase {

	private UpdateFavoriteActivity open(ProfileActivity profile) {
		profile.findViewById(R.id.profile_my_favorite_details).performClick();
		UpdateFavoriteActivity favorites = next(profile, UpdateFavoriteActivity.class);
		// Waiting for the spinner to go means the favourites fetch has ended, so the toast and
		// slot checks that follow read its outcome.
		waitUntil(() -> favorites.findViewById(R.id.update_favorite_wait).getVisibility() == View.GONE);
		return favorites;
	}

	private void add(UpdateFavoriteActivity favorites, String name) {
		favorites.findViewById(R.id.update_favorite_add_company).performClick();
		ChooseCompanyActivity chooser = next(favorites, ChooseCompanyActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.choose_company_list);
		// The chooser fills its list later, so the adapter stays null until the company list has
		// arrived.
		waitUntil(() -> list.getAdapter() != null);
		int position = 0;
		while (!name.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		list.performItemClick(null, position, position);
		// Robolectric does not route a finished activity's result to its caller, so the chooser's
		// result code and intent are handed to the editor by hand.
		shadowOf(favorites).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/**
	 * Gives null for a hidden slot and the button text for a shown one, so an assertion can tell
	 * an empty slot from a filled one.
	 */
	private static String slot(UpdateFavoriteActivity favorites, int layout, int text) {
		return favorites.findViewById(layout).getVisibility() != View.VISIBLE ? null
				: ((Button) favorites.findViewById(text)).getText().toString();
	}

	@Test
	public void favouritesAreAddedRemovedAndValidatedIntoPreferences() throws Exception {
		MibebexActivity main = startApp(new Intent());
		loggedIn(main);
		ProfileActivity profile = openTab(main, R.string.profile, ProfileActivity.class);
		String a = unique("Alpha"), b = unique("Beta");
		company(a);
		String idB = company(b);
		UpdateFavoriteActivity favorites = open(profile);
		// This is checked before anything is added, so the toast can only come from opening the
		// editor with no favourites.
		assertEquals(main.getString(R.string.no_company), ShadowToast.getTextOfLatestToast());
		add(favorites, a);
		add(favorites, b);
		assertEquals(a, slot(favorites, R.id.update_favorite_1, R.id.update_favorite_1_text));
		assertEquals(b, slot(favorites, R.id.update_favorite_2, R.id.update_favorite_2_text));
		favorites.findViewById(R.id.update_favorite_1_text).performClick();
		// Clicking slot 1's text and then its button removes Alpha, and the next line expects slot
		// 1 to be hidden.
		favorites.findViewById(R.id.update_favorite_1_btn).performClick();
		assertEquals(null, slot(favorites, R.id.update_favorite_1, R.id.update_favorite_1_text));
		((ViewGroup) favorites.findViewById(R.id.update_favorite_bar)).getChildAt(2).performClick();
		// The save button has no id and is reached as the bar's third child; the bar's own spinner
		// marks the end of the request.
		waitUntil(() -> favorites.findViewById(R.id.update_favorite_bar_wait).getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.update_favorite_success), ShadowToast.getTextOfLatestToast());
		// Removing slot 1 leaves "0" there instead of moving Beta up, so Beta keeps slot 2 and
		// slot 3 stays "0".
		assertEquals("0", prefs().getString("company_fav_1", ""));
		assertEquals(idB, prefs().getString("company_fav_2", ""));
		assertEquals("0", prefs().getString("company_fav_3", ""));
		// Opening the editor again reloads the favourites, and Beta must still be in slot 2.
		assertEquals(b, slot(open(profile), R.id.update_favorite_2, R.id.update_favorite_2_text));
	}
}
