/*
 * Follows LibraryActivity through its life: the splash and first install of content, loading
 * library.xml and its covers, failures and a cancelled download that end in a toast and finish,
 * the storage menu that moves the cache between internal and external storage, gestures on
 * BookGallery, and restarts and recreation. Tests that expect a failure use launch and wait for a
 * toast and for finishing, while those that expect the gallery use start, which waits for its
 * adapter. Each test changes what the server returns by rewriting files with serve before the
 * activity first asks for them.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

public class LibraryActivityTest extends LibraryTestBase {

   @Test
   public void firstStartInstallsInitialContentThenShowsTheLibrary() throws Exception {
      // launch rather than start, so the splash views can be checked before the gallery replaces
      // them.
      LibraryActivity activity = launch(null);
      assertNotNull(activity.findViewById(R.id.splashflipper));
      ProgressBar progress = (ProgressBar) activity.findViewById(R.id.splashProgressBar);
      waitForGallery(activity);
      // The bar stays where the install left it once the gallery shows.
      assertEquals(4, progress.getProgress());
      LibraryAdapter adapter = (LibraryAdapter) gallery(activity).getAdapter();
      // The covers came from assets/initial/, so nothing was downloaded.
      assertEquals(0, adapter.getDownloadCount());
      assertEquals(0, adapter.getCache().getDownloadFiles());
      assertEquals("The Red Balloon", adapter.getItem(0).toString());
      assertNotNull(((ImageView) activity.findViewById(R.id.librarybk)).getDrawable());
      assertNotNull(((ImageView) adapter.getView(0, null, gallery(activity))).getDrawable());
   }

   @Test
   public void secondStartHasNothingToInstall() throws Exception {
      start(null);
      LibraryActivity again = launch(null);
      ProgressBar progress = (ProgressBar) again.findViewById(R.id.splashProgressBar);
      waitForGallery(again);
      // On a second start nothing is installed, so the bar stays at 0.
      assertEquals(0, progress.getProgress());
   }

   @Test
   public void alcatelOneTouchGetsItsOwnSplash() throws Exception {
      // The Build values are set before launch so the activity sees them in onCreate; that device
      // gets a layout without splashflipper but still with the progress bar.
      ShadowBuild.setManufacturer("ALCATEL");
      ShadowBuild.setModel("ONE TOUCH 4033X");
      LibraryActivity activity = launch(null);
      assertNull(activity.findViewById(R.id.splashflipper));
      assertNotNull(activity.findViewById(R.id.splashProgressBar));
      waitForGallery(activity);
   }

   @Test
   public void libraryThatCannotLoadClosesTheActivity() throws Exception {
      // Deleting library.xml from the served copy makes loading fail.
      new File(content, "library.xml").delete();
      LibraryActivity activity = launch(null);
      waitForToast(R.string.libraryFailMessage);
      waitForFinish(activity);
   }

   @Test
   public void missingCoversAreDownloaded() throws Exception {
      // A cover that is not yet cached makes the activity show a ProgressDialog while it
      // downloads; once the gallery is up the count is back at 0.
      serve("library.xml", books("title='Kite' cover='cover5.png' content='book5.html'"));
      LibraryActivity activity = start(null);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertEquals(0, ((LibraryAdapter) gallery(activity).getAdapter()).getDownloadCount());
   }

   @Test
   public void coverThatCannotBeFetchedClosesTheLibrary() throws Exception {
      // lost.png is not on the server, so the cover download fails and the library closes with
      // libraryFailMessage.
      serve("library.xml", books("title='Lost' cover='lost.png' content='book5.html'"));
      LibraryActivity activity = launch(null);
      waitForToast(R.string.libraryFailMessage);
      waitForFinish(activity);
   }

   @Test
   public void cancelledDownloadClosesTheLibrary() throws Exception {
      // A server that takes the request and never answers keeps the download running.
      ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      // An absolute cover URL points at that socket instead of BASE.
      serve("library.xml", books("title='Slow' cover='http://localhost:" + silent.getLocalPort() + "/slow.png'"));
      LibraryActivity activity = launch(null);
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
         }
      });
      // Runs the main looper so the cancel is handled; the socket is closed only afterwards, so
      // the download is still pending when the dialog is cancelled.
      ShadowDialog.getLatestDialog().cancel();
      shadowOf(Looper.getMainLooper()).idle();
      silent.close();
      waitForToast(R.string.libraryCancelMessage);
      waitForFinish(activity);
   }

   @Test
   public void storageMenuMovesTheCacheToTheOtherPlace() throws Exception {
      // Mounted media makes the cache start on external storage, so the cover is first found
      // there.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      final LibraryActivity activity = start(null);
      Cache cache = Library.getInstance(activity, false).getCache();
      final File externalCover = cache.getFileObject(BASE + "cover1.png");
      assertTrue(externalCover.exists());
      Menu menu = new RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
      activity.onPrepareOptionsMenu(menu);
      MenuItem storage = menu.findItem(R.id.storage);
      assertTrue(storage.isEnabled());
      assertEquals(activity.getString(R.string.storageOptionsInternal), storage.getTitle());

      // Selecting the item switches the cache to internal storage at once and removes the external
      // copy; the gallery is disabled while the covers come back, so the wait is for it to be
      // enabled with the internal cover present.
      activity.onOptionsItemSelected(storage);
      assertFalse(cache.isExternalStorage());
      assertFalse(externalCover.exists());
      final File internalCover = cache.getFileObject(BASE + "cover1.png");
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            return gallery(activity).isEnabled() && internalCover.exists();
         }
      });
      assertFalse(((LibraryAdapter) gallery(activity).getAdapter()).getCache().isExternalStorage());
      // The same item's title now offers the other place, external.
      assertEquals(activity.getString(R.string.storageOptionsExternal), storage.getTitle());
   }

   @Test
   public void storageMenuIsDisabledWithoutMedia() throws Exception {
      // Without the mounted state set, the item is disabled and offers external storage.
      LibraryActivity activity = start(null);
      Menu menu = new RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
      activity.onPrepareOptionsMenu(menu);
      assertFalse(menu.findItem(R.id.storage).isEnabled());
      assertEquals(activity.getString(R.string.storageOptionsExternal), menu.findItem(R.id.storage).getTitle());
   }

   @Test
   public void galleryFlingsOneBookAndOpensTheMenuOnALongTouch() throws Exception {
      LibraryActivity activity = start(null);
      BookGallery gallery = (BookGallery) gallery(activity);
      // A velocity of -800 along x moves the selection one book on; the loop runs the animation's
      // queued frames while advancing the shadow clock 20 ms each, 2 seconds in all.
      gallery.onFling(null, null, -800, 0);
      // The fling animates frame by frame.
      for (int i = 0; i < 100; i++) {
         shadowOf(Looper.getMainLooper()).runOneTask();
         ShadowSystemClock.advanceBy(Duration.ofMillis(20));
      }
      assertEquals(1, gallery.getSelectedItemPosition());

      // The window manager's view count tells whether a popup opened: 1 is the activity's own
      // window.
      ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
      assertEquals(1, windows.getViews().size());
      long now = SystemClock.uptimeMillis();
      // Two taps within a second, and a slow drag, are no long touch.
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
      Thread.sleep(400);
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
      Thread.sleep(400);
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 10, 0));
      assertEquals(1, windows.getViews().size());
      // Every event carries the same time, so the real 400 ms pauses are what separate them; a
      // press held 400 ms that moves only 2 pixels is a long touch and adds a second window.
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
      Thread.sleep(400);
      gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 12, 10, 0));
      assertEquals(2, windows.getViews().size());
   }

   @Test
   public void restartRebuildsTheGalleryOnlyWhenTheLibraryChanged() throws Exception {
      LibraryActivity activity = start(null);
      Adapter adapter = gallery(activity).getAdapter();
      // A restart with library.xml unchanged keeps the very same adapter.
      controller.pause().stop().restart().start().resume();
      assertSame(adapter, gallery(activity).getAdapter());

      serve("library.xml", books("title='Only' cover='cover1.png' content='book1.html'"));
      File cached = Library.getInstance(activity, false).getCache().getFileObject(BASE + "library.xml");
      // Older than its refresh interval of a day: fetched again.
      cached.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
      // This restart fetches the one-book list again and rebuilds the gallery.
      controller.pause().stop().restart().start().resume();
      assertEquals(1, gallery(activity).getAdapter().getCount());
   }

   @Test
   public void recreationKeepsTheSelectedBook() throws Exception {
      LibraryActivity activity = start(null);
      // The selection must survive recreate, checked on the new activity the controller now holds.
      gallery(activity).setSelection(2);
      controller.recreate();
      waitForGallery(controller.get());
      assertEquals(2, gallery(controller.get()).getSelectedItemPosition());
   }
}
