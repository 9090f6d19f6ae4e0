/*
 * Copies bundled asset files into the cache so they count as already downloaded. The constructor
 * keeps only the asset names whose cache URL still needs downloading, then sizes the progress bar
 * and executes itself. Each file is copied in the background with progress after each one, and the
 * handler message follows at the end. With nothing to install the task never runs and no message
 * is sent, so callers check hasContent.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the files shipped under assets/initial/ into the cache, under the names their URLs at
 * baseUrl get, so a first start need not download them. It starts itself when something is left
 * to install, and sends the message when done.
 */
public class InitialContentTask extends AsyncTask<Void, Integer, Void> {
   private static final String TAG = "InitialContentTask";
   private static final String FOLDER = "initial";

   private final Activity activity;
   private final ProgressBar progressBar;
   private final Cache cache;
   private final Handler handler;
   private final int message;
   private final List<String> files = new ArrayList<String>();

   public InitialContentTask(Activity activity, ProgressBar progressBar, Cache cache, Handler handler, int message) {
      this.activity = activity;
      this.progressBar = progressBar;
      this.cache = cache;
      this.handler = handler;
      this.message = message;
      try {
         // A failed listing leaves files empty, so the task never starts and hasContent stays
         // false.
         for (String name : activity.getAssets().list(FOLDER)) {
            if (cache.needDownload(getUrl(name))) {
               files.add(name);
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO LIST INITIAL CONTENT", e);
      }
      if (hasContent()) {
         progressBar.setMax(files.size());
         execute();
      }
   }

   /**
    * Uses the same Cache.prepare mapping as later lookups, so an installed file lands under the
    * name a request for that URL finds.
    */
   private String getUrl(String name) {
      return cache.prepare(name);
   }

   public boolean hasContent() {
      return !files.isEmpty();
   }

   @Override
   protected Void doInBackground(Void... params) {
      // Cancellation is checked between files only; a copy in progress runs to its end.
      for (int i = 0; i < files.size() && !isCancelled(); i++) {
         File file = cache.getFileObject(getUrl(files.get(i)));
         Log.i(TAG, "installing " + files.get(i) + " as " + file);
         try {
            InputStream is = activity.getAssets().open(FOLDER + "/" + files.get(i));
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            for (int len = is.read(buffer); len >= 0; len = is.read(buffer)) {
               fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
         } catch (Exception e) {
            Log.e(TAG, "FAILED TO INSTALL " + files.get(i), e);
            // Removes a partial copy so no truncated file stays under that URL's cache name.
            file.delete();
         }
         // Counts attempted files, failures included: with three assets the bar reads 1, 2, 3.
         publishProgress(i + 1);
      }
      return null;
   }

   @Override
   protected void onProgressUpdate(Integer... progress) {
      progressBar.setProgress(progress[0]);
   }

   @Override
   protected void onPostExecute(Void result) {
      handler.sendEmptyMessage(message);
   }
}
