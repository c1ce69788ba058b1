/*
 * Tests OtherUserProfile, which shows another user's score, details and avatar, with a badge and
 * score colour chosen by the score. The first test reaches the profile from a tip's author name
 * and expects 12 points and the wood badge. The second opens the profile by id with ten tips for
 * 100 points and the bronze badge. It then opens a user id of "0" while logged in and expects "?"
 * with a score_error toast.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibebex.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OtherUserProfileTest extends TipsTestBase {

	private static String text(OtherUserProfile profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private static int badge(OtherUserProfile profile) {
		// The badge is identified by the drawable resource it was created from.
		return shadowOf(((ImageView) profile.findViewById(R.id.score_badge)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void authorProfileFromATipShowsScoreAndLevel() throws Exception {
		String author = register("pw");
		String s = session(author, "pw");
		String text = unique("tip");
		// One tip and, below, one comment on it give this author 12 points.
		tip(s, company(s, unique("Co")), "Job", text);
		call("updateProfile.php", "session_id=" + s + "&avatar=blue.png&age=30");
		TipsActivity tips = tipsTab(startApp(new Intent())).get();
		String id = rows(tips).get(column(rows(tips), "description").indexOf(text)).get("id_tip");
		call("addComment.php", "session_id=" + s + "&idTip=" + id + "&comment=hi");
		TipDetailActivity detail = openTip(tips, text);
		detail.findViewById(R.id.home_tip_detail_name).performClick();
		OtherUserProfile profile = next(detail, OtherUserProfile.class);
		waitUntil(() -> !text(profile, R.id.score_value).isEmpty());
		assertEquals("12 points", text(profile, R.id.score_value));
		assertEquals(author, text(profile, R.id.update_profile_username));
		assertEquals("F", text(profile, R.id.update_profile_name));
		assertEquals("L", text(profile, R.id.update_profile_surname));
		assertEquals("30", text(profile, R.id.update_profile_age));
		assertEquals(author + "@mail.test", text(profile, R.id.update_profile_mail));
		assertEquals(R.drawable.wood, badge(profile));
		ImageView avatar = (ImageView) profile.findViewById(R.id.choose_avatar_thumb);
		// The avatar loads asynchronously, so the test waits for a bitmap 64 pixels wide.
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
		// At the wood level the score text also takes the score_wood colour.
		assertEquals(profile.getResources().getColor(R.color.score_wood), ((TextView) profile.findViewById(R.id.score_value)).getCurrentTextColor());
	}

	@Test
	public void levelBoundaryAndUnknownUser() throws Exception {
		String author = register("pw");
		String s = session(author, "pw");
		String c = company(s, unique("Co"));
		// Ten tips bring the score to 100 points, where the badge is bronze instead of wood.
		for (int i = 0; i < 10; i++) {
			tip(s, c, "Job", unique("t"));
		}
		// The user id is read as the first key of the profile object that apiLogin returns, with
		// the password encoded by ConnectDialog.encryption.
		String userId = call("apiLogin.php", "username=" + author + "&password=" + ConnectDialog.encryption("pw"))
				.getJSONObject("elements").getJSONObject("profile").names().getString(0);
		OtherUserProfile profile = Robolectric.buildActivity(OtherUserProfile.class, new Intent(context, OtherUserProfile.class)
				.putExtra("userId", userId).putExtra("username", author)).setup().get();
		waitUntil(() -> !text(profile, R.id.score_value).isEmpty());
		assertEquals("100 points", text(profile, R.id.score_value));
		assertEquals(R.drawable.bronze, badge(profile));

		// The test logs in first, so the "?" below cannot come from showing the viewer's own
		// score.
		loggedIn(profile);
		OtherUserProfile nobody = Robolectric.buildActivity(OtherUserProfile.class, new Intent(context, OtherUserProfile.class)
				.putExtra("userId", "0").putExtra("username", "ghost")).setup().get();
		// For the unknown id the score still becomes non-empty: it is set to "?" and a score_error
		// toast is shown.
		waitUntil(() -> !text(nobody, R.id.score_value).isEmpty());
		assertEquals("not the logged-in user's own score", "?", text(nobody, R.id.score_value));
		assertEquals(nobody.getString(R.string.score_error), ShadowToast.getTextOfLatestToast());
	}
}
