/*
 * Starts the app, opens the home tab and clicks the home bar view whose text is the app
 * description, which opens a CreditsDialog. The test checks that the dialog's ViewFlow pages
 * through six entries whose titles and contents match the credits_title and credits_content string
 * arrays. Only page index 4 is expected to hold a link.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.taptwo.android.widget.ViewFlow;

public class CreditsDialogTest extends AppTestBase {

	@Test
	public void creditsButtonPagesThroughSixCredits() {
		MibebexActivity main = startApp(new Intent());
		HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
		ArrayList<View> about = new ArrayList<>();
		// The about view is found by its displayed text, not by an id, so about.get(0) throws if
		// the app_desc string no longer appears in the home bar.
		home.findViewById(R.id.home_bar).findViewsWithText(about, home.getString(R.string.app_desc), View.FIND_VIEWS_WITH_TEXT);
		about.get(0).performClick();
		CreditsDialog dialog = (CreditsDialog) ShadowDialog.getLatestDialog();
		ViewFlow flow = dialog.findViewById(R.id.credits_viewflow);
		String[] titles = home.getResources().getStringArray(R.array.credits_title);
		String[] contents = home.getResources().getStringArray(R.array.credits_content);
		assertEquals(6, flow.getAdapter().getCount());
		for (int page = 0; page < 6; page++) {
			View view = flow.getSelectedView();
			assertEquals(titles[page], ((TextView) view.findViewById(R.id.credits_detail_title)).getText().toString());
			TextView content = view.findViewById(R.id.credits_detail_content);
			assertEquals(contents[page], content.getText().toString());
			// The link count is read from the content TextView's URL spans: one on the fifth page,
			// none on the others.
			assertEquals(page == 4 ? 1 : 0, content.getUrls().length);
			CompaniesActivityTest.fling(flow);
		}
		// Six flings are made, but only five are needed to go from page 0 to page 5, so this
		// checks that flinging on the last page keeps it selected.
		assertEquals(5, flow.getSelectedItemPosition());
	}
}
