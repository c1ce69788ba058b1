package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows the user to retrieve its password when the password is lost.
 */
public class RetrievePasswordActivity extends AbstractMibebexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password);
	}

	/**
	 * Send the email to the mibebex API to retrieve the password
	 * @param view the clicked view
	 */
	public void sendEmail(View view) {
		//Construction of the URL to reach the API
		String url = getResources().getString(R.string.mibebex_api) + "apiForgotPass.php" + "?";
		// The address is percent-encoded before being appended, so characters such as "+" or "&"
		// reach the API as part of the email value.
		url+="email=";
		EditText email = (EditText) findViewById(R.id.retrieve_password_email);
		String adress = email.getText().toString();
		url+=Uri.encode(adress);
		// The only check is for an "@" anywhere in the text, so an empty field or text without "@"
		// shows the dialog and sends nothing.
		if(adress.contains("@")){
			GetJsonDataTask getJsonData = new GetJsonDataTask(RetrievePasswordActivity.this);
			// The result comes back through setData or setError on this activity.
			getJsonData.execute(url);
			
			//The soft keyboard is removed
			View parent = findViewById(R.id.retrieve_password_btn);
			InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(parent.getWindowToken(),0);
		}
		else {
			//If the user's email is not valid, it is shown on a dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.valid_email).setCancelable(false).setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Called when getting the success from the API 
	 */
	@Override
	public void setData(JSONObject jsonobject) {
		String msg = getResources().getString(R.string.retrieve_pass_error);
		try {
			// A missing "Forgot Password" key or an empty array throws JSONException and falls
			// back to the error message set above.
			JSONArray array = jsonobject.getJSONArray("Forgot Password");
			// Only an exact first element "SUCCESS" switches to the success message; any other
			// value keeps the error message.
			if(array.get(0).equals("SUCCESS"))
				msg = getResources().getString(R.string.retrieve_pass_success);
		} catch (JSONException e) {
			//If there is a parsing error, the message shown is the error by default
			Log.d("Mibebex", "RetrievePasswordActivity : " + e.getMessage());
		}
		//The message is shown as a toast
		Toast.makeText(RetrievePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called when getting an error from the API
	 */
	@Override
	public void setError() {
		// Network or API failures show the same message as a failed reset.
		String msg = getResources().getString(R.string.retrieve_pass_error);
		//The message is shown as a toast
		Toast.makeText(RetrievePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
}
