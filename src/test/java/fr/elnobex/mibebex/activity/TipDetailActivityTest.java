/*
 * Tests the tip detail screen: its fields, the likes line, comments, votes and the link to the
 * author. Small helpers read a table row's value, the likes text, whether the progress view shows,
 * and the comments as "user:text"; comment() types a text and submits it. Tests open the detail
 * from the Tips tab and cover several cases. One vote per tip, and the result code returned to the
 * list. Comments that load slowly or fail. A logged-out viewer, and two screens voting on the same
 * tip.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.mibebex.main.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;

public class TipDetailActivityTest extends TipsTestBase {

	/**
	 * Each info row is a TableRow whose child 1 holds the value shown.
	 */
	private static String value(TipDetailActivity detail, int row) {
		return ((TextView) ((TableRow) detail.findViewById(row)).getChildAt(1)).getText().toString();
	}

	private static String likes(TipDetailActivity detail) {
		return ((TextView) detail.findViewById(R.id.home_tip_detail_likes)).getText().toString();
	}

	/**
	 * The progress view's visibility tells whether a request is running. Tests wait for it to
	 * clear before acting, and check it right after a click to see whether a request started.
	 */
	private static boolean busy(TipDetailActivity detail) {
		return detail.findViewById(R.id.home_tip_detail_progress).getVisibility() == View.VISIBLE;
	}

	/** Username and text of each comment shown. */
	private static List<String> comments(TipDetailActivity detail) {
		// Only children that contain a comment_content view count, so other views in the same
		// container are skipped. Comments come out in child order.
		ViewGroup parent = (ViewGroup) detail.findViewById(R.id.home_tip_detail_social_stuff);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			TextView text = (TextView) parent.getChildAt(i).findViewById(R.id.comment_content);
			if (text != null) {
				out.add(((TextView) parent.getChildAt(i).findViewById(R.id.comment_username)).getText() + ":" + text.getText());
			}
		}
		return out;
	}

	private void comment(TipDetailActivity detail, String text) {
		((EditText) detail.findViewById(R.id.home_tip_detail_comment_desc)).setText(text);
		detail.findViewById(R.id.home_tip_detail_validate_comment).performClick();
	}

	/** Posts a tip of a new account and starts the app's Tips tab. */
	private TipsActivity tabWithTipOfANewAuthor(String text) throws Exception {
		String s = session(register("pw"), "pw");
		tip(s, company(s, unique("Co")), "Job", text);
		return tipsTab(startApp(new Intent())).get();
	}

	@Test
	public void voteOnceCommentAndOpenTheAuthor() throws Exception {
		String author = register("pw");
		String s = session(author, "pw");
		String company = unique("Co"), text = unique("tip");
		tip(s, company(s, company), "Job", text);
		ActivityController<TipsActivity> tab = tipsTab(startApp(new Intent()));
		TipsActivity tips = tab.get();
		rows(tips);
		String viewer = loggedIn(tips);
		HashMap<String, String> row = rows(tips).get(column(rows(tips), "description").indexOf(text));
		// The tab is paused while the detail is open. resumeWithResult later resumes it with the
		// detail's result code.
		tab.pause();
		TipDetailActivity detail = openTip(tips, text);
		assertEquals(company, value(detail, R.id.home_tip_detail_company));
		assertEquals(author, value(detail, R.id.home_tip_detail_name));
		assertEquals("Job", value(detail, R.id.home_tip_detail_title));
		assertEquals(text, ((TextView) detail.findViewById(R.id.home_tip_detail_desc)).getText().toString());
		assertEquals("0 likes, 0 dislikes", likes(detail));

		waitUntil(() -> !busy(detail));
		comment(detail, "first note");
		waitUntil(() -> comments(detail).equals(Arrays.asList(viewer + ":first note")));
		comment(detail, "second");
		waitUntil(() -> comments(detail).equals(Arrays.asList(viewer + ":first note", viewer + ":second")));

		detail.findViewById(R.id.home_tip_detail_like_btn).performClick();
		waitUntil(() -> likes(detail).equals("1 like, 0 dislikes"));
		assertEquals(detail.getString(R.string.like_tip_success), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.home_tip_detail_dislike_btn).performClick();
		// Right after the dislike click the progress view is still hidden, which shows that the
		// second vote started no request.
		assertTrue("no second vote is sent", !busy(detail));
		// The detail returns the tip's id as its result code. After the tab resumes with it, the
		// list must show LikeCount "1" and Like "Yes" for that tip.
		assertEquals(Integer.parseInt(row.get("id_tip")), shadowOf(detail).getResultCode());

		detail.findViewById(R.id.home_tip_detail_name).performClick();
		Intent profile = shadowOf(detail).getNextStartedActivity();
		assertEquals(OtherUserProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(row.get("id_user"), profile.getStringExtra("userId"));
		assertEquals(author, profile.getStringExtra("username"));

		resumeWithResult(tab, detail);
		waitUntil(() -> {
			int i = column(rows(tips), "description").indexOf(text);
			return i >= 0 && "1".equals(rows(tips).get(i).get("LikeCount")) && "Yes".equals(rows(tips).get(i).get("Like"));
		});
		TipDetailActivity again = openTip(tips, text);
		waitUntil(() -> !busy(again));
		again.findViewById(R.id.home_tip_detail_like_btn).performClick();
		// A fresh detail for a tip the viewer already liked starts no request on a new like click.
		assertTrue("a tip voted on can't be voted again", !busy(again));
	}

	@Test
	public void aVoteWhileTheCommentsLoadAndACommentAfterTheirLoadFailed() throws Exception {
		String text = unique("tip");
		TipsActivity tips = tabWithTipOfANewAuthor(text);
		String viewer = loggedIn(tips);
		rows(tips);
		// AsyncTasks started while the paused executor is installed are held. The comments load is
		// still pending when the like is clicked. Setting the executor back to null before runAll
		// lets tasks started later run normally.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		TipDetailActivity detail = openTip(tips, text);
		detail.findViewById(R.id.home_tip_detail_like_btn).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		waitUntil(() -> likes(detail).equals("1 like, 0 dislikes") && !busy(detail));
		assertEquals(detail.getString(R.string.like_tip_success), ShadowToast.getTextOfLatestToast());

		rows(tips);
		// With the server stopped, the comments load fails. The server restarts in finally, before
		// the comment is posted. So a comment sent after a failed load must still be accepted and
		// shown.
		ApiServer.stop();
		TipDetailActivity offline;
		try {
			offline = openTip(tips, text);
			waitUntil(() -> !busy(offline));
		} finally {
			ApiServer.start();
		}
		comment(offline, "after all");
		waitUntil(() -> comments(offline).equals(Arrays.asList(viewer + ":after all")));
	}

	@Test
	public void loggedOutIsAskedToLogInAndAStaleVoteIsRefused() throws Exception {
		String text = unique("tip");
		TipsActivity tips = tabWithTipOfANewAuthor(text);
		TipDetailActivity detail = openTip(tips, text);
		// Logged out, the comment form is hidden and the login prompt shows instead.
		assertEquals(View.GONE, detail.findViewById(R.id.home_tip_detail_comment).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.home_tip_detail_comment_login).getVisibility());
		detail.findViewById(R.id.home_tip_detail_like_btn).performClick();
		assertEquals(detail.getString(R.string.please_connect),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		loggedIn(tips);
		// Two detail screens of the same tip are open at once. The first like succeeds. The second
		// screen's dislike is refused and shows the error toast, keeps "0 likes, 0 dislikes", and
		// does not return the tip id as its result code.
		TipDetailActivity first = openTip(tips, text), second = openTip(tips, text);
		waitUntil(() -> !busy(first) && !busy(second));
		first.findViewById(R.id.home_tip_detail_like_btn).performClick();
		waitUntil(() -> likes(first).equals("1 like, 0 dislikes"));
		second.findViewById(R.id.home_tip_detail_dislike_btn).performClick();
		waitUntil(() -> !busy(second) && second.getString(R.string.like_tip_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0 likes, 0 dislikes", likes(second));
		assertNotEquals(Integer.parseInt(rows(tips).get(column(rows(tips), "description").indexOf(text)).get("id_tip")),
				shadowOf(second).getResultCode());
	}
}
