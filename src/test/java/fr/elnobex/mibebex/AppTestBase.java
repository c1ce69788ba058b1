package fr.elnobex.mibebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;


import com.facebook.android.Facebook;
import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.ConnectDialog;
import fr.elnobex.mibebex.activity.MibebexActivity;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.api.ApiServer;

/** Starts the API stand-in, drives the app from its start and waits for its tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Keeps unique() names distinct even when two calls read the same nanoTime.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	protected final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startApi() {
		ApiServer.start();
		// Each test gets a new Facebook instance and an empty observer list, so nothing registered
		// by an earlier test carries over.
		MibebexActivity.sFacebook = new Facebook("test");
		NewConnectionObservable.observers.clear();
	}

	/** A name no earlier test used. */
	protected static String unique(String prefix) {
		// Up to eight digits of nanoTime, then the counter: "user" with 12345678 and 7 gives
		// "user123456787".
		return prefix + System.nanoTime() % 100000000 + SEQ.incrementAndGet();
	}

	/**
	 * Polls every 10 ms and fails after 30 s.
	 */
	protected static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Runs the callbacks posted to the main thread, such as background task results,
			// before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same file the app writes the session to.
		return context.getSharedPreferences(MibebexActivity.SESSION_PREFERENCES, 0);
	}

	protected MibebexActivity startApp(Intent intent) {
		return Robolectric.buildActivity(MibebexActivity.class, intent).setup().get();
	}

	/** Starts the activity of a tab (given by its label) as a device's TabHost would. */
	protected <T extends Activity> T openTab(MibebexActivity main, int label, Class<T> type) {
		// Robolectric's TabHost only records tabs, so the tab's activity is built from the content
		// intent of its spec.
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(main.getString(label));
		return Robolectric.buildActivity(type, shadowOf(spec).getContentAsIntent()).setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails on no started activity or one of another class, with the intent in the message.
		assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen the given one asked for, leaves it with back and hands its result back. */
	protected void leaveWithBack(Activity caller, Class<? extends Activity> type) {
		Activity opened = next(caller, type);
		opened.onBackPressed();
		returnResult(opened, caller);
	}

	/** Hands the result a finished screen set back to the screen that started it for a result. */
	protected static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Registers an account on the API stand-in as the profile form does; returns its username. */
	protected String register(String password) {
		String name = unique("user");
		// The password goes hashed through ConnectDialog.encryption, as the app sends it; the
		// email is built from the name, so it is unique too.
		JSONObject reply = call("apiRegister.php", place() + "&username=" + name
				+ "&password=" + ConnectDialog.encryption(password) + "&email=" + name + "@mail.test&avatar=&firstname=F&lastname=L&age=30");
		assertTrue(String.valueOf(reply), reply.toString().contains("YES"));
		return name;
	}

	/** Logs in through the ConnectDialog of the given screen, as the user does. */
	protected ConnectDialog login(Activity screen, String username, String password) {
		ConnectDialog dialog = new ConnectDialog(screen);
		dialog.show();
		((EditText) dialog.findViewById(R.id.home_connect_username)).setText(username);
		((EditText) dialog.findViewById(R.id.home_connect_password)).setText(password);
		dialog.findViewById(R.id.home_connect_validate).performClick();
		// Stops on either outcome, so a refused login returns at once instead of timing out.
		waitUntil(() -> prefs().contains("session") || dialog.findViewById(R.id.home_connect_auth_err).isShown());
		return dialog;
	}

	/** Registers and logs in a new account; returns its username. */
	protected String loggedIn(Activity screen) {
		String name = register("secret");
		login(screen, name, "secret");
		assertTrue(prefs().contains("session"));
		return name;
	}

	/** Calls a script of the API stand-in with the app's region and lang and the stored session. */
	protected JSONObject api(String script, String params) {
		// The session is "" before any login; params must start with "&".
		return call(script, place() + "&session=" + prefs().getString("session", "") + params);
	}

	/** Checks the request lines (never the bodies) that the API stand-in logged since it held the given count. */
	protected static void assertPostedWithoutPassword(int from, String script) {
		String log;
		// ApiServer threads append to the log, so the copy is taken under its lock; from is a size
		// read before the action.
		synchronized (ApiServer.ACCESS_LOG) {
			log = ApiServer.ACCESS_LOG.subList(from, ApiServer.ACCESS_LOG.size()).toString();
		}
		// Only request lines are logged, so this proves the password was not in the query string.
		assertTrue(log, log.contains("POST /api/" + script) && !log.contains("password"));
	}

	protected JSONObject call(String script, String query) {
		return NetworkUtil.getJsonData(context.getString(R.string.mibebex_api) + script + "?" + query);
	}

	protected static String place() {
		return "region=" + Locale.getDefault().getCountry() + "&lang=" + Locale.getDefault().getLanguage();
	}

	/** Makes a company on the stand-in (needs a session); returns its id. */
	protected String company(String name) throws Exception {
		return api("insertCompany.php", "&name=" + name).getJSONArray("elements").getString(0);
	}

	/** Rates a company as NewRankActivity does; each category gives its four sub-ratings "r1||r2||r3||r4". */
	protected void rate(String companyId, String... categories) {
		String q = "&company_id=" + companyId;
		// Needs exactly four categories; each is prefixed "0||", so "5||5||5||5" is sent as
		// "0||5||5||5||5".
		for (int k = 0; k < 4; k++) {
			q += "&category_" + (k + 1) + "=0||" + categories[k];
		}
		// "|" is escaped as %7C before the query goes into the URL.
		assertTrue(api("insertRate.php", q.replace("|", "%7C")).toString().contains("SUCCESS"));
	}
}
