// Stand-in for the GCM client library's GCMRegistrar (push registration with Google Cloud Messaging).
// No server: register() makes the id itself and keeps it in the "gcm" preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	static final String PREFERENCES = "gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (android.os.Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		String id = "APA91b-" + Integer.toHexString((context.getPackageName() + ":" + String.join(",", senderIds)).hashCode())
				+ "-" + Long.toHexString(System.currentTimeMillis());
		setRegistrationId(context, id);
	}

	/**
	 * The id is cleared at once and no unregistered intent is delivered, so onUnregistered never
	 * runs; the library unregisters through the GCM service instead.
	 */
	public static void unregister(Context context) {
		setRegistrationId(context, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
