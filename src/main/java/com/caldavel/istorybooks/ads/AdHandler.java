/*
 * Fetches image ads with their links, then cycles them in one ImageButton. load parses on a worker
 * thread and posts the results back, so the lists change only on the handler's thread. run
 * advances to the next ad, binds its image and link, and reposts itself while active.
 */
package com.caldavel.istorybooks.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageButton;

import com.caldavel.istorybooks.Cache;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the house ads of ads.xml in an ImageButton, the next one every 30 seconds while active; a
 * tap opens the ad's link.
 */
public class AdHandler implements Runnable {
   private static final String TAG = "AdHandler";
   private static final long ROTATE_MILLIS = 30000;
   private static final long REFRESH_MILLIS = 24L * 60 * 60 * 1000;

   private final Activity activity;
   private final Cache cache;
   private final ImageButton ad;
   /**
    * Bound to the looper of the constructing thread; the loaded lists are filled and the rotation
    * runs there.
    */
   private final Handler handler = new Handler();
   /**
    * Parallel to links: index i of both lists belongs to one ad.
    */
   private final List<File> images = new ArrayList<File>();
   private final List<String> links = new ArrayList<String>();
   /**
    * Starts at -1 so the first run shows index 0.
    */
   private int current = -1;
   private boolean active = true;

   public AdHandler(Activity activity, Cache cache, ImageButton ad) {
      this.activity = activity;
      this.cache = cache;
      this.ad = ad;
   }

   /**
    * Reads ads.xml and fetches the ad images on a background thread, then shows the first ad.
    */
   public void load() {
      // Without an ad view nothing loads and run is never scheduled.
      if (ad == null) {
         return;
      }
      new Thread(new Runnable() {

         public void run() {
            final List<File> loadedImages = new ArrayList<File>();
            final List<String> loadedLinks = new ArrayList<String>();
            try {
               InputStream is = cache.get("ads.xml", null, REFRESH_MILLIS);
               if (is != null) {
                  XmlPullParser parser = Xml.newPullParser();
                  parser.setInput(is, null);
                  for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                     if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName())) {
                        File image = cache.getFile(parser.getAttributeValue(null, "image"));
                        // An ad whose image the cache can't deliver is dropped with its link,
                        // which keeps the two lists aligned.
                        if (image != null) {
                           loadedImages.add(image);
                           loadedLinks.add(parser.getAttributeValue(null, "link"));
                        }
                     }
                  }
                  is.close();
               }
            } catch (Exception e) {
               Log.e(TAG, "FAILED TO LOAD ADS", e);
            }
            handler.post(new Runnable() {

               public void run() {
                  images.addAll(loadedImages);
                  links.addAll(loadedLinks);
                  // Calling run directly shows the first ad at once instead of after 30 s.
                  AdHandler.this.run();
               }
            });
         }
      }).start();
   }

   /**
    * Shows the next ad, and while active schedules the one after it.
    */
   public void run() {
      // Dropping a pending run first keeps a single rotation scheduled, whoever called.
      handler.removeCallbacks(this);
      if (images.isEmpty()) {
         return;
      }
      // Wraps around: with two ads, current goes 0, 1, 0.
      current = (current + 1) % images.size();
      // Captured per ad, so a tap opens the link of the ad it was bound with.
      final String link = links.get(current);
      Log.i(TAG, "showing ad " + current + ": " + link);
      ad.setImageBitmap(BitmapFactory.decodeFile(images.get(current).getAbsolutePath()));
      ad.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
         }
      });
      ad.setVisibility(View.VISIBLE);
      if (active) {
         handler.postDelayed(this, ROTATE_MILLIS);
      }
   }

   public void setActive(boolean active) {
      this.active = active;
      handler.removeCallbacks(this);
      // With no ads yet nothing is scheduled; load's own run starts the rotation once they arrive.
      if (active && !images.isEmpty()) {
         handler.postDelayed(this, ROTATE_MILLIS);
      }
   }
}
