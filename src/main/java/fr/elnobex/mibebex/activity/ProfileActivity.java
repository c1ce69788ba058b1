/*
 * Profile screen whose buttons open the related screens. The push toggle posts the whole stored
 * profile, with the chosen notification flag, to updateProfile.php through GetJsonDataTask, which
 * hands the JSON reply to setData. The flag chosen in registerNotification waits in
 * mNotificationState. It is written to the session preferences only when the server answers
 * SUCCESS, so the stored flag follows what the server accepted.
 */
package fr.elnobex.mibebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.facebook.FacebookShare;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AbstractMibebexActivity
{
    /**
     * "1" or "0", set by registerNotification and saved by updateSharedPreferences once the reply
     * succeeds.
     */
    private String mNotificationState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        SharedPreferences settings = getSharedPreferences(MibebexActivity.SESSION_PREFERENCES, Context.MODE_PRIVATE);
        // Only a stored "1" checks the toggle; a missing or different value leaves it off.
        boolean notif = settings.getString("notification", "0").equals("1");
        ToggleButton btn = (ToggleButton) findViewById(R.id.profile_push_toggle);
        btn.setChecked(notif);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes results to the shared Facebook object so that a Facebook authorize flow launched
        // from this screen can complete.
        MibebexActivity.sFacebook.authorizeCallback(requestCode, resultCode, data);
    };

    @Override
    public void setData(JSONObject json)
    {
        try
        {
            // The first entry of "elements" is the status. Any value other than "SUCCESS" shows an
            // error toast and keeps the old stored flag, and a JSON error is only logged.
            JSONArray array = json.getJSONArray("elements");
            String textResult = array.get(0).toString();

            if (!textResult.equals("SUCCESS"))
            {
                Toast.makeText(this, getResources().getString(R.string.push_toggle_error), Toast.LENGTH_SHORT).show();
            }
            else
            {
                updateSharedPreferences();
            }
        }
        catch (JSONException e)
        {
            Log.d("Mibebex", "unable to edit notification setting. Cause :\n" + e.getMessage());
        }
    }


    /*******************************************************************************************************************************
     * Button Listeners
     ******************************************************************************************************************************/

    public void updateProfile(View view)
    {
        Intent intent = new Intent(this, UpdateProfileActivity.class);
        // setFlags replaces every intent flag with this value, whereas the buttons below use
        // addFlags.
        intent.setFlags(UpdateProfileActivity.UPDATE_PROFILE_FLAG);
        startActivity(intent);
    }

    public void myTips(View view)
    {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.addFlags(TipsActivity.FROM_PROFILE_FLAG);
        startActivity(intent);
    }
    
    public void myJobs(View view)
    {
        Intent intent = new Intent(this, JobsActivity.class);
        intent.addFlags(JobsActivity.FROM_PROFILE_FLAG);
        startActivity(intent);
    }

    public void myScore(View view)
    {
        Intent intent = new Intent(this, ScoreActivity.class);
        startActivity(intent);
    }

    public void myFavoriteDetails(View view)
    {
        Intent intent = new Intent(this, UpdateFavoriteActivity.class);
        startActivity(intent);
    }

    public void share(View view)
    {
        FacebookShare fc = new FacebookShare(this, getResources().getString(R.string.mibebex_share), 
                getResources().getString(R.string.wall_post_facebook), getResources().getString(R.string.mibebex));
        fc.init();
    }

    public void addFeedback(View view)
    {
        Intent intent = new Intent(this, AddFeedbackActivity.class);
        startActivity(intent);
    }

    public void registerNotification(View view)
    {
        SharedPreferences settings = getSharedPreferences(MibebexActivity.SESSION_PREFERENCES, Context.MODE_PRIVATE);
        String url = getResources().getString(R.string.mibebex_api) + "updateProfile.php";

        ToggleButton on = (ToggleButton) view;
        // The toggle has already switched state when its click handler runs, so isChecked is the
        // state the user just chose.
        if (on.isChecked())
        {
            mNotificationState = "1";
        }
        else
        {
            mNotificationState = "0";
        }

        // Posted as a form: the password stays out of the URL and every value is encoded.
        String[] names = { "session_id", "region", "lang", "password", "email", "avatar", "image_url", "firstname",
                "lastname", "age", "notification" };
        // Names and values are paired by position, so a new field must go into both arrays at the
        // same index. Every field except notification comes from the session preferences, with ""
        // when missing, and region and lang come from the device locale.
        String[] values = { settings.getString("session", ""), Locale.getDefault().getCountry(),
                Locale.getDefault().getLanguage(), settings.getString("password", ""), settings.getString("email", ""),
                settings.getString("avatar", ""), settings.getString("image_url", ""),
                settings.getString("firstname", ""), settings.getString("lastname", ""), settings.getString("age", ""),
                mNotificationState };
        GetJsonDataTask task = new GetJsonDataTask(this, names, values);
        task.execute(url);
    }
    
    /**
     * Called only from setData after a SUCCESS reply.
     */
    private void updateSharedPreferences()
    {
        SharedPreferences settings = getSharedPreferences(MibebexActivity.SESSION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("notification", mNotificationState);

        // commit writes synchronously, so the new flag is saved before setData returns.
        editor.commit();
    }
}
