/*
 * Shows a feedback form with three link texts made clickable, and sends the typed text to the
 * feedback script. submitFeedback builds a query URL from the API base, the stored user id and the
 * encoded text. It then starts a GetJsonDataTask with this activity, shows a wait indicator and
 * hides the keyboard. setData and setError, the AbstractMibebexActivity callbacks, clear that
 * indicator and toast success or failure.
 */
package fr.elnobex.mibebex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.MibebexApiFunctions;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedbackActivity extends AbstractMibebexActivity {

	// LIFECYCLE
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_feedback);
		// make links clickable
		Linkify.addLinks((TextView) findViewById(R.id.add_feedback_web), Linkify.WEB_URLS);
		Linkify.addLinks((TextView) findViewById(R.id.add_feedback_facebook), Linkify.WEB_URLS);
		Linkify.addLinks((TextView) findViewById(R.id.add_feedback_twitter), Linkify.WEB_URLS);
	}

	// UI METHODS
	/**
	 * Submit user's feedback.
	 * 
	 * @param aView
	 *            The submit button.
	 */
	public void submitFeedback(final View aView) {
		// Read at submit time; an empty field is still sent, as an empty feedback parameter.
		final String desc = ((EditText) findViewById(R.id.add_feedback_desc)).getText().toString();
		// generate URL for the request to php API
		final SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		// The user id comes from the private "Mibebex" preferences, with an empty default when
		// none is stored; the feedback value is appended on the next line.
		String requestUrl = getResources().getString(R.string.mibebex_api) + MibebexApiFunctions.POST_FEEDBACK + "?" + "user_id=" + settings.getString("id_user", "") + "&" + "feedback=";
		// Encoding keeps the text inside one query parameter: "good app & fast" becomes
		// "good+app+%26+fast", so the "&" cannot start a new parameter.
		requestUrl += URLEncoder.encode(desc);
		new GetJsonDataTask(this).execute(requestUrl);
		findViewById(R.id.add_feedback_wait).setVisibility(View.VISIBLE);
		// hide keyboard
		final View view = findViewById(R.id.add_feedback);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// INTERNAL METHODS
	/**
	 * @see fr.elnobex.mibebex.activity.AbstractMibebexActivity#setData(org.json.JSONObject)
	 */

	@Override
	public void setData(final JSONObject aJsonData) {
		// Hidden before any check, so every outcome, including a null result, clears the
		// indicator.
		findViewById(R.id.add_feedback_wait).setVisibility(View.GONE);
		if (aJsonData != null) {
			Log.d("Mibebex", aJsonData.toString());
			try {
				// Success only when the first element of the "Feedback" array reads "SUCCESS"; a
				// missing key or an empty array throws JSONException and ends on the error toast.
				if (aJsonData.getJSONArray("Feedback").get(0).toString().equals("SUCCESS")) {
					Toast.makeText(this, getResources().getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
				}
			} catch (final JSONException e) {
				Toast.makeText(this, getResources().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @see fr.elnobex.mibebex.activity.AbstractMibebexActivity#setError()
	 */
	@Override
	public void setError() {
		findViewById(R.id.add_feedback_wait).setVisibility(View.GONE);
		Toast.makeText(this, getResources().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
	}
}
