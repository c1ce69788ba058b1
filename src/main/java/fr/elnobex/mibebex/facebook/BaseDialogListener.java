/*
 * Gives Facebook dialog listeners default error and cancel callbacks that only write a debug log
 * under the "Mibebex" tag. Subclasses still have to implement onComplete.
 */
package fr.elnobex.mibebex.facebook;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Facebook dialog listener logging the callbacks its subclasses don't handle.
 */
public abstract class BaseDialogListener implements DialogListener {

	@Override
	public void onFacebookError(FacebookError e) {
		// Only the message is logged, not the stack trace.
		Log.d("Mibebex","Facebook error :\n" + e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		Log.d("Mibebex","Dialog error :\n" + e.getMessage());
	}

	@Override
	public void onCancel() {
		Log.d("Mibebex","Facebook dialog Canceled");
	}
}
