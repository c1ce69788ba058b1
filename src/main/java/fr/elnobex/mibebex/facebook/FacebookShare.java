/*
 * Posts a feed story with a caption, description, name and fixed app picture through the Facebook
 * feed dialog. init checks the session of the Facebook object shared from MibebexActivity. A valid
 * session goes straight to sendStatus; otherwise authorize runs first, and LoginDialogListener
 * stores the token through AuthorizeListener before calling sendStatus. UpdateStatusListener then
 * reports the outcome with a toast. The constructor must have stored the activity and texts before
 * init, since both listeners read them.
 */
package fr.elnobex.mibebex.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.MibebexActivity;

public class FacebookShare {
	
	final int AUTHORIZE_ACTIVITY_RESULT_CODE = 27;
	String caption = "caption";
	String description = "description";
	String picture;
	String name = "name";
	Activity initActivity;
	ProgressDialog dialog;
	
	Facebook mFacebook;
	
	String[] main_items = new String[] {"Update Status"};
	String[] permissions = new String[] {"publish_stream"};
	
	
	public FacebookShare(Activity aActivity, String aCaption, String aDescription, String aName) {
		initActivity = aActivity;
		caption = aCaption;
		description = aDescription;
		name = aName;
		// The URL is the mibebex_images string followed directly by the file name, so any
		// separating slash must already be in that resource.
		picture = initActivity.getResources().getString(R.string.mibebex_images) + "mibebex.png";
		// Uses the static instance, so session state set elsewhere in the app decides which branch
		// init takes.
		mFacebook = MibebexActivity.sFacebook;
	}
	
	public void init() {
		if (mFacebook.isSessionValid()) {
			Log.d("Mibebex", "valid session");
			sendStatus(caption, description, picture, name);
		} else {
		    // Requests publish_stream with activity code 0; the result arrives in
		    // LoginDialogListener.
		    mFacebook.authorize(initActivity, permissions, 0, new LoginDialogListener());
		}	
	}
	
	private void sendStatus(String aCaption, String aDescription, String aPicture, String aName) {
		Bundle params = new Bundle();
		params.putString("caption", aCaption);
		params.putString("description", aDescription);
		params.putString("picture", aPicture);
		params.putString("name", aName);
		// The current token is passed along with the story fields in the dialog parameters.
		params.putString("access_token", mFacebook.getAccessToken());
		mFacebook.dialog(initActivity, "feed", params, new UpdateStatusListener());
	}
	private final class LoginDialogListener implements DialogListener {
		private AuthorizeListener mListener = new AuthorizeListener(initActivity);

		@Override
		public void onComplete(Bundle values) {
			mListener.onComplete(values);
			// Posts only after AuthorizeListener has saved the token, which completes the path
			// that init started.
			sendStatus(caption, description, picture, name);
		}

		@Override
		public void onFacebookError(FacebookError error) {
			mListener.onFacebookError(error);
			// Both error callbacks show the same authorize error toast, while a cancel only logs.
			Toast.makeText(initActivity, initActivity.getResources().getString(R.string.facebook_authorize_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(DialogError error) {
			mListener.onError(error);
			Toast.makeText(initActivity, initActivity.getResources().getString(R.string.facebook_authorize_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			mListener.onCancel();
		}
		
	}
	
	public class UpdateStatusListener extends BaseDialogListener {
		/**
		 * Read once when the listener is created, from the activity given to the constructor.
		 */
		Resources mRes =initActivity.getResources();
		public void onComplete(Bundle values) {
			
		    final String postId = values.getString("post_id");
		    // The feed dialog returns "post_id" only when the story was published; without it, as
		    // when the user cancels inside the dialog, the error toast is shown.
		    if (postId != null) {
		        Toast toast = Toast.makeText(initActivity.getApplicationContext(), mRes.getString(R.string.facebook_share_success), Toast.LENGTH_SHORT);
		        toast.show();
		    }
		    else {
		        // User clicked the Cancel button
		    	Toast toast = Toast.makeText(initActivity.getApplicationContext(), mRes.getString(R.string.facebook_share_error), Toast.LENGTH_SHORT);
		        toast.show();
		    }
		}
		
		@Override
		public void onFacebookError(FacebookError error) {
			Toast.makeText(initActivity.getApplicationContext(), mRes.getString(R.string.facebook_share_error), Toast.LENGTH_SHORT).show();
			Log.d("Mibebex","Dialog error :\n" + error.getMessage());
		}
		
		@Override
		public void onCancel() {
			Log.d("Mibebex","Facebook.request() Canceled");
		}
		
		
	}
}
