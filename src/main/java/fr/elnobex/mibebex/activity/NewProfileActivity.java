/*
 * Registers a new member, reusing the profile update layout under a new title. The avatar
 * chooser's result supplies an avatar name, whose thumbnail is loaded into the form for
 * saveProfile to send later. saveProfile checks the four required fields and then the password
 * match before starting a GetJsonDataTask against the register endpoint. setData turns the reply
 * into a success or error toast.
 */
package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.GetThumnailsTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewProfileActivity extends AbstractMibebexActivity {
	
	/**
	 * Empty until an avatar is chosen, and sent empty if none is.
	 */
	private String mAvatarName = "";
	/**
	 * Ties the avatar chooser's result back to onActivityResult.
	 */
	private static final int REQUEST_CODE_SELECT = 42;
	private int mAvatarId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//on Layout needed
		setContentView(R.layout.update_profile);
		// for cutting some code and useless layout : we use update_profile
		((TextView)findViewById(R.id.update_profile_title)).setText(R.string.new_member);
	}

	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		// Any result that carries data is taken, whatever its code; a result without data leaves
		// the previous avatar in place.
		if(requestCode == REQUEST_CODE_SELECT && data != null){
			// The result code is kept as the avatar id.
			mAvatarId = resultCode;
			// record the name and display the avatar
			mAvatarName = data.getExtras().getString("name");
			ImageView iv = (ImageView)findViewById(R.id.choose_avatar_thumb);
			GetThumnailsTask getThumnailsTask = new GetThumnailsTask(iv);
			// The thumbnail is fetched from the returned url into the form's image view.
			getThumnailsTask.execute(data.getExtras().getString("url"));

			// Hide the label allowing to get an avatar
			findViewById(R.id.update_profile_avatar_text).setVisibility(View.GONE);
		}
	}

	@Override
	public void setData(final JSONObject result){
		if (result != null) {
			try {
				//  get the value of the JSONObject with the key "elements"
				JSONArray jsonArray = result.getJSONArray("elements");
				// The whole array is compared as text, so only a one-element array holding exactly
				// "YES" counts as success.
				String flag = jsonArray.toString();
				if(flag.equals("[\"YES\"]")){
					Toast.makeText(
							NewProfileActivity.this, 
							getResources().getString(R.string.new_profile_success), 
							Toast.LENGTH_SHORT)
							.show();
				}
				else{
					Toast.makeText(
							NewProfileActivity.this, 
							getResources().getString(R.string.new_profile_error), 
							Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				Log.d("Mibebex", "wrong JSON response structure \n"+"cause: "+e.getMessage());
				Toast.makeText(NewProfileActivity.this, getResources().getString(R.string.new_profile_error), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			// A null reply shows the string resource named for the tip screen's error.
			Toast.makeText(
					NewProfileActivity.this, 
					getResources().getString(R.string.new_tip_error), 
					Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * @param v
	 */
	public void saveProfile(final View v){
		String username = ((EditText)findViewById(R.id.update_profile_username)).getText().toString();
		String email =  ((EditText)findViewById(R.id.update_profile_mail)).getText().toString();
		String password =  ((EditText)findViewById(R.id.update_profile_password1)).getText().toString();
		String password_confirm =  ((EditText)findViewById(R.id.update_profile_password2)).getText().toString();
		String firstname =  ((EditText)findViewById(R.id.update_profile_name)).getText().toString();
		String lastname =  ((EditText)findViewById(R.id.update_profile_surname)).getText().toString();
		String avatar =  mAvatarName;

		// The four required fields are checked before the password match, so an empty form shows
		// the required-fields message. First name, last name and avatar may be empty.
		if(username.equals("") || email.equals("") || password.equals("") || password_confirm.equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.four_fields_required)
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if(!password.equals(password_confirm)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.password_copy_error)
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			// posted as a form, so that the password stays out of the URL
			GetJsonDataTask getJsonDataTask = new GetJsonDataTask(this,
					new String[] {"region", "lang", "username", "password", "email", "avatar", "firstname", "lastname"},
					new String[] {"fr", "fr", username, password, email, mAvatarName, firstname, lastname});
			// The task above always sends region and language as "fr", whatever the device locale,
			// unlike NewJobActivity. The endpoint is apiRegister.php under the API base string.
			String url = getResources().getString(R.string.mibebex_api)+"apiRegister.php";
			getJsonDataTask.execute(url);
		}
	}

	/**
	 * @param v
	 */
	public void getAllAvatars(final View v){
		// The chosen avatar returns through onActivityResult under REQUEST_CODE_SELECT.
		Intent intent = new Intent(this, ChooseAvatarActivity.class);
		startActivityForResult(intent,REQUEST_CODE_SELECT);
	}

}
