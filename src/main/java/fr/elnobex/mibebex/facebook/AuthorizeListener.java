/*
 * Receives the result of a Facebook login dialog. On success it saves the returned access token
 * and its expiry in the private "Mibebex" preferences; on error or cancel it only logs.
 */
package fr.elnobex.mibebex.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 *
 * AuthorizeListener Class
 * 
 * This class write the access token and its expiry into the shared preference
 * in case of successful authorization.
 */

public class AuthorizeListener implements DialogListener {

	private Context mContext;

	public AuthorizeListener(Context context) {
		mContext = context;
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.d("Mibebex","Facebook error :\n" + e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		Log.d("Mibebex","Dialog error :\n" + e.getMessage());
	}

	@Override
	public void onComplete(Bundle values) {
		String token = values.getString("access_token");
		// Bundle.getLong returns 0 when "expires_in" is absent or not a long, so a missing expiry
		// is stored as 0.
		long expiresIn = values.getLong("expires_in");

		SharedPreferences settings = mContext.getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("facebook_access_token", token);
		editor.putLong("facebook_expires_in", expiresIn);
		// commit writes synchronously before it returns, so the stored values can be read as soon
		// as onComplete finishes.
		editor.commit();

	}

	@Override
	public void onCancel() {
		Log.d("Mibebex","Facebook.authorize() Canceled");
	}

}
