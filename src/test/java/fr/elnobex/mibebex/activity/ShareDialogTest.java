/*
 * Tests the share dialog opened from a tip's detail screen. detail() registers an author, posts a
 * tip for a new company, opens the Tips tab, records the tip's id and opens its detail. share()
 * opens the dialog, clicks one button, checks that the dialog closed and returns the intent the
 * screen started. detail() sets the fields author, company, text and idTip, and the assertions
 * read them.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.mibebex.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareDialogTest extends TipsTestBase {

	private String author, company, text, idTip;

	/** A tip's detail opened from the Tips tab. */
	private TipDetailActivity detail() throws Exception {
		author = register("pw");
		String s = session(author, "pw");
		company = unique("Co");
		text = unique("tip");
		tip(s, company(s, company), "Job", text);
		TipsActivity tips = tipsTab(startApp(new Intent())).get();
		// Finds the index of the tip's text in the description column, then takes id_tip from the
		// row at that index.
		idTip = rows(tips).get(column(rows(tips), "description").indexOf(text)).get("id_tip");
		return openTip(tips, text);
	}

	/** Opens the share dialog and clicks one of its buttons; returns the intent the screen started. */
	private Intent share(TipDetailActivity detail, int button) {
		withText(detail, R.string.share).performClick();
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		// getNextStartedActivity takes the intent out of the started-activity queue. It returns
		// null if the click started nothing, so each share() call sees only its own intent.
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void emailTwitterAndContactIntents() throws Exception {
		TipDetailActivity detail = detail();
		Intent mail = share(detail, R.id.email);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals(detail.getString(R.string.email_object), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Expected body: it starts with "** Tip **", holds " : value" lines ending in a newline
		// for company, author and the "Job" category, and ends with " : " plus the tip text.
		assertTrue(body, body.startsWith("** Tip **") && body.contains(" : " + company + "\n")
				&& body.contains(" : " + author + "\n") && body.contains(" : Job\n") && body.endsWith(" : " + text));

		Intent contact = share(detail, R.id.contact);
		assertEquals(author + "@mail.test", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// No Twitter client resolves yet, so the button opens the store page instead.
		Intent store = share(detail, R.id.twitter_share);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.twitter.android", store.getDataString());

		ResolveInfo client = new ResolveInfo();
		client.activityInfo = new ActivityInfo();
		client.activityInfo.packageName = "com.twidroid.pro";
		client.activityInfo.name = "Tweet";
		// Once a text/plain ACTION_SEND resolves to a client, the same button targets that
		// client's package. The text is the sign text followed by the same body as the email.
		shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), client);
		Intent tweet = share(detail, R.id.twitter_share);
		assertEquals("com.twidroid.pro", tweet.getPackage());
		assertEquals(detail.getString(R.string.twitter_share_sign) + body, tweet.getStringExtra(Intent.EXTRA_TEXT));

		// checkActivities(true) makes starting an unresolvable activity throw, so the email button
		// shows its install-Gmail toast. The finally block turns the check off again so later
		// shares still start activities.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			share(detail, R.id.email);
			assertEquals(detail.getString(R.string.install_gmail), ShadowToast.getTextOfLatestToast());
		} finally {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void facebookShareAndReport() throws Exception {
		TipDetailActivity detail = detail();
		share(detail, R.id.fb_share);
		assertEquals(detail.getString(R.string.facebook_share_success), ShadowToast.getTextOfLatestToast());
		// A non-empty stored token shows that the Facebook share went through authorization first.
		assertFalse(prefs().getString("facebook_access_token", "").isEmpty());

		Intent intent = share(detail, R.id.report);
		assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(idTip, intent.getStringExtra("id"));
		assertEquals("tip", intent.getStringExtra("type"));
		// Builds the report screen from the captured intent, which carries the tip id and the type
		// "tip", then sends a report through it.
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		((EditText) report.findViewById(R.id.add_feedback_desc)).setText("not true");
		withText(report, R.string.send).performClick();
		waitUntil(() -> report.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
	}
}
