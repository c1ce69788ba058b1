package fr.elnobex.mibebex;

import android.os.AsyncTask;

import fr.elnobex.mibebex.activity.AbstractMibebexActivity;

import org.json.JSONObject;

/**
 * Loads JSON for an activity. Views are turned off before the request starts and on again only
 * after a successful reply. Given parameter names and values, it posts them as a form instead of
 * reading the URL, so that they stay out of the request line.
 */
public class GetJsonDataTask extends AsyncTask<String, Void, JSONObject> {

   private AbstractMibebexActivity mActivity;
   private String[] mParamsName;
   private String[] mParamsValues;

   public GetJsonDataTask(AbstractMibebexActivity anActivity) {
      this.mActivity = anActivity;
   }

   public GetJsonDataTask(AbstractMibebexActivity anActivity, String[] aParamsName, String[] aParamsValues) {
      this(anActivity);
      this.mParamsName = aParamsName;
      this.mParamsValues = aParamsValues;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      this.mActivity.disableViews();
   }

   @Override
   protected JSONObject doInBackground(String... aURLs) {
      if (this.mParamsName != null) {
         return NetworkUtil.postJsonData(aURLs[0], this.mParamsName, this.mParamsValues);
      }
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
