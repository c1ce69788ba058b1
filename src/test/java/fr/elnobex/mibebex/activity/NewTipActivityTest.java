/*
 * Posts a tip from the tips tab, using the helpers of TipsTestBase. The user, two companies and
 * the favourite mark are set up through the API first. The new-tip button shows a ConnectDialog
 * and starts nothing until the user logs in. The company chooser lists a favourites header, the
 * favourite, an other-companies header and then the other companies, with the headers disabled.
 * Leaving the chooser with back keeps the company already picked, so only the missing category
 * blocks the first submit. After a successful post the tab reloads and the new row carries the
 * company, category label and author.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibebex.main.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NewTipActivityTest extends TipsTestBase {

	@Test
	public void newTipFromTipsTabReloadsTheList() throws Exception {
		String user = register("pw");
		String s = session(user, "pw");
		String favName = unique("fav"), name = unique("pick");
		String fav = company(s, favName);
		company(s, name);
		call("profileCompUpdate.php", "session_id=" + s + "&company=&com_Fav=" + fav);
		ActivityController<TipsActivity> tab = tipsTab(startApp(new Intent()));
		TipsActivity tips = tab.get();
		rows(tips);
		View plus = withText(tips, R.string.new_tip);
		plus.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectDialog);
		// While logged out, only the dialog appears and no activity is started.
		assertNull(shadowOf(tips).getNextStartedActivity());

		login(tips, user, "pw");
		plus.performClick();
		// The tab is paused here so that resumeWithResult can later deliver the form's result and
		// resume it.
		tab.pause();
		NewTipActivity form = next(tips, NewTipActivity.class);
		form.findViewById(R.id.new_tip_company).performClick();
		ChooseCompanyActivity chooser = next(form, ChooseCompanyActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.choose_company_list);
		waitUntil(() -> list.getAdapter() != null);
		ListAdapter rows = list.getAdapter();
		String others = chooser.getString(R.string.other_companies);
		assertEquals(chooser.getString(R.string.favorite_companies), rows.getItem(0));
		assertEquals(favName, rows.getItem(1));
		assertEquals(others, rows.getItem(2));
		assertEquals(others, ((TextView) rows.getView(2, null, list)).getText().toString());
		// Rows 0 and 2 are the two headers and cannot be clicked; rows 1 and 3 are companies.
		assertFalse(rows.isEnabled(0) || rows.isEnabled(2));
		assertTrue(rows.isEnabled(1) && rows.isEnabled(3));
		int pos = 3;
		// Other companies start at position 3, so the scan begins there.
		while (!name.equals(rows.getItem(pos))) {
			pos++;
		}
		list.performItemClick(rows.getView(pos, null, list), pos, pos);
		assertTrue(chooser.isFinishing());
		returnResult(chooser, form);
		assertEquals(name, ((TextView) form.findViewById(R.id.new_tip_company)).getText().toString());
		form.findViewById(R.id.new_tip_company).performClick();
		leaveWithBack(form, ChooseCompanyActivity.class);

		View add = withText(form, R.string.add);
		add.performClick();
		assertEquals(form.getString(R.string.all_fields_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		form.findViewById(R.id.new_tip_category).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// Category item 3 is the colleagues category, whose label is written into the row and
		// stored as the tip's type.
		shadowOf(categories).clickOnItem(3);
		categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(form.getString(R.string.colleagues_category), ((TextView) form.findViewById(R.id.new_tip_category)).getText().toString());

		// The " & more" suffix checks that an ampersand in the text survives the request and comes
		// back unchanged in the description.
		String text = unique("tip") + " & more";
		((EditText) form.findViewById(R.id.new_tip_desc)).setText(text);
		add.performClick();
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		resumeWithResult(tab, form);
		// The reload after the result is asynchronous, so the test polls until the new text is
		// among the descriptions.
		waitUntil(() -> column(rows(tips), "description").contains(text));
		HashMap<String, String> row = rows(tips).get(column(rows(tips), "description").indexOf(text));
		assertEquals(name, row.get("name"));
		assertEquals(form.getString(R.string.colleagues_category), row.get("type"));
		assertEquals(user, row.get("username"));
	}
}
