package fr.elnobex.mibebex;

import android.os.AsyncTask;

import fr.elnobex.mibebex.activity.AbstractMibebexActivity;

import org.json.JSONObject;

/**
 * Loads JSON for an activity. Views are turned off before the request starts and on again only
 * after a successful reply.
 */
public class GetJsonDataTask extends AsyncTask<String, Void, JSONObject> {

   private AbstractMibebexActivity mActivity;

   public GetJsonDataTask(AbstractMibebexActivity anActivity) {
      this.mActivity = anActivity;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      this.mActivity.disableViews();
   }

   @Override
   protected JSONObject doInBackground(String... aURLs) {
      return NetworkUtil.getJsonData(aURLs[0]);
   }

   @Override
   protected void onPostExecute(JSONObject result) {
      if (!this.isCancelled() && this.mActivity != null) {
         // On error the views stay off; setError is responsible for the screen from then on.
         if (result != null) {
            this.mActivity.enableViews();
            this.mActivity.setData(result);
         } else {
            this.mActivity.setError();
         }
      }
   }

}
