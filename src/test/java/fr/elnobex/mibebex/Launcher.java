/*
 * Starts the API server and MibebexActivity under Robolectric with native graphics, then builds
 * the current tab's activity from its tab spec. It waits for that screen's loading view to hide
 * and prints every visible non-empty text. It then writes a PNG of the screen with the five tab
 * indicators drawn underneath. The indicators are taken out of the TabHost into a LinearLayout so
 * they can be measured and drawn below the screen.
 */
package fr.elnobex.mibebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.MibebexActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.api.ApiServer;

/**
 * Starts the app as a device would: the API stand-in, MibebexActivity, then the selected tab's
 * activity (Robolectric's TabHost only records the tabs). Prints the texts on screen and saves
 * target/mibebex-home.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		ApiServer.start();
		MibebexActivity main = Robolectric.buildActivity(MibebexActivity.class).setup().get();
		TabHost host = main.getTabHost();
		TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
		// The tab spec only holds an intent, so the activity class is loaded from the intent's
		// component name and built with that same intent.
		Activity tab = Robolectric.buildActivity(
				Class.forName(shadowOf(spec).getContentAsIntent().getComponent().getClassName()).asSubclass(Activity.class),
				shadowOf(spec).getContentAsIntent()).setup().get();
		// The wait stops after ten seconds, or at once if the layout has no home_wait view, so the
		// saved image may still show a loading screen.
		long deadline = System.currentTimeMillis() + 10000;
		View wait = tab.findViewById(R.id.home_wait);
		while (wait != null && wait.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = tab.getWindow().getDecorView();
		print(screen);
		LinearLayout tabs = new LinearLayout(main);
		// The indicators are placed in this fixed order, and width 0 with weight 1 gives each one
		// an equal share of the bar.
		for (int tag : new int[] { R.string.home, R.string.tips, R.string.jobs, R.string.companies, R.string.profile }) {
			View indicator = shadowOf(shadowOf(host).getSpecByTag(main.getString(tag))).getIndicatorAsView();
			print(indicator);
			((ViewGroup) indicator.getParent()).removeView(indicator);
			tabs.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		int width = screen.getWidth(), height = screen.getHeight();
		// The bar is forced to the screen's width and 64 dp of height; at density 2.0 that is 128
		// pixels.
		tabs.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (64 * main.getResources().getDisplayMetrics().density), View.MeasureSpec.EXACTLY));
		tabs.layout(0, 0, width, tabs.getMeasuredHeight());
		// The bitmap is as tall as the screen plus the bar. The canvas is moved down by the screen
		// height before the bar is drawn, so the bar lands below the screen rather than over it.
		Bitmap bitmap = Bitmap.createBitmap(width, height + tabs.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		canvas.translate(0, height);
		tabs.draw(canvas);
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/mibebex-home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/mibebex-home.png");
	}

	/**
	 * Walks the view tree depth first. A hidden group skips its whole subtree, and only text views
	 * holding text are printed, as "[SimpleClassName] text".
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
