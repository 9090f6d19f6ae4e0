/*
 * Adapts a list of books to cover images read straight from cache files, and fetches the covers
 * that are missing. getView decodes a cover only when its file exists, so a missing cover shows
 * blank until downloaded. startDownload works on its own thread, shares volatile flags with the
 * dialog listener and reports its outcome through a handler message.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cached covers of a list of books and downloads the covers that are not cached yet.
 */
public class LibraryAdapter extends BaseAdapter {
   private static final String TAG = "LibraryAdapter";

   private final Activity activity;
   private final List<Book> books;
   /**
    * When false, no cover gets the new mark, even for books flagged new.
    */
   private final boolean hasNewBooks;
   private final Cache cache;
   /**
    * volatile because the worker thread writes downloading and reads cancelled, while the UI
    * thread does the reverse.
    */
   private volatile boolean downloading = false;
   private volatile boolean cancelled = false;

   public LibraryAdapter(Activity activity, List<Book> books, boolean isLibrary, boolean hasNewBooks) {
      this.activity = activity;
      this.books = books;
      this.hasNewBooks = hasNewBooks;
      // A Cache instance of the adapter's own, not the one Library shares.
      cache = new Cache(activity, false);
   }

   public Cache getCache() {
      return cache;
   }

   public int getCount() {
      return books.size();
   }

   public Object getItem(int position) {
      return books.get(position);
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
      Book book = books.get(position);
      File cover = cache.getFileObject(book.getCoverUrl());
      // Decoded on every bind; a null bitmap clears the cover a recycled view showed before.
      view.setImageBitmap(cover.exists() ? BitmapFactory.decodeFile(cover.getAbsolutePath()) : null);
      // A new book's cover is framed by the mark showing around it.
      boolean marked = hasNewBooks && book.isNew();
      // Resource 0 removes a mark that a recycled view may still carry.
      view.setBackgroundResource(marked ? R.drawable.new_mark : 0);
      int frame = marked ? 6 : 0;
      // Padding is in pixels; resetting it to 0 stops a recycled view from keeping a new book's
      // frame.
      view.setPadding(frame, frame, frame, frame);
      return view;
   }

   private List<Book> getMissingCovers() {
      List<Book> missing = new ArrayList<Book>();
      for (Book book : books) {
         if (cache.needDownload(book.getCoverUrl())) {
            missing.add(book);
         }
      }
      return missing;
   }

   public int getDownloadCount() {
      return getMissingCovers().size();
   }

   public boolean isDownloading() {
      return downloading;
   }

   /**
    * Fetches the missing covers on a background thread behind a cancelable progress dialog, then
    * sends done, or cancel when the dialog was cancelled, or failed when a cover can't be fetched.
    */
   public void startDownload(final Handler handler, final int done, final int cancel, final int failed) {
      // Taken once, so the dialog maximum and the loop use the same list.
      final List<Book> missing = getMissingCovers();
      final ProgressDialog dialog = new ProgressDialog(activity);
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setMessage(activity.getString(R.string.downloadMessage));
      dialog.setMax(missing.size());
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

         public void onCancel(DialogInterface d) {
            Log.i(TAG, "download cancelled");
            cancelled = true;
         }
      });
      // Reset first, so a cancel from an earlier run cannot stop this one.
      cancelled = false;
      downloading = true;
      dialog.show();
      new Thread(new Runnable() {

         public void run() {
            int result = done;
            for (Book book : missing) {
               // Checked before each cover, so a cancel takes effect only after the current fetch
               // returns.
               if (cancelled) {
                  break;
               }
               if (cache.getFile(book.getCoverUrl()) == null) {
                  Log.e(TAG, "FAILED TO DOWNLOAD COVER OF " + book);
                  result = failed;
                  break;
               }
               dialog.incrementProgressBy(1);
            }
            downloading = false;
            dialog.dismiss();
            // Cancel wins: if the user cancels while the last cover downloads, cancel is sent even
            // though every fetch succeeded.
            handler.sendEmptyMessage(cancelled ? cancel : result);
         }
      }).start();
   }
}
