/*
 * Receives push messages from the GCM library and turns each one into a status-bar notification
 * that opens MibebexActivity; registration and error callbacks are only logged. A message carrying
 * both "Type" and "Company" extras gets a tailored title and text, and passes its type on as the
 * "tab" extra. Any other message gets a generic text.
 */
package fr.elnobex.mibebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.mibebex.main.R;

import fr.elnobex.mibebex.activity.MibebexActivity;

public class GCMIntentService extends GCMBaseIntentService {

   /**
    * A single fixed id, so each new message replaces the previous notification instead of adding
    * another.
    */
   private static final int NOTIFICATION_ID = 54;

   /**
    * Fetched on the first message and kept in a static field for later messages in the same
    * process.
    */
   private static NotificationManager sManager = null;

   @Override
   protected void onError(Context aContext, String aErrorId) {
       Log.e("Mibebex", "GCM : error " + aErrorId);
   }

   @Override
   protected void onMessage(Context aContext, Intent aIntent) {
       if (sManager == null)
          sManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
       Intent intentToSend = new Intent(this, MibebexActivity.class);
       String tabName = aIntent.getStringExtra("Type");
       String companyName = aIntent.getStringExtra("Company");
       String title;
       String message;
       // Both extras are needed for the tailored text. If either is missing, no "tab" extra is set
       // and the activity opens without one.
       if (companyName != null && tabName != null) {
          title = getResources().getString(R.string.notification_title, tabName);
          message = getResources().getString(R.string.notification_message, companyName);
          intentToSend.putExtra("tab", tabName);
       } else {
          title = "Mibebex";
          message = getResources().getString(R.string.notification);
       }
       Notification notif = new Notification(R.drawable.ic_notify, "Mibebex", System.currentTimeMillis());
       // Request code 0: an earlier pending intent is reused, its extras replaced by this message's.
       PendingIntent pendigIntent = PendingIntent.getActivity(this, 0, intentToSend, PendingIntent.FLAG_UPDATE_CURRENT);
       notif.setLatestEventInfo(this, title, message, pendigIntent);
       sManager.notify(NOTIFICATION_ID, notif);
   }

   @Override
   protected void onRegistered(Context aContext, String aRegId) {
       Log.d("Mibebex", aRegId);
   }

   @Override
   protected void onUnregistered(Context aContext, String aRegId) {
       Log.d("Mibebex", aRegId);
   }

}
