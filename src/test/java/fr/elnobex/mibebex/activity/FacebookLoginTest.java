/*
 * Drives the Facebook sign-in from the home tab. The test opens the connect dialog from the home
 * bar button, clicks its Facebook entry and waits until a "session" preference exists. It then
 * checks that the token held by MibebexActivity.sFacebook, the uid, the name and the email were
 * saved to preferences, that the success toast was shown and that the dialog was closed.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookLoginTest extends AppTestBase {

	@Test
	public void facebookButtonAuthorizesAndLogsInWithTheFacebookProfile() {
		MibebexActivity main = startApp(new Intent());
		HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
		// The bar button is clicked only after the news list is visible, so the home load has
		// finished before the dialog is opened.
		waitUntil(() -> home.findViewById(R.id.home_list).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.home_bar_btn).performClick();
		ConnectDialog dialog = (ConnectDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.home_connect_facebook).performClick();
		// The login completes asynchronously, so the test polls for the session key before reading
		// any of the other preferences.
		waitUntil(() -> prefs().contains("session"));
		assertEquals(MibebexActivity.sFacebook.getAccessToken(), prefs().getString("facebook_access_token", ""));
		assertEquals("100004242424242", prefs().getString("fb_uid", ""));
		assertEquals("Camille Martin", prefs().getString("username", ""));
		assertEquals("camille.martin@example.com", prefs().getString("email", ""));
		assertEquals(main.getString(R.string.facebook_login_success), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}
}
