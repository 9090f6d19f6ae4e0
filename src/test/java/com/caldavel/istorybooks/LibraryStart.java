/*
 * Prints a summary of the started library to standard output instead of asserting: the layout, the
 * gallery type and its count, each book with its orientation and whether its cover is cached, the
 * visibility of four buttons, and the latest toast.
 */
package com.caldavel.istorybooks;

import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches LibraryActivity under Robolectric, the host, against the content
 * server stand-in, runs it through the splash and the downloads, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=LibraryStart
 */
public class LibraryStart extends LibraryTestBase {

   @Test
   public void start() throws Exception {
      LibraryActivity activity = start(null);
      AdapterView gallery = gallery(activity);
      Cache cache = ((LibraryAdapter) gallery.getAdapter()).getCache();
      // librarybk exists only in the library layout, so its absence is reported as the catalog.
      System.out.println("Layout: " + (activity.findViewById(R.id.librarybk) != null ? "library" : "catalog")
            + ", " + gallery.getClass().getSimpleName() + " of " + gallery.getCount() + " books");
      for (int i = 0; i < gallery.getCount(); i++) {
         Book book = (Book) gallery.getItemAtPosition(i);
         System.out.println("  " + i + ". " + book + (book.isPortrait() ? " [portrait]" : "")
               + " cover " + (cache.isFileExist(book.getCoverUrl()) ? "cached" : "missing"));
      }
      for (int id : new int[] { R.id.addButton, R.id.removeAds, R.id.subscribe, R.id.ad }) {
         // findViewById returns null if the layout lacks one of these ids, and getVisibility then
         // throws.
         View button = activity.findViewById(id);
         System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
               + (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
      }
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
   }
}
