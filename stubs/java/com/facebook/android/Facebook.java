// Stand-in for the Facebook Android SDK's Facebook class (sign-in, Graph requests, feed dialog).
// One local account, read from stubs/data/facebook-me.json (or the file named by -Dfacebook.me);
// sign-in and dialogs complete at once on the calling thread; nothing goes to the network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mPosts = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		String id;
		try {
			id = account().getString("id");
		} catch (Exception e) {
			listener.onError(new DialogError("no account: " + e.getMessage()));
			return;
		}
		setAccessToken(mAppId + "|" + id + "|" + Long.toHexString(System.nanoTime()));
		// the stand-in's tokens don't expire: expires_in 0
		setAccessExpires(0);
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putLong("expires_in", 0);
		listener.onComplete(values);
	}

	// authorize() never starts an activity, so no result ever comes back for it.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only the "me" path is answered, from the account file, and a token passed in params must
	 * equal the stored one. The SDK sends any path to the Graph API.
	 */
	public String request(String graphPath, Bundle params) throws IOException {
		String token = params.getString("access_token", mAccessToken);
		if (!"me".equals(graphPath))
			return error("GraphMethodException", "Unsupported get request: " + graphPath);
		if (token == null || !token.equals(mAccessToken) || !isSessionValid())
			return error("OAuthException", "An active access token must be used.");
		return read();
	}

	public String logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		// Any action other than "feed" fails here through onError, whereas the SDK opens a web
		// dialog for it.
		if (!"feed".equals(action) || !isSessionValid()) {
			listener.onError(new DialogError("dialog " + action + " unavailable"));
			return;
		}
		try {
			Bundle values = new Bundle();
			values.putString("post_id", account().getString("id") + "_" + (++mPosts));
			listener.onComplete(values);
		} catch (Exception e) {
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	private static String read() throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("facebook.me", "stubs/data/facebook-me.json"))), StandardCharsets.UTF_8);
	}

	private static JSONObject account() throws IOException, JSONException {
		return new JSONObject(read());
	}

	private static String error(String type, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
