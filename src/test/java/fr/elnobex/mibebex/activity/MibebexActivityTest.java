/*
 * Checks the tabbed main activity. At start it builds five tabs tagged by their label strings,
 * each launching the expected activity, selects the first tab, registers with GCM and restores a
 * saved Facebook token into the static sFacebook. A "tab" extra of "tip" or "job" selects the
 * second or third tab. A second test shows that the profile tab needs a login and is refused until
 * one succeeds.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MibebexActivityTest extends AppTestBase {

	@Test
	public void startBuildsTabsRegistersPushAndRestoresFacebook() {
		// The token is saved before start so the restore can be checked; with this expiry the
		// token is loaded but isSessionValid reports false.
		prefs().edit().putString("facebook_access_token", "tok").putLong("facebook_expires_in", 1000L).commit();
		assertFalse(GCMRegistrar.isRegistered(context));
		MibebexActivity main = startApp(new Intent());
		int[] labels = {R.string.home, R.string.tips, R.string.jobs, R.string.companies, R.string.profile};
		Class<?>[] screens = {HomeActivity.class, TipsActivity.class, JobsActivity.class, CompaniesActivity.class, ProfileActivity.class};
		for (int i = 0; i < labels.length; i++) {
			// Each tab spec is found by its label string and must launch the matching screen
			// class.
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(main.getString(labels[i]));
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(GCMRegistrar.isRegistered(context));
		assertEquals("tok", MibebexActivity.sFacebook.getAccessToken());
		assertFalse(MibebexActivity.sFacebook.isSessionValid());
		// A fresh start with "tip" selects tab 1 and one with "job" selects tab 2.
		assertEquals(1, startApp(new Intent().putExtra("tab", "tip")).getTabHost().getCurrentTab());
		assertEquals(2, startApp(new Intent().putExtra("tab", "job")).getTabHost().getCurrentTab());
	}

	@Test
	public void profileTabNeedsLogin() {
		MibebexActivity main = startApp(new Intent().putExtra("tab", "job"));
		TabHost tabs = main.getTabHost();
		tabs.setCurrentTabByTag(main.getString(R.string.profile));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ConnectDialog && dialog.isShowing());
		// The switch is refused: the ConnectDialog is shown and the jobs tab (2) stays current.
		assertEquals(2, tabs.getCurrentTab());
		// After logging in through the dialog, the profile tab (4) opens and no new dialog is
		// shown.
		dialog = login(main, register("pw"), "pw");
		tabs.setCurrentTabByTag(main.getString(R.string.profile));
		assertEquals(4, tabs.getCurrentTab());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
