/*
 * Converts date strings between the server's "yyyy-MM-dd HH:mm:ss" format, caller-given patterns
 * and the display format "dd MMM yyyy", and also formats epoch seconds and elapsed-time labels.
 * Each method builds a new SimpleDateFormat in the device's default locale and time zone. Parse
 * failures are logged, and a fallback value is returned in their place.
 */
package fr.elnobex.mibebex;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * Collection of utils to format and parse date
 */
public class DateUtil {

   public final static String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
   public final static String US_DATE_FORMAT = "yyyy-MM-dd";
   public final static String NEW_DATE_FORMAT = "dd MMM yyyy";

   public static Date getDate (String aDate) {
      SimpleDateFormat formater = new SimpleDateFormat(API_DATE_FORMAT);
      Date toReturn = null;
      try {
         toReturn = formater.parse(aDate);
      } catch (ParseException e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
         // An unparsable string yields the current time, so callers can't tell a bad date apart
         // from now.
         toReturn = new Date();
      }
      return toReturn;
   }

   public static String parseDate(String aDate) {
      SimpleDateFormat formater = new SimpleDateFormat(API_DATE_FORMAT);
      String toReturn = "";
      try {
         Date date = formater.parse(aDate);
         toReturn = new SimpleDateFormat(NEW_DATE_FORMAT).format(date);
      } catch (ParseException e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
      }
      return toReturn;
   }

   /**
    * aFormat describes only the input; the output is always the display format. An exception
    * raised while parsing or formatting gives an empty string.
    */
   public static String parseDate(String aFormat, String aDate) {
      SimpleDateFormat formater = new SimpleDateFormat(aFormat);
      String toReturn = "";
      try {
         Date date = formater.parse(aDate);
         toReturn = new SimpleDateFormat(NEW_DATE_FORMAT).format(date);
      } catch (Exception e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
      }
      return toReturn;
   }

   public static String parseDate(long aDate) {
      String toReturn = "";
      try {
         // aDate is in seconds since the epoch and is multiplied in long arithmetic, so 1700000000
         // becomes 1700000000000 milliseconds.
         Date date = new Date(1000*aDate);
         toReturn = new SimpleDateFormat(NEW_DATE_FORMAT).format(date);
      } catch (Exception e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
      }
      return toReturn;
   }

   /**
    * Returns {year, month, day} with the month zero-based as Calendar gives it, so March is 2. On
    * a parse failure all three stay 0.
    */
   public static int[] getDate(String aFormat, String aDate) {
      int[] toReturn = new int[3];
      SimpleDateFormat formater = new SimpleDateFormat(aFormat);
      try {
         Date date = formater.parse(aDate);
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(date);
         toReturn[0] = calendar.get(Calendar.YEAR);
         toReturn[1] = calendar.get(Calendar.MONTH);
         toReturn[2] = calendar.get(Calendar.DAY_OF_MONTH);
      } catch (ParseException e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
      }
      return toReturn;
   }

   /**
    * The elapsed time in whole hours, or in whole days past 24 hours, on two digits.
    */
   public static String getElapsedTime(String aDate) {
      SimpleDateFormat formater = new SimpleDateFormat(API_DATE_FORMAT);
      String toReturn = "";
      try {
         Date beginLoading = formater.parse(aDate);
         // Integer division truncates, so 90 minutes counts as 01, and a date in the future gives
         // a negative count.
         long elapsed = System.currentTimeMillis() - beginLoading.getTime();
         long hours = elapsed / (60 * 60 * 1000);
         // The test is strictly greater than 24, so exactly 24 hours shows "24 heures", while 49
         // hours shows "02 jours".
         if (hours > 24)
            toReturn =  String.format("%02d", hours / 24) + " jours";
         else
            toReturn =  String.format("%02d", hours) + " heures";
      } catch (ParseException e) {
         Log.e("Mibebex", "wrong date format :\ncause:" + e.toString());
      }
      return toReturn;
   }

}
