/*
 * Shows one book file in a WebView that fills the activity, fixed to the orientation the intent's
 * action asks for. A worker thread frees cache space, gets the book's local file through the
 * shared Cache and posts the result to the main thread. The main thread then loads the file URL,
 * or shows a toast and closes when no file came back.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the book of the intent (extra contentUrl) from the cache, in portrait for the
 * BOOK_PORTRAIT action and in landscape for BOOK.
 */
public class BookActivity extends Activity {
   private static final String TAG = "BookActivity";

   /**
    * Made during construction on the main thread, so the posted result runs where the WebView may
    * be touched.
    */
   private final Handler handler = new Handler();
   private WebView webView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // String.valueOf turns a missing action into "null", so such an intent gets landscape
      // instead of a NullPointerException.
      boolean portrait = String.valueOf(getIntent().getAction()).endsWith(".BOOK_PORTRAIT");
      setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      webView = new WebView(this);
      setContentView(webView);

      final String contentUrl = getIntent().getStringExtra("contentUrl");
      final Cache cache = Library.getInstance(this, false).getCache();
      new Thread(new Runnable() {

         public void run() {
            cache.makeRoom();
            final File file = cache.getFile(contentUrl);
            handler.post(new Runnable() {

               public void run() {
                  if (file == null) {
                     Log.e(TAG, "FAILED TO GET BOOK " + contentUrl);
                     Toast.makeText(BookActivity.this, R.string.bookFailMessage, Toast.LENGTH_LONG).show();
                     finish();
                  } else {
                     webView.loadUrl(Uri.fromFile(file).toString());
                  }
               }
            });
         }
      }).start();
   }
}
