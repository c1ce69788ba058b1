/*
 * Posts form data to the server in the background and hands the JSON reply, possibly null, to the
 * ConnectDialog's authentication check.
 */
package fr.elnobex.mibebex;

import android.os.AsyncTask;

import fr.elnobex.mibebex.activity.ConnectDialog;

import org.json.JSONObject;

public class GetProfileTask extends AsyncTask<String, Void, JSONObject> {

   private ConnectDialog mDialog;

   public GetProfileTask(ConnectDialog aDialog) {
      super();
      this.mDialog = aDialog;
   }

   @Override
   protected JSONObject doInBackground(String... aProfileParams) {
      String url = aProfileParams[0];
      // Arguments are the URL followed by alternating names and values. For example, (url, "a",
      // "1", "b", "2") gives keys {a, b} and values {1, 2}. The argument count must be odd, or the
      // last pair reads past the end.
      String[] keys = new String[aProfileParams.length/2];
      String[] values = new String[aProfileParams.length/2];
      for (int i = 1, k = 0; i < aProfileParams.length; i += 2, k++) {
         keys[k] = aProfileParams[i];
         values[k] = aProfileParams[i+1];
      }
      return NetworkUtil.postJsonData(url, keys, values);
   }

   @Override
   protected void onPostExecute(JSONObject result) {
      if(!this.isCancelled() && this.mDialog != null)
         this.mDialog.checkAuthentication(result);
   }

}
