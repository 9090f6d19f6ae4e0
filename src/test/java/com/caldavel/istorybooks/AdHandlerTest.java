/*
 * Robolectric tests of ad display and rotation in LibraryActivity, built on LibraryTestBase. They
 * wait for the ad button to turn visible, tap it and read the intent the shadow activity recorded.
 * The main looper is advanced in virtual time to drive the 30-second rotation.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@Config(qualifiers = "land")
public class AdHandlerTest extends LibraryTestBase {

   /**
    * Polls because the ads load on a background thread; the button turns visible only once an ad
    * is bound.
    */
   private static ImageButton waitForAd(Activity activity) throws Exception {
      final ImageButton ad = (ImageButton) activity.findViewById(R.id.ad);
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            return ad.getVisibility() == View.VISIBLE;
         }
      });
      return ad;
   }

   private static Uri tap(Activity activity, ImageButton ad) {
      ad.performClick();
      // getNextStartedActivity consumes the recorded intent, so each tap reads its own.
      return shadowOf(activity).getNextStartedActivity().getData();
   }

   @Test
   public void adShowsAndItsTapOpensTheLink() throws Exception {
      LibraryActivity activity = start(null);
      ImageButton ad = waitForAd(activity);
      assertNotNull(ad.getDrawable());
      assertEquals(Uri.parse(BASE + "ad1.html"), tap(activity, ad));

      activity = start(new Intent().putExtra("isLibrary", false));
      assertEquals(Uri.parse(BASE + "ad1.html"), tap(activity, waitForAd(activity)));
   }

   @Test
   public void adsRotateOnlyWhileActive() throws Exception {
      LibraryActivity activity = start(null);
      ImageButton ad = waitForAd(activity);
      // 30 s of virtual time fires one rotation, from ad1 to ad2.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      assertEquals(Uri.parse(BASE + "ad2.html"), tap(activity, ad));
      controller.pause();
      // 60 s, two rotation intervals, pass while paused; the ad must still be ad2.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
      assertEquals(Uri.parse(BASE + "ad2.html"), tap(activity, ad));
      controller.resume();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      // One interval after resume, the rotation wraps back to ad1.
      assertEquals(Uri.parse(BASE + "ad1.html"), tap(activity, ad));
   }

   @Test
   public void noAdsXmlShowsNothing() throws Exception {
      new File(content, "ads.xml").delete();
      LibraryActivity activity = start(null);
      // Alternates virtual looper time with real sleeps, so the background load can finish and
      // post before the check.
      for (int i = 0; i < 20; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
         Thread.sleep(10);
      }
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad).getVisibility());
      assertFalse(activity.isFinishing());
   }
}
