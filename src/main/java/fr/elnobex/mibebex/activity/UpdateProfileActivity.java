/*
 * Shows one form that either registers a new member or edits the stored profile, with the mode
 * taken from the launching intent's flags. In edit mode onCreate fills the fields from the
 * "Mibebex" preferences. saveProfile checks the form, prepares the password and posts a
 * registration or an update request through GetJsonDataTask. The reply is handled by setData or
 * setError, which hide the wait indicator and show a toast; a successful update copies the posted
 * values into the preferences. Picking an avatar goes through ChooseAvatarActivity and comes back
 * in onActivityResult.
 */
package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends AbstractMibebexActivity {

    /**
     * Compared against getIntent().getFlags(): onCreate tests for UPDATE_PROFILE_FLAG, while
     * setData, setError and saveProfile test for CREATE_PROFILE_FLAG, so the launcher must set
     * exactly one of the two.
     */
    public static final int UPDATE_PROFILE_FLAG = 15;
    public static final int CREATE_PROFILE_FLAG = 16;
    /**
     * Request code given to startActivityForResult in getAllAvatars and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT = 42;
    /**
     * Holds the result code returned by the avatar picker.
     */
    private int mAvatarId;
    private String mAvatarName = "";
    private String mAvatarUrl = "";
    /**
     * Filled by saveProfile and read again by updateSharedPreferences when the update reply
     * arrives, so they hold the values that were posted; mPassword holds the transformed password,
     * not the typed text.
     */
    private String mEmail = "";
    private String mPassword = "";
    private String mFirstname = "";
    private String mLastname = "";
    private String mAge = "";
    private int mFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_profile);

        // The whole flag value is compared, so any extra flag bits on the intent would match
        // neither mode.
        mFlag = getIntent().getFlags();

        if (mFlag == UPDATE_PROFILE_FLAG) {
            EditText username = (EditText) findViewById(R.id.update_profile_username);
            EditText email = (EditText) findViewById(R.id.update_profile_mail);
            EditText password = (EditText) findViewById(R.id.update_profile_password1);
            EditText password2 = (EditText) findViewById(R.id.update_profile_password2);
            EditText firstname = (EditText) findViewById(R.id.update_profile_name);
            EditText lastname = (EditText) findViewById(R.id.update_profile_surname);
            EditText age = (EditText) findViewById(R.id.update_profile_age);
            ImageView avatar = (ImageView) findViewById(R.id.choose_avatar_thumb);

            // Prefills from the same keys that updateSharedPreferences writes. The password fields
            // stay empty and only get a hint, because an empty password means "keep the stored
            // one" in saveProfile.
            SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
            username.setText(settings.getString("username", ""));
            email.setText(settings.getString("email", ""));
            password.setHint(R.string.change_password);
            password2.setHint(R.string.change_password);
            firstname.setText(settings.getString("firstname", ""));
            lastname.setText(settings.getString("lastname", ""));
            String ageString = settings.getString("age", "");
            // A stored age of "0" shows as an empty field, so saving without touching it sends an
            // empty age rather than 0.
            if (ageString.equals("0")) {
                age.setText("");
            } else {
                age.setText(ageString);
            }

            // Only when an avatar is stored: its name and URL are remembered so an unchanged
            // avatar is sent again on save, its thumbnail loads in the background, and the prompt
            // text is hidden.
            if (!settings.getString("image_url", "").equals("")) {
                mAvatarUrl = settings.getString("image_url", "");
                mAvatarName = settings.getString("avatar", "");
                GetThumnailsTask task = new GetThumnailsTask(avatar);
                task.execute(settings.getString("image_url", ""));
                findViewById(R.id.update_profile_avatar_text).setVisibility(View.GONE);
            }
        } else {
            // In registration mode the form stays empty and only its title changes.
            TextView txtTitle = (TextView) findViewById(R.id.update_profile_title);
            txtTitle.setText(R.string.new_member);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without result data the current avatar is kept; otherwise the picker's result code, name
        // and URL replace it and the new thumbnail is loaded.
        if (requestCode == REQUEST_CODE_SELECT && data != null) {
            mAvatarId = resultCode;
            mAvatarName = data.getExtras().getString("name");
            mAvatarUrl = data.getExtras().getString("url");
            ImageView imageRef = (ImageView) findViewById(R.id.choose_avatar_thumb);
            GetThumnailsTask task = new GetThumnailsTask(imageRef);
            task.execute(mAvatarUrl);
            findViewById(R.id.update_profile_avatar_text).setVisibility(View.GONE);
        }

    }

    @Override
    public void setData(JSONObject response) {
        // A null response changes nothing, so the wait indicator stays visible.
        if (response != null) {
            findViewById(R.id.update_profile_wait).setVisibility(View.GONE);

            if (mFlag == CREATE_PROFILE_FLAG) {
                try {
                    // Registration counts as successful only when the "elements" array serialises
                    // to exactly ["YES"]. A missing key or any other structure ends in the catch
                    // and shows the same error toast.
                    if (response.getJSONArray("elements").toString()
                            .equals("[\"YES\"]")) {
                        Toast.makeText(this,
                                getResources().getString(R.string.new_profile_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.new_profile_error),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d("Mibebex",
                            "wrong JSON response structure \ncause: " + e.getMessage());
                    Toast.makeText(this, getResources().getString(R.string.new_profile_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    // An update succeeds only when the first element of "elements" reads
                    // "SUCCESS". Only then are the posted values copied into the preferences, so a
                    // failed update leaves the stored profile unchanged.
                    if (response.getJSONArray("elements").get(0).toString()
                            .equals("SUCCESS")) {
                        updateSharedPreferences();

                        Toast.makeText(this,
                                getResources().getString(R.string.update_profile_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.update_profile_error),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.d("Mibebex",
                            "wrong JSON response structure \ncause: " + e.getMessage());
                    Toast.makeText(this, getResources().getString(R.string.update_profile_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public void setError() {
        // Hides the indicator shown by saveProfile and chooses the error message by mode.
        findViewById(R.id.update_profile_wait).setVisibility(View.GONE);
        if (mFlag == CREATE_PROFILE_FLAG) {
            Toast.makeText(this, getResources().getString(R.string.new_profile_error), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.update_profile_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void saveProfile(View view) {
        String username = ((EditText) findViewById(R.id.update_profile_username)).getText().toString();
        mEmail = ((EditText) findViewById(R.id.update_profile_mail)).getText().toString();
        mPassword = ((EditText) findViewById(R.id.update_profile_password1)).getText().toString();
        String password2 = ((EditText) findViewById(R.id.update_profile_password2)).getText().toString();
        mFirstname = ((EditText) findViewById(R.id.update_profile_name)).getText().toString();
        mLastname = ((EditText) findViewById(R.id.update_profile_surname)).getText().toString();
        mAge = ((EditText) findViewById(R.id.update_profile_age)).getText().toString();
        // An empty first password means keep the current one: the stored value, already
        // transformed, fills both copies, so the match check below passes whatever the second
        // field holds. Otherwise both copies go through ConnectDialog.encryption before they are
        // compared.
        if (mPassword.equals("")) {
            SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
            mPassword = settings.getString("password", "");
            password2 = mPassword;
        } else {
            mPassword = ConnectDialog.encryption(mPassword);
            password2 = ConnectDialog.encryption(password2);
        }

        // Username, email and both password copies must be non-empty; first name, last name, age
        // and avatar may be left empty.
        if (username.equals("") || mEmail.equals("") || mPassword.equals("") || password2.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.four_fields_required).setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (!mPassword.equals(password2)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.password_copy_error).setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The indicator stays visible until setData gets a non-null reply or setError runs.
            findViewById(R.id.update_profile_wait).setVisibility(View.VISIBLE);
            SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
            String url;
            String[] names;
            String[] values;

            // Registration sends username but no session; update sends session and notification
            // from preferences but no username, so the username can't be changed here. The values
            // are posted as a form, so the password stays out of the URL.
            if (mFlag == CREATE_PROFILE_FLAG) {
                url = getResources().getString(R.string.mibebex_api) + "apiRegister.php";
                // names and values are parallel arrays paired by index (9 entries here, 11 for
                // updates), so a field added to one must go at the same index in the other.
                names = new String[] {"region", "lang", "username", "password", "email", "avatar", "firstname",
                        "lastname", "age"};
                values = new String[] {Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), username,
                        mPassword, mEmail, mAvatarName, mFirstname, mLastname, mAge};
            } else {
                url = getResources().getString(R.string.mibebex_api) + "updateProfile.php";
                names = new String[] {"session_id", "region", "lang", "notification", "password", "email", "avatar",
                        "image_url", "firstname", "lastname", "age"};
                values = new String[] {settings.getString("session", ""), Locale.getDefault().getCountry(),
                        Locale.getDefault().getLanguage(), settings.getString("notification", ""), mPassword, mEmail,
                        mAvatarName, mAvatarUrl, mFirstname, mLastname, mAge};
            }

            GetJsonDataTask task = new GetJsonDataTask(this, names, values);
            task.execute(url);
        }
    }

    public void getAllAvatars(View view) {
        // The picker's answer arrives in onActivityResult under REQUEST_CODE_SELECT.
        Intent intent = new Intent(this, ChooseAvatarActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    /**
     * Update the SharedPreferences once the user successfully updated his profile
     */
    private void updateSharedPreferences() {
        // Writes only what saveProfile posted and leaves username, session and notification
        // untouched; commit writes synchronously, before the success toast appears.
        SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("email", mEmail);
        editor.putString("password", mPassword);
        editor.putString("firstname", mFirstname);
        editor.putString("lastname", mLastname);
        editor.putString("age", mAge);
        editor.putString("image_url", mAvatarUrl);
        editor.putString("avatar", mAvatarName);
        editor.commit();
    }
}
