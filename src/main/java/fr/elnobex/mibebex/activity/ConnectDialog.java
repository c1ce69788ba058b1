/*
 * Shows the login dialog and exchanges a username and hashed password for a session.
 * ValidateListener gathers the fields and sends the request. checkAuthentication reads the reply,
 * and writeSharedPreferences stores the session and profile fields in the "Mibebex" preferences.
 * After a successful login, registered observers are notified and the optional button is
 * relabelled. Other buttons open account creation, password recovery or Facebook login.
 */
package fr.elnobex.mibebex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.mibebex.main.R;

import fr.elnobex.mibebex.GetProfileTask;
import fr.elnobex.mibebex.NewConnectionObservable;
import fr.elnobex.mibebex.NewConnectionObserver;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDialog extends Dialog implements NewConnectionObservable {
	private Context mContext = null;
	private Button mButton = null;
	
	/**
	 * Shared by the validate button and the password field's editor action, so both paths submit
	 * the same way.
	 */
	private class ValidateListener implements View.OnClickListener,
	        TextView.OnEditorActionListener {
		public void onClick(View v) {
			checkPassword();
			View validate = findViewById(R.id.home_connect);
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(validate.getWindowToken(), 0);
		}
		
    public boolean onEditorAction(TextView v, int action, KeyEvent event) {
      checkPassword();
      return false;
    }
		
    private void checkPassword() {
      JSONObject fake;
      String username = ((EditText) findViewById(R.id.home_connect_username))
      		.getText().toString(),
      password = ((EditText) findViewById(R.id.home_connect_password))
      		.getText().toString();
      
      // An empty password skips the network and sends a local reply with session "NULL", so the
      // usual authentication error is shown.
      if (password.equals("")) {
        try {
          fake = new JSONObject("{\"elements\":{\"session\":\"NULL\"}}");
          checkAuthentication(fake);
        } catch (JSONException e) { }
      }
      else {
        findViewById(R.id.home_connect_wait).setVisibility(View.VISIBLE);
        // Uses the system resources' locale for region and language, not the app's default locale.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String lang = locale.getLanguage();
        String region = locale.getCountry();
      	// Arguments after the URL alternate key and value; push flags are "1" only when the device
      	// has a GCM registration.
      	new GetProfileTask(ConnectDialog.this).execute(
            mContext.getResources().getString(R.string.mibebex_api) + "apiLogin.php",
            "username", username,
            "password", encryption(password),
            "deviceToken", GCMRegistrar.getRegistrationId(mContext),
            "type", "android",
            "build", "pro",
            "region", region,
            "lang", lang,
            "push_for_jobs", (GCMRegistrar.isRegistered(mContext)) ? "1" : "0",
            "push_for_tips", (GCMRegistrar.isRegistered(mContext)) ? "1" : "0"
          );
      }
    }
	}
	
	private class FacebookConnectListener implements View.OnClickListener {
		public void onClick(View v) {
			MibebexActivity.connectViaFacebook(ConnectDialog.this);
		}  
	}
	
	private class RecoverListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(mContext, RetrievePasswordActivity.class);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Opens the profile screen in creation mode through its CREATE_PROFILE_FLAG.
	 */
	private class NewListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UpdateProfileActivity.class);
			intent.addFlags(UpdateProfileActivity.CREATE_PROFILE_FLAG);
			mContext.startActivity(intent);
		}
	}
	
	public ConnectDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * The button, when given, is relabelled with the disconnect text after a successful login.
	 */
	public ConnectDialog(Context context, Button button) {
		super(context);
		mContext = context;
		mButton = button;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView for the title to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_connect);
		findViewById(R.id.home_connect_wait).setVisibility(View.GONE);
		findViewById(R.id.home_connect_auth_err).setVisibility(View.GONE);
		ValidateListener listener = new ValidateListener();
    ((EditText) findViewById(R.id.home_connect_password)).setOnEditorActionListener(listener);
    findViewById(R.id.home_connect_validate).setOnClickListener(listener);
		findViewById(R.id.home_connect_new).setOnClickListener(new NewListener());
		findViewById(R.id.home_connect_recover).setOnClickListener(new RecoverListener());
		findViewById(R.id.home_connect_facebook).setOnClickListener(new FacebookConnectListener());
	}
	
	// TODO le code est sur le telephone du client peut être ce n'est pas suffisant
  public static String encryption(String pwd) {
  	// SHA-1 of a fixed prefix followed by the password, written as uppercase hex with two
  	// characters per byte, so the result has 40 characters. Returns an empty string if SHA-1 is
  	// unavailable.
  	try {
  		MessageDigest algorithm = MessageDigest.getInstance("SHA-1");  		
  		algorithm.update(("YOUR_PASSWORD_SALT" + pwd).getBytes());  		
  		ByteBuffer encryptedPassword = ByteBuffer.wrap(algorithm.digest());		
  		String ret = "";  		
  		for (int i = 0; i != encryptedPassword.capacity(); i++)
  			ret += String.format("%02X", encryptedPassword.get());			
  		return ret;
  	} catch (NoSuchAlgorithmException e) {
  		e.printStackTrace();
  	}
  	return "";
  }
	
	/**
	 * A null profile means the request failed, which gives the API error toast. A session of
	 * "NULL" shows the inline authentication error and leaves the dialog open. Any other session
	 * is stored, and then the dialog is cancelled.
	 */
	public void checkAuthentication(JSONObject profile) {
		JSONObject elem = null;
		
	  findViewById(R.id.home_connect_wait).setVisibility(View.GONE);
		if (profile != null) {
			try {
				elem = profile.getJSONObject("elements");
				if (elem.getString("session").equals("NULL"))
					findViewById(R.id.home_connect_auth_err).setVisibility(View.VISIBLE);
				else {
  				writeSharedPreferences(elem);
  				// Observers are notified only after the preferences are written, so they can read
  				// the new session.
  				notifyNewConnectionObserver();
  				if (mButton != null)
  					mButton.setText(mContext.getResources().getString(R.string.deconnexion));
  				Toast.makeText(mContext, R.string.connected,
  						Toast.LENGTH_SHORT).show();
  				cancel();
				}
			} catch (JSONException e) {
				Log.d("Mibebex", "Authentication error");
			}
		} else {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.mibebex_api_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes the "elements" object. The profile is the child named first by names() inside its
	 * "profile" object.
	 */
	public void writeSharedPreferences(JSONObject profile) {
		JSONArray names;
		JSONObject elem;
		SharedPreferences.Editor editor = null;
		
		try {
			SharedPreferences settings =
					mContext.getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putString("session", profile.getString("session"));
			elem = profile.getJSONObject("profile");
			elem = elem.getJSONObject(elem.names().get(0).toString());
			names = elem.names();
			// Copies every field of that profile as a string, skipping its own "session" key so
			// the session stored above is kept.
			for (int i = 0; i != elem.length(); i++) {
				String name = names.getString(i);
				if (!name.equals("session"))
					editor.putString(name, elem.getString(name));
			}
			editor.commit();
		} catch (JSONException e) {
			Log.d("Mibebex", "Authentication error");
			// On a parse error the whole "Mibebex" preferences file is cleared and committed, not
			// just the fields written here.
			if (editor != null) {
				editor.clear();
				editor.commit();
			}
		}
	}

	/**
	 * Observers added here are the ones called by notifyNewConnectionObserver after a successful
	 * login.
	 */
	@Override
	public void registerNewConnectionObserver(NewConnectionObserver obs) {
		observers.add(obs);
	}

	@Override
	public void notifyNewConnectionObserver() {
		for (NewConnectionObserver obs : observers)
			obs.onNewConnection();
	}
}
