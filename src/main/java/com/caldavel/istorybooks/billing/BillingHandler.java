/*
 * Stores the subscription expiry as a long in the BillingHandler preferences file and gates
 * premium activity starts on it. create must come first, because every preference access and
 * startActivity use the stored context. Subclasses supply destroy, open and subscribe, and may
 * override the empty start and resume.
 */
package com.caldavel.istorybooks.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.caldavel.istorybooks.Util;

/**
 * Base of the store billing handlers: keeps the subscription's expiry and opens premium content
 * only while it has not expired.
 */
public abstract class BillingHandler {
   private static final String TAG = "BillingHandler";
   private static final String EXPIRE_MILLIS_KEY = "expireMillis";

   private Context context;
   /**
    * Only stored here; subclasses decide when to start it.
    */
   private Intent pendingIntent;

   public void create(Context context) {
      this.context = context;
   }

   public Context getContext() {
      return context;
   }

   public void start() {
   }

   public void resume() {
   }

   public abstract void destroy();

   public abstract void open(Intent intent, boolean premium);

   public abstract void subscribe(int clientMessage, Handler handler);

   public Intent getPendingIntent() {
      return pendingIntent;
   }

   public void setPendingIntent(Intent pendingIntent) {
      this.pendingIntent = pendingIntent;
   }

   public void setExpireMillis(long expireMillis) {
      Util.setPreference(context, TAG, EXPIRE_MILLIS_KEY, expireMillis);
   }

   private long getExpireMillis() {
      // 0 when nothing was saved, so a never-subscribed user is both expired and not activated.
      return Util.getPreference(context, TAG, EXPIRE_MILLIS_KEY, 0L);
   }

   public boolean isExpired() {
      // Strict comparison: with an expiry of 1000 ms it is expired at 1001, not at 1000.
      return System.currentTimeMillis() > getExpireMillis();
   }

   /**
    * An expiry is saved: a subscription that lapsed by date counts until the store says it ended.
    */
   public boolean wasActivated() {
      return getExpireMillis() != 0;
   }

   /**
    * Starts the intent, when there is one, unless it is premium and the subscription has expired.
    * Returns whether it was allowed.
    */
   public boolean startActivity(Intent intent, boolean premium) {
      // Non-premium intents are allowed even when the subscription has expired.
      boolean allowed = !premium || !isExpired();
      if (allowed && intent != null) {
         context.startActivity(intent);
      }
      return allowed;
   }
}
