/*
 * Flattens server JSON objects into string maps, with one method for each record kind: latest
 * entries, tips, jobs and companies. Fields are read with getString, so a required field missing
 * from the JSON throws JSONException, which is logged and turned into a null return. Callers must
 * therefore check for null. Keys are copied as they are, except where parseJobs maps alternative
 * server spellings onto one key.
 */
package fr.elnobex.mibebex;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

   /**
    * The number of rating categories parseCompany reads from "avgAry", keyed "1" through "4".
    */
   private static final int CATEGORIES_COUNT = 4;

   /**
    * The six common fields are read first, then "type" chooses the rest. "tips" and "jobs" each
    * add their own set of fields, "member" adds only the username, and any other type keeps just
    * the common six.
    */
   public HashMap<String, String> parseLatest(JSONObject aObject) {
      HashMap<String, String> toReturn = new HashMap<String, String>();
      String key;
      try {
         key = "id"; toReturn.put(key, aObject.getString(key));
         key = "avatar"; toReturn.put(key, aObject.getString(key));
         key = "image_url"; toReturn.put(key, aObject.getString(key));
         key = "date"; toReturn.put(key, aObject.getString(key));
         key = "subscription"; toReturn.put(key, aObject.getString(key));
         key= "type"; toReturn.put(key, aObject.getString(key));
         if (toReturn.get("type").equals("tips")) {
            key = "description"; toReturn.put(key, aObject.getString(key));
            key = "title"; toReturn.put(key, aObject.getString(key));
            key = "company"; toReturn.put(key, aObject.getString(key));
            key = "Useremail"; toReturn.put(key, aObject.getString(key));
            key = "lang"; toReturn.put(key, aObject.getString(key));
            key = "region"; toReturn.put(key, aObject.getString(key));
            key = "tips_userId"; toReturn.put(key, aObject.getString(key));
            key = "tips_username"; toReturn.put(key, aObject.getString(key));
            key = "LikeCount"; toReturn.put(key, aObject.getString(key));
            key = "UnLikeCount"; toReturn.put(key, aObject.getString(key));
            // The like and unlike counts and flags are kept as strings; nothing is converted to a
            // number here.
            key = "Like"; toReturn.put(key, aObject.getString(key));
            key = "UnLike"; toReturn.put(key, aObject.getString(key));
         } else if (toReturn.get("type").equals("jobs")) {
            key = "title"; toReturn.put(key, aObject.getString(key));
            key = "company"; toReturn.put(key, aObject.getString(key));
            key = "description"; toReturn.put(key, aObject.getString(key));
            key = "salary"; toReturn.put(key, aObject.getString(key));
            key = "industry"; toReturn.put(key, aObject.getString(key));
            key = "position"; toReturn.put(key, aObject.getString(key));
            key = "date_deadline"; toReturn.put(key, aObject.getString(key));
            key = "jobs_userId"; toReturn.put(key, aObject.getString(key));
            key = "jobs_username"; toReturn.put(key, aObject.getString(key));
            key = "Useremail"; toReturn.put(key, aObject.getString(key));
            key = "jobtype"; toReturn.put(key, aObject.getString(key));
            key = "tendance"; toReturn.put(key, aObject.getString(key));
            key = "lang"; toReturn.put(key, aObject.getString(key));
            key = "region"; toReturn.put(key, aObject.getString(key));
         } else if (toReturn.get("type").equals("member")) {
            key = "username"; toReturn.put(key, aObject.getString(key));
         }
      } catch (JSONException json) {
         Log.e("Mibebex", "JSON structure doesn't match");
         // Fields already copied are discarded with the map, so a partial record is never
         // returned.
         toReturn = null;
      }
      return toReturn;
   }

   /**
    * Every field is required here; unlike parseJobs, there are no alternative spellings.
    */
   public HashMap<String, String> parseTips(JSONObject aObject) {
      HashMap<String, String> toReturn = new HashMap<String, String>();
      String key;
      try {
         key = "id_tip"; toReturn.put(key, aObject.getString(key));
         key = "id_user"; toReturn.put(key, aObject.getString(key));
         key = "email"; toReturn.put(key, aObject.getString(key));
         key = "avatar"; toReturn.put(key, aObject.getString(key));
         key = "id_company"; toReturn.put(key, aObject.getString(key));
         key = "name"; toReturn.put(key, aObject.getString(key));
         key = "type"; toReturn.put(key, aObject.getString(key));
         key = "description"; toReturn.put(key, aObject.getString(key));
         key = "date_created"; toReturn.put(key, aObject.getString(key));
         key = "username"; toReturn.put(key, aObject.getString(key));
         key = "lang"; toReturn.put(key, aObject.getString(key));
         key = "region"; toReturn.put(key, aObject.getString(key));
         key = "image_url"; toReturn.put(key, aObject.getString(key));
         key = "LikeCount"; toReturn.put(key, aObject.getString(key));
         key = "UnLikeCount"; toReturn.put(key, aObject.getString(key));
         key = "Like"; toReturn.put(key, aObject.getString(key));
         key = "UnLike"; toReturn.put(key, aObject.getString(key));
      } catch (JSONException json) {
         Log.e("Mibebex", "JSON structure doesn't match");
         toReturn = null;
      }
      return toReturn;
   }

   /**
    * Accepts two reply shapes. In each if/else pair the first key found wins, and its value is
    * stored under a single key, so "job_id" becomes "id_job" and "Userid" becomes "id_user".
    * Optional fields that are absent are left out of the map.
    */
   public HashMap<String, String> parseJobs(JSONObject aObject) {
      HashMap<String, String> toReturn = new HashMap<String, String>();
      String key;
      try {
         if (aObject.has("id_job")) {
            key = "id_job"; toReturn.put(key, aObject.getString(key));
         } else if (aObject.has("job_id")) {
            key = "id_job"; toReturn.put(key, aObject.getString("job_id"));
         }
         if (aObject.has("id_user")) {
            key = "id_user"; toReturn.put(key, aObject.getString(key));
         } else if(aObject.has("Userid")) {
            key = "id_user"; toReturn.put(key, aObject.getString("Userid"));
         }
         if (aObject.has("email")) {
            key = "email"; toReturn.put(key, aObject.getString(key));
         }
         // avatar, position, industry, salary, date_deadline, datecreated, lang, region,
         // image_url, jobtype and tendance stay required in both shapes.
         key = "avatar"; toReturn.put(key, aObject.getString(key));
         if (aObject.has("id_company")) {
            key = "id_company"; toReturn.put(key, aObject.getString(key));
         }
         if (aObject.has("CompanyName")) {
            key = "name"; toReturn.put(key, aObject.getString("CompanyName"));
         }
         key = "position"; toReturn.put(key, aObject.getString(key));
         if (aObject.has("job_description")) {
            key = "description"; toReturn.put(key, aObject.getString("job_description"));
         } else if (aObject.has("description")) {
            key = "description"; toReturn.put(key, aObject.getString(key));
         }
         key = "industry"; toReturn.put(key, aObject.getString(key));
         key = "salary"; toReturn.put(key, aObject.getString(key));
         key = "date_deadline"; toReturn.put(key, aObject.getString(key));
         // The server's "datecreated" is stored as "date_created", the same key parseTips fills.
         key = "date_created"; toReturn.put(key, aObject.getString("datecreated"));
         if (aObject.has("userName")) {
            key = "username"; toReturn.put(key, aObject.getString("userName"));
         } else if (aObject.has("username")) {
            key = "username"; toReturn.put(key, aObject.getString(key));
         }
         key = "lang"; toReturn.put(key, aObject.getString(key));
         key = "region"; toReturn.put(key, aObject.getString(key));
         key = "image_url"; toReturn.put(key, aObject.getString(key));
         key = "jobtype"; toReturn.put(key, aObject.getString(key));
         key = "tendance"; toReturn.put(key, aObject.getString(key));
      } catch (JSONException json) {
         Log.e("Mibebex", "JSON structure doesn't match");
         toReturn = null;
      }
      return toReturn;
   }

   public HashMap<String, String> parseCompany(JSONObject aObject) {
      HashMap<String, String> toReturn = new HashMap<String, String>();
      String key;
      try {
         // name, id_company, rate_avg and avgAry are required.
         key = "name"; toReturn.put(key, aObject.getString(key));
         key = "id_company"; toReturn.put(key, aObject.getString(key));
         // An empty overall average is stored as "0".
         if (aObject.getString("rate_avg").equals("")) {
            key = "rate_avg"; toReturn.put(key, "0");
         } else {
            key = "rate_avg"; toReturn.put(key, aObject.getString(key));
         }

         JSONObject categories = aObject.getJSONObject("avgAry");
         for (int i = 1; i <= CATEGORIES_COUNT; i++) {
            String index = Integer.toString(i);
            // A category missing from the reply gets defaults. For index 3 these are rate_avg3
            // "0", category3 "3" and sub_categories3 of four zeros joined by "||". On success the
            // map therefore always holds all four numbered sets.
            if(!categories.has(index)) {
               key = "rate_avg" + index; toReturn.put(key, "0");
               key= "category" + index; toReturn.put(key, index);
               key = "sub_categories" + index; toReturn.put(key, "0||0||0||0");
            } else {
               JSONObject category = categories.getJSONObject(index);
               // Each category that is present must itself contain "rate_avg", "category" and
               // "subCategory". The last is stored as "sub_categories" followed by the index.
               key = "rate_avg" + index; toReturn.put(key, category.getString("rate_avg"));
               key= "category" + index; toReturn.put(key, category.getString("category"));
               key = "sub_categories" + index; toReturn.put(key, category.getString("subCategory"));
            }
         }
      } catch (JSONException json) {
         Log.e("Mibebex", "JSON structure doesn't match");
         toReturn = null;
      }
      return toReturn;
   }

}
