/*
 * Shared setup for the Robolectric tests: each one gets a fresh copy of stubs/content served over
 * HTTP on port 8765, a cleared Library singleton and an unpaid billing state, plus helpers that
 * start the activity and pump the main looper until a condition holds. Tests reach the server
 * through BASE and change its answers with serve, and controller keeps the last launched activity
 * for lifecycle calls.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import com.caldavel.istorybooks.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs each test against the content server stand-in, serving a copy of stubs/content.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   protected File content;
   protected ContentServer server;
   protected ActivityController<LibraryActivity> controller;

   @Before
   public void startServer() throws Exception {
      content = folder.newFolder("content");
      // The path is relative to the working directory, so tests must run from the folder holding
      // stubs; working on a copy lets a test delete or rewrite files freely.
      for (File file : new File("stubs/content").listFiles()) {
         Files.copy(file.toPath(), new File(content, file.getName()).toPath());
      }
      server = new ContentServer(content, 8765);
      // The app keeps one Library a process, and a test is a new process.
      Field instance = Library.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      // The flag is static, so without this one test's purchase would carry into the next.
      BillingService.setSubscriptionPurchased(false);
   }

   @After
   public void stopServer() {
      // Stops the server so the next test can bind port 8765 again.
      server.stop();
   }

   /**
    * Runs the main looper, with its clock, and lets background threads work until the condition
    * holds.
    */
   protected static void waitFor(Callable<Boolean> condition) throws Exception {
      // Up to 400 rounds of 100 ms looper time and 10 ms real sleep, so a condition fails after
      // about 40 seconds of looper time and 4 of real time; the real sleep gives background
      // threads room to run.
      boolean holds = condition.call();
      for (int i = 0; i < 400 && !holds; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
         Thread.sleep(10);
         holds = condition.call();
      }
      assertTrue(holds);
   }

   /**
    * A dialog button's listener runs on the main looper.
    */
   protected static void press(AlertDialog dialog, int button) {
      dialog.getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   protected static AdapterView gallery(LibraryActivity activity) {
      return (AdapterView) activity.findViewById(R.id.library);
   }

   protected static final String BASE = "http://localhost:8765/";

   /**
    * A subscription that was bought once and has lapsed by date: premium books stay, expired.
    */
   protected static void lapseSubscription() {
      Util.setPreference(RuntimeEnvironment.getApplication(), "BillingHandler", "expireMillis",
            System.currentTimeMillis() - 60000);
   }

   protected static long expiry() {
      return Util.getPreference(RuntimeEnvironment.getApplication(), "BillingHandler", "expireMillis", 0L);
   }

   protected void serve(String name, String text) throws Exception {
      Files.write(new File(content, name).toPath(), text.getBytes("UTF-8"));
   }

   /**
    * books("title='A'") gives <books><book title='A'/></books>; no arguments give the empty
    * <books></books>.
    */
   protected static String books(String... books) {
      StringBuilder xml = new StringBuilder("<books>");
      for (String book : books) {
         xml.append("<book ").append(book).append("/>");
      }
      return xml.append("</books>").toString();
   }

   protected LibraryActivity launch(Intent intent) {
      // setup runs create, start, postCreate, resume and visible; controller is replaced on each
      // launch, so recreate and lifecycle calls act on the latest activity.
      controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
      return controller.get();
   }

   /**
    * Starts LibraryActivity as Android does and waits until its gallery shows the books.
    */
   protected LibraryActivity start(Intent intent) throws Exception {
      LibraryActivity activity = launch(intent);
      waitForGallery(activity);
      return activity;
   }

   protected static void waitForGallery(final LibraryActivity activity) throws Exception {
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            // The gallery view may not exist yet while the splash shows, so it is checked for null
            // before its adapter.
            return gallery(activity) != null && gallery(activity).getAdapter() != null;
         }
      });
   }

   protected static void waitForToast(final int message) throws Exception {
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            // Only the latest toast counts, so a matching toast followed by another one fails the
            // wait.
            return RuntimeEnvironment.getApplication().getString(message).equals(ShadowToast.getTextOfLatestToast());
         }
      });
   }

   protected static void waitForFinish(final Activity activity) throws Exception {
      waitFor(new Callable<Boolean>() {

         public Boolean call() {
            return activity.isFinishing();
         }
      });
   }
}
