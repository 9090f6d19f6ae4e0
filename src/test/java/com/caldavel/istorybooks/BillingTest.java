/*
 * Robolectric tests of subscription handling in LibraryActivity, with the store's purchase result
 * set through BillingService. Helpers poll through waitFor because dialogs and started activities
 * arrive asynchronously. The tests cover premium books when never subscribed, purchase prompts for
 * a lapsed subscription, and the buttons shown for an old cache. They also check that a store
 * cancel clears the expiry only while an activity is alive.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.caldavel.istorybooks.billing.BillingService;
import com.caldavel.istorybooks.billing.Consts;
import com.caldavel.istorybooks.billing.ResponseHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

public class BillingTest extends LibraryTestBase {
   private static final String SUBSCRIPTION = "com.caldavel.istorybooks.base.monthly";

   /**
    * Checks the message as well, because the purchase, subscribe and remove-ads prompts differ
    * only in it.
    */
   private static AlertDialog waitForPurchaseDialog(final LibraryActivity activity, final int message) throws Exception {
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                  && activity.getString(message).equals(shadowOf(dialog).getMessage().toString());
         }
      });
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   private static Intent waitForStartedActivity(final LibraryActivity activity) throws Exception {
      // A one-element array lets the anonymous Callable pass the intent out.
      final Intent[] started = new Intent[1];
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null;
         }
      });
      return started[0];
   }

   @Test
   public void premiumBooksAreHiddenWhenNeverSubscribed() throws Exception {
      LibraryActivity activity = start(null);
      // With nothing ever saved, getExpireMillis falls back to 0, so the first start already
      // counts as expired.
      assertEquals(activity.getString(R.string.subscrExpiredMessage), ShadowToast.getTextOfLatestToast());
      AdapterView gallery = gallery(activity);
      // Only three books remain, and each is checked to be non-premium.
      assertEquals(3, gallery.getCount());
      for (int i = 0; i < gallery.getCount(); i++) {
         assertFalse(((Book) gallery.getItemAtPosition(i)).isPremium());
      }
   }

   @Test
   public void premiumBookOpensOnceTheStoreReportsThePurchase() throws Exception {
      lapseSubscription();
      BillingService.setSubscriptionPurchased(true);
      LibraryActivity activity = start(null);
      gallery(activity).performItemClick(null, 2, 2);
      // Nothing starts yet: the premium book waits for the store's reply, so the intent arrives
      // asynchronously.
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertEquals(BASE + "book3.html", waitForStartedActivity(activity).getStringExtra("contentUrl"));
      // Now active: it opens at once.
      gallery(activity).performItemClick(null, 2, 2);
      assertEquals(BASE + "book3.html", shadowOf(activity).getNextStartedActivity().getStringExtra("contentUrl"));
   }

   @Test
   public void expiredPremiumBookAsksForThePurchase() throws Exception {
      lapseSubscription();
      LibraryActivity activity = start(null);
      gallery(activity).performItemClick(null, 2, 2);
      // The purchase is not flagged yet, so the store fails, a failure toast follows and no book
      // starts.
      press(waitForPurchaseDialog(activity, R.string.purchaseAlertMessage), AlertDialog.BUTTON_POSITIVE);
      waitForToast(R.string.googlePlayBillingHandlerRequestPurchaseFailMessage);
      assertNull(shadowOf(activity).getNextStartedActivity());

      gallery(activity).performItemClick(null, 2, 2);
      AlertDialog dialog = waitForPurchaseDialog(activity, R.string.purchaseAlertMessage);
      // Flagged after the prompt shows and before OK, so this attempt succeeds.
      BillingService.setSubscriptionPurchased(true);
      press(dialog, AlertDialog.BUTTON_POSITIVE);
      assertEquals(BASE + "book3.html", waitForStartedActivity(activity).getStringExtra("contentUrl"));
      // One week ahead, 7 × 24 × 3600 × 1000 = 604,800,000 ms, allowing 60,000 ms for time spent
      // in the test.
      assertEquals(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L, expiry(), 60000);
   }

   @Test
   public void subscribeButtonsShowForAnOldCacheUntilASubscription() throws Exception {
      final LibraryActivity activity = start(null);
      final View subscribe = activity.findViewById(R.id.subscribe);
      View removeAds = activity.findViewById(R.id.removeAds);
      assertEquals(View.INVISIBLE, subscribe.getVisibility());
      for (File file : activity.getFilesDir().listFiles()) {
         // Backdates every file by four days, 345,600,000 ms; the asserts after pause and resume
         // expect both buttons to be shown.
         file.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
      }
      controller.pause().resume();
      assertEquals(View.VISIBLE, subscribe.getVisibility());
      assertEquals(View.VISIBLE, removeAds.getVisibility());
      gallery(activity).performItemClick(null, 0, 0);
      // A false default means only an explicit true passes.
      assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("enableAdMob", false));

      removeAds.performClick();
      // Declining remove-ads first leaves the state unchanged for the subscribe attempt.
      press(waitForPurchaseDialog(activity, R.string.removeAdsMessage), AlertDialog.BUTTON_NEGATIVE);
      subscribe.performClick();
      AlertDialog dialog = waitForPurchaseDialog(activity, R.string.subscribeMessage);
      BillingService.setSubscriptionPurchased(true);
      press(dialog, AlertDialog.BUTTON_POSITIVE);
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            return subscribe.getVisibility() == View.INVISIBLE;
         }
      });
      assertEquals(View.INVISIBLE, removeAds.getVisibility());
      gallery(activity).performItemClick(null, 0, 0);
      // A true default here means only an explicit false passes.
      assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("enableAdMob", true));
   }

   @Test
   public void storeReportingTheEndWhileNobodyWaitsClearsTheExpiry() throws Exception {
      lapseSubscription();
      start(null);
      ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, SUBSCRIPTION);
      // Idling the main looper lets any work the response posted run before the check.
      shadowOf(Looper.getMainLooper()).idle();
      // 0 is the never-saved value, so wasActivated turns false.
      assertEquals(0, expiry());
   }

   @Test
   public void destroyedActivityNoLongerHearsTheStore() throws Exception {
      lapseSubscription();
      start(null);
      controller.pause().stop().destroy();
      long lapsed = expiry();
      ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, SUBSCRIPTION);
      shadowOf(Looper.getMainLooper()).idle();
      // The destroyed activity must not react, so the lapsed expiry stays.
      assertEquals(lapsed, expiry());
   }
}
