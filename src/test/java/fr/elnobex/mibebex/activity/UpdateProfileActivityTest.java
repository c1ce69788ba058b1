/*
 * Tests the profile form in two modes. In new-member mode it is opened from ConnectDialog's
 * new-account button; in my-details mode it is opened from the Profile tab after logging in. The
 * older NewProfileActivity form is tested as well. For each submit, the test records the size of
 * ApiServer.ACCESS_LOG before the click, so that assertPostedWithoutPassword looks only at the
 * request lines logged after it. The tests cover the validation dialogs, registering and then
 * logging in, the round trip through the avatar chooser, and the preferences left after an update.
 */
package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;

public class UpdateProfileActivityTest extends AppTestBase {

	/**
	 * The four fields are shared by both modes and are the only ones the validation cases vary.
	 */
	private static void fill(Activity form, String user, String mail, String pw1, String pw2) {
		((EditText) form.findViewById(R.id.update_profile_username)).setText(user);
		((EditText) form.findViewById(R.id.update_profile_mail)).setText(mail);
		((EditText) form.findViewById(R.id.update_profile_password1)).setText(pw1);
		((EditText) form.findViewById(R.id.update_profile_password2)).setText(pw2);
	}

	private static String text(Activity form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	/**
	 * The ConnectDialog is built and shown over the main screen, and its new-account button opens
	 * the form in new-member mode.
	 */
	private UpdateProfileActivity newMemberForm() {
		MibebexActivity main = startApp(new Intent());
		ConnectDialog dialog = new ConnectDialog(main);
		dialog.show();
		dialog.findViewById(R.id.home_connect_new).performClick();
		return next(main, UpdateProfileActivity.class);
	}

	/**
	 * The my-details form is only reached from the Profile tab once loggedIn() has set up a
	 * session.
	 */
	private UpdateProfileActivity myDetailsForm() {
		MibebexActivity main = startApp(new Intent());
		loggedIn(main);
		ProfileActivity profile = openTab(main, R.string.profile, ProfileActivity.class);
		profile.findViewById(R.id.profile_my_details).performClick();
		return next(profile, UpdateProfileActivity.class);
	}

	@Test
	public void newMemberFormRegistersAnAccountThatCanLogIn() {
		UpdateProfileActivity form = newMemberForm();
		// The title is the only visible sign of which mode the form opened in.
		assertEquals(form.getString(R.string.new_member), ((TextView) form.findViewById(R.id.update_profile_title)).getText().toString());
		String name = unique("new");
		fill(form, name, name + "@mail.test", "pw", "pw");
		((EditText) form.findViewById(R.id.update_profile_name)).setText("Ann");
		// The log size taken here marks where this submit's requests begin in the shared access
		// log.
		int from = ApiServer.ACCESS_LOG.size();
		form.findViewById(R.id.update_profile_btn).performClick();
		waitUntil(() -> form.findViewById(R.id.update_profile_wait).getVisibility() == View.GONE);
		assertEquals(form.getString(R.string.new_profile_success), ShadowToast.getTextOfLatestToast());
		assertPostedWithoutPassword(from, "apiRegister.php");
		// Logging in with the new credentials proves the account exists, and the login then fills
		// the email and first-name preferences.
		login(form, name, "pw");
		assertEquals(name + "@mail.test", prefs().getString("email", ""));
		assertEquals("Ann", prefs().getString("firstname", ""));
	}

	@Test
	public void olderNewProfileFormRegistersWithoutThePasswordInTheUrl() {
		NewProfileActivity form = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
		String name = unique("old");
		fill(form, name, name + "@mail.test", "pw", "pw");
		int from = ApiServer.ACCESS_LOG.size();
		form.findViewById(R.id.update_profile_btn).performClick();
		// Completion is detected from the success toast rather than from a wait view.
		waitUntil(() -> form.getString(R.string.new_profile_success).equals(ShadowToast.getTextOfLatestToast()));
		assertPostedWithoutPassword(from, "apiRegister.php");
	}

	@Test
	public void missingFieldsAndPasswordMismatchShowTheirDialogsAndSendNothing() {
		UpdateProfileActivity form = newMemberForm();
		// Each row gives username, mail, password and confirmation. Row 3, with both passwords
		// empty, expects four_fields_required, so the empty-field check comes before the mismatch
		// check. Row 5, "pw" against "", counts as a mismatch.
		String[][] cases = {{"", "a@mail.test", "pw", "pw"}, {"bob", "", "pw", "pw"}, {"bob", "a@mail.test", "", ""},
				{"bob", "a@mail.test", "pw", "pW"}, {"bob", "a@mail.test", "pw", ""}};
		int[] messages = {R.string.four_fields_required, R.string.four_fields_required, R.string.four_fields_required,
				R.string.password_copy_error, R.string.password_copy_error};
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			fill(form, c[0], c[1], c[2], c[3]);
			form.findViewById(R.id.update_profile_btn).performClick();
			// The comma-joined row is the assertion message, so a failure names the case.
			assertEquals(String.join(",", c), form.getString(messages[i]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// The wait view staying GONE shows that no request was started.
			assertEquals(View.GONE, form.findViewById(R.id.update_profile_wait).getVisibility());
			// Clears the latest dialog, so the next row reads its own dialog rather than the
			// previous row's.
			ShadowDialog.reset();
		}
	}

	@Test
	public void chosenAvatarComesBackToTheFormAndIsSaved() {
		UpdateProfileActivity form = myDetailsForm();
		ImageView thumb = (ImageView) form.findViewById(R.id.choose_avatar_thumb);
		((View) thumb.getParent()).performClick();
		ChooseAvatarActivity chooser = next(form, ChooseAvatarActivity.class);
		GridView grid = (GridView) chooser.findViewById(R.id.choose_avatar_grid);
		waitUntil(() -> grid.getAdapter() != null);
		// At least four avatars are needed for position 2 to exist; the test expects that third
		// item to be orange.png.
		assertTrue(grid.getAdapter().getCount() >= 4);
		grid.performItemClick(null, 2, 2);
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("orange.png", result.getStringExtra("name"));
		// As with any Robolectric activity result, the chooser's result is handed back to the form
		// by hand.
		shadowOf(form).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), result);
		assertEquals(View.GONE, form.findViewById(R.id.update_profile_avatar_text).getVisibility());
		// The thumbnail is loaded in the background, so the test waits for a bitmap of width 64
		// before submitting.
		waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 64);
		form.findViewById(R.id.update_profile_btn).performClick();
		waitUntil(() -> form.findViewById(R.id.update_profile_wait).getVisibility() == View.GONE);
		assertEquals("orange.png", prefs().getString("avatar", ""));
		// The stored image_url must equal the url the chooser returned.
		assertEquals(result.getStringExtra("url"), prefs().getString("image_url", ""));
	}

	@Test
	public void myDetailsFormIsPrefilledAndUpdatesTheProfile() {
		UpdateProfileActivity form = myDetailsForm();
		// These preferences were stored by the login done in loggedIn(), and they give the
		// account's own username and password.
		String name = prefs().getString("username", "");
		String password = prefs().getString("password", "");
		assertEquals(name, text(form, R.id.update_profile_username));
		// The expected mail, first name "F" and age "30" are the values of the account that
		// loggedIn() created.
		assertEquals(name + "@mail.test", text(form, R.id.update_profile_mail));
		assertEquals("F", text(form, R.id.update_profile_name));
		assertEquals("30", text(form, R.id.update_profile_age));
		((EditText) form.findViewById(R.id.update_profile_mail)).setText(name + "@new.test");
		((EditText) form.findViewById(R.id.update_profile_surname)).setText("Neu");
		((EditText) form.findViewById(R.id.update_profile_age)).setText("41");
		int from = ApiServer.ACCESS_LOG.size();
		form.findViewById(R.id.update_profile_btn).performClick();
		waitUntil(() -> form.findViewById(R.id.update_profile_wait).getVisibility() == View.GONE);
		assertEquals(form.getString(R.string.update_profile_success), ShadowToast.getTextOfLatestToast());
		assertPostedWithoutPassword(from, "updateProfile.php");
		assertEquals(name + "@new.test", prefs().getString("email", ""));
		assertEquals("Neu", prefs().getString("lastname", ""));
		assertEquals("41", prefs().getString("age", ""));
		// Updating the mail, surname and age leaves the stored password unchanged.
		assertEquals(password, prefs().getString("password", ""));
		prefs().edit().clear().commit();
		// With the preferences cleared, a fresh login using the account's original password shows
		// that the server kept that password and now returns the new surname.
		login(form, name, "secret");
		assertEquals("Neu", prefs().getString("lastname", ""));
		// A non-empty session preference shows that the login succeeded.
		assertNotEquals("", prefs().getString("session", ""));
	}
}
