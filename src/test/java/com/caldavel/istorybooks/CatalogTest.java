/*
 * Drives LibraryActivity from the add button, through the catalog, to the book reader: which
 * screen the add button opens, the catalog gallery and its mark for new books, the password prompt
 * guarding the catalog, opening a book in BookActivity, and the trial alert that sends readers
 * without a subscription to the market. Intents are built by hand and checked through
 * Robolectric's record of started activities.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

public class CatalogTest extends LibraryTestBase {

   @Before
   public void declaredActivitiesOnly() {
      // With this, starting an intent that no declared activity answers throws instead of being
      // recorded silently, so every action used here must be in the manifest.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
   }

   private static Intent catalog() {
      // The same LibraryActivity shows the catalog when isLibrary is false, as the catalogbk view
      // checked below shows.
      return new Intent("com.caldavel.istorybooks.CATALOG").putExtra("isLibrary", false);
   }

   @Test
   public void addButtonStartsTheCatalog() throws Exception {
      LibraryActivity activity = start(null);
      ImageButton add = (ImageButton) activity.findViewById(R.id.addButton);
      // With the stock catalog the button is visible, uses addnew_button and opens the catalog
      // with ads off.
      assertEquals(View.VISIBLE, add.getVisibility());
      assertEquals(R.drawable.addnew_button, shadowOf(add.getDrawable()).getCreatedFromResId());
      add.performClick();
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals("com.caldavel.istorybooks.CATALOG", intent.getAction());
      assertFalse(intent.getBooleanExtra("isLibrary", true));
      assertFalse(intent.getBooleanExtra("enableAdMob", true));
   }

   @Test
   public void addButtonHidesWithAnEmptyCatalog() throws Exception {
      // An empty books list served as catalog.xml hides the button and switches it to add_button.
      serve("catalog.xml", books());
      ImageButton add = (ImageButton) start(null).findViewById(R.id.addButton);
      assertEquals(View.INVISIBLE, add.getVisibility());
      assertEquals(R.drawable.add_button, shadowOf(add.getDrawable()).getCreatedFromResId());
   }

   @Test
   public void catalogShowsItsBooksWithTheNewOnesMarked() throws Exception {
      LibraryActivity activity = start(catalog());
      GridView grid = (GridView) gallery(activity);
      LibraryAdapter adapter = (LibraryAdapter) grid.getAdapter();
      assertEquals(2, adapter.getCount());
      assertEquals(0, adapter.getDownloadCount());
      assertNotNull(((ImageView) activity.findViewById(R.id.catalogbk)).getDrawable());
      // Only the first of the two catalog books carries new_mark as its background.
      assertEquals(R.drawable.new_mark, shadowOf(adapter.getView(0, null, grid).getBackground()).getCreatedFromResId());
      assertNull(adapter.getView(1, null, grid).getBackground());
   }

   @Test
   public void catalogThatCannotLoadCloses() throws Exception {
      // Without catalog.xml on the server the gallery never appears, so launch is used instead of
      // start, which would wait for it in vain.
      new File(content, "catalog.xml").delete();
      LibraryActivity activity = launch(catalog());
      waitForToast(R.string.catalogFailMessage);
      waitForFinish(activity);
   }

   /**
    * Takes the newest dialog, which must be a PasswordDialog that back or an outside touch cannot
    * dismiss, types into its view and presses the given button; the dialog is returned so a caller
    * can check it is not shown again.
    */
   private AlertDialog enterPassword(LibraryActivity activity, String password, int button) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog instanceof PasswordDialog);
      assertFalse(shadowOf(dialog).isCancelable());
      ((EditText) shadowOf(dialog).getView()).setText(password);
      press(dialog, button);
      return dialog;
   }

   @Test
   public void rightPasswordIsAskedOnce() throws Exception {
      LibraryActivity activity = start(catalog());
      AlertDialog dialog = enterPassword(activity, activity.getString(R.string.catalogPassword), AlertDialog.BUTTON_POSITIVE);
      assertFalse(activity.isFinishing());
      // After recreate the latest dialog is still the same object, so a right password is not
      // asked again for the new activity.
      controller.recreate();
      waitForGallery(controller.get());
      assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
   }

   @Test
   public void wrongPasswordOrCancelClosesTheCatalog() throws Exception {
      LibraryActivity activity = start(catalog());
      enterPassword(activity, "guess", AlertDialog.BUTTON_POSITIVE);
      waitForToast(R.string.passwordWrongMessage);
      assertTrue(activity.isFinishing());

      // A fresh catalog; even the right password followed by the negative button finishes it.
      activity = start(catalog());
      enterPassword(activity, activity.getString(R.string.catalogPassword), AlertDialog.BUTTON_NEGATIVE);
      assertTrue(activity.isFinishing());
   }

   @Test
   public void libraryBookOpensInBookActivity() throws Exception {
      LibraryActivity activity = start(null);
      AdapterView gallery = gallery(activity);
      // Position 1 opens with BOOK_PORTRAIT; position 0 opens with BOOK and passes its page URL as
      // contentUrl.
      gallery.performItemClick(null, 1, 1);
      assertEquals("com.caldavel.istorybooks.BOOK_PORTRAIT", shadowOf(activity).getNextStartedActivity().getAction());
      gallery.performItemClick(null, 0, 0);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals("com.caldavel.istorybooks.BOOK", intent.getAction());
      assertEquals(BASE + "book1.html", intent.getStringExtra("contentUrl"));
      assertFalse(intent.getBooleanExtra("enableAdMob", true));

      // BOOK gives landscape, BOOK_PORTRAIT portrait below; the page must be cached first and then
      // loaded as a file URI into the WebView that is the first child of the content view.
      final BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, book.getRequestedOrientation());
      final File page = Library.getInstance(book, false).getCache().getFileObject(BASE + "book1.html");
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            WebView view = (WebView) ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
            return Uri.fromFile(page).toString().equals(shadowOf(view).getLastLoadedUrl());
         }
      });
   }

   @Test
   public void missingBookPageClosesBookActivity() throws Exception {
      // missing.html is not on the server, so the page cannot be cached.
      Intent intent = new Intent("com.caldavel.istorybooks.BOOK_PORTRAIT").putExtra("contentUrl", BASE + "missing.html");
      BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, book.getRequestedOrientation());
      waitForToast(R.string.bookFailMessage);
      assertTrue(book.isFinishing());
   }

   @Test
   public void booksPastTheTrialSendToTheMarket() throws Exception {
      // No market app is installed here.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
      LibraryActivity activity = start(catalog());
      // In the catalog, position 1 raises the trial alert and its negative button starts nothing;
      // the positive button on the alert from position 0 opens the market page for this package.
      gallery(activity).performItemClick(null, 1, 1);
      AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(activity.getString(R.string.trialAlertMessage), shadowOf(trial).getMessage());
      press(trial, AlertDialog.BUTTON_NEGATIVE);
      assertNull(shadowOf(activity).getNextStartedActivity());
      gallery(activity).performItemClick(null, 0, 0);
      press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
      Intent market = shadowOf(activity).getNextStartedActivity();
      assertEquals(Uri.parse("market://details?id=com.caldavel.istorybooks"), market.getData());

      // With the subscription lapsed a minute ago, book 3 of the library is also refused with the
      // trial alert and nothing starts.
      lapseSubscription();
      activity = start(null);
      gallery(activity).performItemClick(null, 3, 3);
      assertEquals(activity.getString(R.string.trialAlertMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      assertNull(shadowOf(activity).getNextStartedActivity());
   }
}
