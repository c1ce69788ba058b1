package fr.elnobex.mibebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AppTestBase;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void logInFromHomeBarTurnsButtonToLogout() {
		MibebexActivity main = startApp(new Intent());
		HomeActivity home = openTab(main, R.string.home, HomeActivity.class);
		waitUntil(() -> home.findViewById(R.id.home_list).getVisibility() == View.VISIBLE);
		String name = register("pw1");
		Button bar = (Button) home.findViewById(R.id.home_bar_btn);
		assertEquals(home.getString(R.string.connexion), bar.getText().toString());
		bar.performClick();
		ConnectDialog dialog = (ConnectDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.home_connect_username)).setText(name);
		((android.widget.EditText) dialog.findViewById(R.id.home_connect_password)).setText("pw1");
		dialog.findViewById(R.id.home_connect_validate).performClick();
		waitUntil(() -> prefs().contains("session"));
		assertEquals(name, prefs().getString("username", ""));
		assertEquals(home.getString(R.string.deconnexion), bar.getText().toString());
		assertTrue(((ListView) home.findViewById(R.id.home_list)).getAdapter().getCount() >= 1);
	}
}
