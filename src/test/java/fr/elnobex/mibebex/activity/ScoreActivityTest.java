/*
 * Tests the score screen reached from the profile tab. start() logs in, opens the profile and
 * creates a company; earn() posts tips and comments for that company to add points. score() clicks
 * the score entry, then waits until the loading view is gone. assertLevel() checks the points
 * text, the text color, the badge and the next-level line. earn() reads companyId, so start() must
 * run before it.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;

import stub.api.ApiServer;

public class ScoreActivityTest extends AppTestBase {

	private ProfileActivity profile;
	private String companyId;

	private void start() throws Exception {
		MibebexActivity main = startApp(new Intent());
		loggedIn(main);
		profile = openTab(main, R.string.profile, ProfileActivity.class);
		companyId = company(unique("Co"));
	}

	/** 10 points a tip, 2 a comment (the stand-in's rule). */
	private void earn(int tips, int comments) throws Exception {
		for (int i = 0; i < tips; i++) {
			api("insertTips.php", "&company_id=" + companyId + "&type=Salary&tip=t" + i);
		}
		// Every comment goes on the first tip returned by getTips.php. A call with tips = 0
		// therefore still needs a tip to exist, or getJSONObject(0) throws.
		String tip = api("getTips.php", "").getJSONArray("elements").getJSONObject(0).getString("id_tip");
		for (int i = 0; i < comments; i++) {
			api("addComment.php", "&idTip=" + tip + "&comment=c" + i);
		}
	}

	private ScoreActivity score() {
		profile.findViewById(R.id.profile_my_score).performClick();
		ScoreActivity score = next(profile, ScoreActivity.class);
		waitUntil(() -> score.findViewById(R.id.score_wait).getVisibility() == View.GONE);
		return score;
	}

	private void assertLevel(ScoreActivity score, int points, int color, int badge, String next) {
		TextView value = (TextView) score.findViewById(R.id.score_value);
		assertEquals(points + " points", value.getText().toString());
		assertEquals(score.getResources().getColor(color), value.getCurrentTextColor());
		// Drawables are compared by their constant state, because getDrawable returns a new
		// Drawable object each time.
		assertEquals(score.getResources().getDrawable(badge).getConstantState(),
				((ImageView) score.findViewById(R.id.score_badge)).getDrawable().getConstantState());
		assertEquals(next, ((TextView) score.findViewById(R.id.score_next)).getText().toString());
	}

	@Test
	public void scoreShowsPointsLevelAndNextLevelOrTheStoredScoreOnFailure() throws Exception {
		start();
		earn(1, 0);
		assertLevel(score(), 10, R.color.score_wood, R.drawable.wood, "90 more points to reach Bronze");
		// With the server stopped, the screen falls back to the stored score. The test expects 0
		// points and 100 to Bronze, the same as a user with no points.
		ApiServer.stop();
		try {
			assertLevel(score(), 0, R.color.score_wood, R.drawable.wood, "100 more points to reach Bronze");
		} finally {
			// Restarting in finally keeps later tests from running with the server down, even if
			// the assertion failed.
			ApiServer.start();
		}
	}

	@Test
	public void levelFollowsTheScoreBandsUpToTheLastLevel() throws Exception {
		start();
		// By the rule above, 9 tips × 10 + 4 comments × 2 = 98 points, 2 short of Bronze at 100.
		// Each later call adds to that total. One comment reaches 100 (Bronze); ten tips reach 200
		// (Silver). 29 tips and 4 comments add 298, for 498 (Gold, 2 short of Master). One more
		// comment reaches 500, the last level, where the next-level line shows the last-level text
		// instead.
		earn(9, 4);
		assertLevel(score(), 98, R.color.score_wood, R.drawable.wood, "2 more points to reach Bronze");
		earn(0, 1);
		assertLevel(score(), 100, R.color.score_bronze, R.drawable.bronze, "100 more points to reach Silver");
		earn(10, 0);
		assertLevel(score(), 200, R.color.score_silver, R.drawable.silver, "100 more points to reach Gold");
		earn(29, 4);
		assertLevel(score(), 498, R.color.score_gold, R.drawable.gold, "2 more points to reach Master");
		earn(0, 1);
		assertLevel(score(), 500, R.color.score_master, R.drawable.master, context.getString(R.string.last_mibebex_aptitude));
	}
}
