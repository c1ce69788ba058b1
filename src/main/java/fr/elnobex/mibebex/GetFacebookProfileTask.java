/*
 * Reads the current Facebook user's profile in the background and builds a login query to the
 * Mibebex API from it. On the UI thread, a reply holding "elements" is stored through the
 * ConnectDialog, its observers are notified and a success toast is shown. A null result, from an
 * invalid session, a missing profile field or a failed request, shows the error toast instead.
 */
package fr.elnobex.mibebex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.ConnectDialog;
import fr.elnobex.mibebex.activity.MibebexActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches the signed-in Facebook profile in the background and then logs in to the Mibebex API
 * with it.
 */
public class GetFacebookProfileTask extends AsyncTask<Void, Void, JSONObject> {

   private ConnectDialog mDialog;

   public GetFacebookProfileTask(ConnectDialog aDialog) {
      super();
      this.mDialog = aDialog;
   }

   @Override
   protected JSONObject doInBackground(Void... aVoid) {
      Context aContext = this.mDialog.getContext();
      JSONObject toReturn = null;
      JSONObject response = null;
      try {
         // Without a valid session no request is made, response stays null, and the task returns
         // null.
         if(MibebexActivity.sFacebook.isSessionValid()) {
            Bundle params = new Bundle();
            params.putString("fields", "picture,name,first_name,last_name,email,locale");
            params.putString("access_token", MibebexActivity.sFacebook.getAccessToken());
            String jResult = MibebexActivity.sFacebook.request("me", params);
            response = new JSONObject(jResult);
         }
         if (response != null) {
            // The locale is split as language_REGION, so "fr_FR" gives lang "fr" and region "FR".
            // A locale without an underscore throws on loc[1], and the catch then returns null.
            String[] loc = response.getString("locale").split("_");
            String avatarURL = "";
            if (response.has("picture")) {
               JSONObject picture = response.getJSONObject("picture").getJSONObject("data");
               // A default silhouette picture is not sent, which leaves the avatar parameter
               // empty.
               if (!picture.getBoolean("is_silhouette"))
                  avatarURL = picture.getString("url");
            }
            // Build url link
            StringBuilder URL = new StringBuilder(aContext.getResources().getString(R.string.mibebex_api))
               .append("apiLogin.php")
               .append("?").append("region=").append(loc[1])
               .append("&").append("lang=").append(loc[0])
               .append("&").append("fbconnect=").append("yes")
               .append("&").append("uid=").append(response.getString("id"))
               .append("&").append("username=").append(URLEncoder.encode(response.getString("name")))
               .append("&").append("email=").append(URLEncoder.encode(response.getString("email")))
               .append("&").append("avatar=").append(URLEncoder.encode(avatarURL))
               .append("&").append("firstname=").append(URLEncoder.encode(response.getString("first_name")))
               .append("&").append("lastname=").append(URLEncoder.encode(response.getString("last_name")));
            // Ask for mibebex connection
            toReturn = NetworkUtil.getJsonData(URL.toString());
         }
      } catch (Exception e) {
         // Any failure here, including a profile that lacks email, first_name or last_name, is
         // logged and leaves the result null.
         Log.d("Mibebex", "Can't retrieve facebook info :\n" + e.getMessage());
      }
      return toReturn;
   }

   @Override
   protected void onPostExecute(JSONObject result) {
      // A cancelled task leaves the dialog open and untouched.
      if (this.isCancelled()) {

      } else {
         Context aContext = this.mDialog.getContext();
         JSONObject resultJson = null;
         try {
            // A null result throws here and the exception is swallowed, so it takes the same path
            // as a reply without "elements".
            resultJson = result.getJSONObject("elements");
         } catch (Exception e) {}
         if (resultJson != null) {
            this.mDialog.writeSharedPreferences(resultJson);
            this.mDialog.notifyNewConnectionObserver();
            Toast.makeText(aContext, aContext.getResources().getString(R.string.facebook_login_success), Toast.LENGTH_SHORT).show();
         } else {
            Toast.makeText(aContext, aContext.getResources().getString(R.string.facebook_login_error), Toast.LENGTH_SHORT).show();
         }
         // The dialog is dismissed on success and on failure alike.
         this.mDialog.dismiss();
      }
   }

}
