/*
 * Static helpers for activities: boolean and long values in private SharedPreferences files chosen
 * by name, a device check that selects a layout variant, and a launcher for the app's market page.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Preferences, device and market helpers shared by the activities.
 */
public class Util {
   private static final String TAG = "Util";

   /**
    * Each name gets a SharedPreferences file of its own, within this package.
    */
   public static String getPreferenceName(Context context, String name) {
      // For example, BillingHandler passes its tag, which gives the file
      // com.caldavel.istorybooks.BillingHandler.
      return context.getPackageName() + "." + name;
   }

   private static SharedPreferences getPreferences(Context context, String name) {
      return context.getSharedPreferences(getPreferenceName(context, name), Context.MODE_PRIVATE);
   }

   public static boolean getPreference(Context context, String name, String key, boolean defValue) {
      return getPreferences(context, name).getBoolean(key, defValue);
   }

   public static void setPreference(Context context, String name, String key, boolean value) {
      // commit writes synchronously, so a read right after returns the new value.
      getPreferences(context, name).edit().putBoolean(key, value).commit();
   }

   /**
    * A long default selects this overload; a key stored as a boolean makes getLong throw
    * ClassCastException.
    */
   public static long getPreference(Context context, String name, String key, long defValue) {
      return getPreferences(context, name).getLong(key, defValue);
   }

   public static void setPreference(Context context, String name, String key, long value) {
      getPreferences(context, name).edit().putLong(key, value).commit();
   }

   public static boolean containsKey(Context context, String name, String key) {
      return getPreferences(context, name).contains(key);
   }

   /**
    * 1 on an Alcatel One Touch, which gets a splash layout of its own, else 0.
    */
   public static int getDeviceCode() {
      String device = (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase();
      // Lower-casing makes both tests ignore case. For example, "ALCATEL" with "ONE TOUCH 991"
      // gives "alcatel one touch 991" and returns 1; "onetouch" also matches.
      return device.contains("alcatel") && device.matches(".*one ?touch.*") ? 1 : 0;
   }

   /**
    * Opens the app's page in the market.
    */
   public static void showMarket(Activity activity, int requestCode) {
      Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
      Log.i(TAG, "showing market: " + uri);
      // Started for a result, so the caller's onActivityResult gets requestCode when the user
      // returns.
      activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
   }
}
