/*
 * Sends C2DM receive intents to GCMIntentService and checks the notification it posts under id 54.
 * The title and text come from the Type and Company extras. The content intent opens
 * MibebexActivity on the tab that matches the type. A push with no company falls back to generic
 * texts.
 */
package fr.elnobex.mibebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.MibebexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class GCMIntentServiceTest extends AppTestBase {

	/**
	 * Remembers the Notification object posted under id 54 and waits until a different object
	 * replaces it, since posting may happen after startCommand returns. Comparing by identity
	 * still catches a replacement when the texts are the same.
	 */
	private Notification push(ShadowNotificationManager manager, Intent message) {
		Notification before = manager.getNotification(54);
		Robolectric.buildService(GCMIntentService.class, message.setAction("com.google.android.c2dm.intent.RECEIVE"))
				.create().startCommand(0, 1);
		waitUntil(() -> manager.getNotification(54) != before);
		return manager.getNotification(54);
	}

	@Test
	public void pushMessageOpensNamedTab() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification n = push(manager, new Intent().putExtra("Type", "job").putExtra("Company", "Acme"));
		assertEquals(context.getString(R.string.notification_title, "job"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.string.notification_message, "Acme"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MibebexActivity.class.getName(), open.getComponent().getClassName());
		// A "job" push selects tab index 2, and the "tip" push below selects index 1.
		assertEquals(2, Robolectric.buildActivity(MibebexActivity.class, open).setup().get().getTabHost().getCurrentTab());

		n = push(manager, new Intent().putExtra("Type", "tip").putExtra("Company", "Acme"));
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(1, Robolectric.buildActivity(MibebexActivity.class, open).setup().get().getTabHost().getCurrentTab());

		// With no Company extra, the title is the app name and the text is the plain notification
		// string instead of the formatted ones.
		n = push(manager, new Intent().putExtra("Type", "tip"));
		assertEquals("Mibebex", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.string.notification), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
