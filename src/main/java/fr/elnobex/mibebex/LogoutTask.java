/*
 * Logs the user out in the background. It ends any Facebook session when a Facebook id is stored,
 * calls the API logout with the saved session token and wipes the "Mibebex" preferences. Back on
 * the UI thread, HomeActivity then completes the disconnect with the progress dialog.
 */
package fr.elnobex.mibebex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.HomeActivity;
import fr.elnobex.mibebex.activity.MibebexActivity;

import org.json.JSONObject;

public class LogoutTask extends AsyncTask<String, Void, JSONObject> {

   private HomeActivity mActivity;
   private ProgressDialog mDialog;

   public LogoutTask(HomeActivity anActivity, ProgressDialog aDialog) {
      this.mActivity = anActivity;
      this.mDialog = aDialog;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected JSONObject doInBackground(String... aNothing) {
      JSONObject toReturn;
      SharedPreferences settings = this.mActivity.getSharedPreferences("Mibebex", Activity.MODE_PRIVATE);
      if (settings.contains("fb_uid")) {
         MibebexActivity.disconnectViaFacebook();
      }
      StringBuilder URL = new StringBuilder(this.mActivity.getResources().getString(R.string.mibebex_api))
         .append("apiLogout.php")
         .append("?").append("session=").append(settings.getString("session", ""));
      // A missing token is sent as an empty session value.
      toReturn = NetworkUtil.getJsonData(URL.toString());
      // Remove user data from local storage
      SharedPreferences.Editor editor = settings.edit();
      // Local data is cleared whether or not the reply is null, and commit writes synchronously,
      // which is acceptable on this background thread.
      editor.clear();
      editor.commit();
      return toReturn;
   }

   @Override
   protected void onPostExecute(JSONObject result) {
      Log.d("Mibebex", String.valueOf(result));
      // Runs even when the reply is null, so the screen is always told about the disconnect.
      this.mActivity.onDisconnect(this.mDialog);
   }

}
