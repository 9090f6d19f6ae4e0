/*
 * Checks Cache against the local content server and Robolectric's shadowed storage: the headers
 * sent on a fetch, how a URL maps to a file name, expiry by modification time, a download cut
 * short, download statistics and the pruning done by makeRoom. Each test builds its own Cache on a
 * fresh activity, except the first, which goes through the Library singleton that LibraryTestBase
 * clears before every test.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

public class CacheTest extends LibraryTestBase {

   @Test
   public void serversDeviceIdAndTheClientVersionAreSentBack() throws Exception {
      LibraryActivity activity = start(null);
      Library.getInstance(activity, false).getCache().get("book1.html", "http://localhost:8765/shelf", 0);
      List<Headers> requests = server.getRequests();
      assertNull(requests.get(0).getFirst("Cookie"));
      String cookie = requests.get(1).getFirst("Cookie");
      assertTrue(cookie.matches("JSESSIONID=[^;]+"));
      Headers last = requests.get(requests.size() - 1);
      assertEquals(cookie, last.getFirst("Cookie"));
      assertEquals("http://localhost:8765/shelf/" + cookie.substring("JSESSIONID=".length()), last.getFirst("Referer"));
      assertEquals("1.0", last.getFirst("IWEB-CLIENT-VERSION"));
   }

   @Test
   public void fileNamesAndExpiryFollowTheUrl() throws Exception {
      Cache cache = new Cache(Robolectric.buildActivity(LibraryActivity.class).get(), false);
      // Scheme, host, port and path are joined with dashes and the query is dropped; as the
      // example shows, a/b.c.png keeps only its last dot, giving a-b-c.png.
      assertEquals("http-localhost-8765-a-b-c.png", cache.getFileObject(BASE + "a/b.c.png?x=1").getName());
      assertEquals("http-localhost-8765-a-b", cache.getFileObject(BASE + "a/b").getName());
      assertEquals("http-127-0-0-1-8765-a-b", cache.getFileObject("http://127.0.0.1:8765/a/b").getName());
      File file = cache.getFile(BASE + "cover1.png");
      // Five seconds old: expired for a 1000 ms limit, fresh for a 60000 ms one.
      file.setLastModified(System.currentTimeMillis() - 5000);
      assertTrue(cache.isExpired(file, 1000));
      assertFalse(cache.isExpired(file, 60000));
      // A URL the server cannot answer yields null rather than a file.
      assertNull(cache.getFile(BASE + "missing.png"));
   }

   @Test
   public void downloadCutShortLeavesNoFile() throws Exception {
      // Port 0 lets the OS choose a free loopback port, and the thread below serves exactly one
      // connection on it.
      final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      new Thread() {

         public void run() {
            try {
               Socket socket = cut.accept();
               // Closed first, so the second attempt is refused.
               cut.close();
               // One chunk arrives, then the connection ends.
               String half = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n";
               socket.getOutputStream().write(half.getBytes("US-ASCII"));
               socket.close();
            } catch (Exception e) {
            }
         }
      }.start();
      Cache cache = new Cache(Robolectric.buildActivity(LibraryActivity.class).get(), false);
      String url = "http://localhost:" + cut.getLocalPort() + "/cut.png";
      // The body stops after one chunk without the terminating zero-length chunk, so the download
      // must fail, returning null and leaving no partial file at the path the URL maps to.
      assertNull(cache.getFile(url));
      assertFalse(cache.getFileObject(url).exists());
   }

   @Test
   public void extensionlessUrlOnADottedHostIsFetchedToExternalStorage() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      serve("page", "text");
      // With media mounted and the Cache built for external storage, a URL without an extension on
      // a numeric host is still fetched, and its name gains no invented extension.
      Cache cache = new Cache(Robolectric.buildActivity(LibraryActivity.class).get(), true);
      assertEquals("http-127-0-0-1-8765-page", cache.getFile("http://127.0.0.1:8765/page").getName());
   }

   @Test
   public void transferRateAndAgeComeFromTheDownloads() throws Exception {
      LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).get();
      Cache cache = new Cache(activity, false);
      // 4 << 20 is 4194304 bytes; getDownloadTime is the divisor below, so the download must take
      // at least one millisecond.
      Files.write(new File(content, "big.bin").toPath(), new byte[4 << 20]);
      cache.getFile(BASE + "big.bin");
      assertEquals(4 << 20, cache.getDownloadBytes());
      // Bytes per second: 1000 times the bytes over the milliseconds, within 1.
      assertEquals(1000L * cache.getDownloadBytes() / cache.getDownloadTime(), cache.getTransferRate(), 1);
      assertEquals(0, cache.getAge());
      for (File file : activity.getFilesDir().listFiles()) {
         // Moves every cached file 3.5 days back; a new Cache then reports 3, so a part day is
         // dropped.
         file.setLastModified(System.currentTimeMillis() - (long) (3.5 * 24 * 3600 * 1000));
      }
      assertEquals(3, new Cache(activity, false).getAge());
   }

   @Test
   public void makeRoomKeepsTheNewestFilesThatFit() throws Exception {
      LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).get();
      Cache cache = new Cache(activity, false);
      File dir = activity.getFilesDir();
      long now = System.currentTimeMillis();
      int[] sizes = { 1000, 3000, 1000, 1000 };
      for (int i = 0; i < sizes.length; i++) {
         File file = new File(dir, "f" + i);
         Files.write(file.toPath(), new byte[sizes[i]]);
         // f0 is the newest, each later file one minute older.
         file.setLastModified(now - i * 60000);
      }
      // 10% of used plus free space, less an average book of 20 MB, leaves 2500 bytes.
      long total = ((20L << 20) + 2500) * 10;
      // Free blocks are the total less the 6000 bytes the four files already use, so used plus
      // free equals the total and the budget is exactly 2500 bytes.
      ShadowStatFs.registerStats(dir, 0, 0, (int) ((total - 6000) / ShadowStatFs.BLOCK_SIZE));
      // Newest first: f0 brings the sum to 1000 and stays, f1 would make 4000 and is deleted, f2
      // makes 2000 and stays, f3 would make 3000 and is deleted.
      cache.makeRoom();
      assertTrue(new File(dir, "f0").exists());
      assertFalse(new File(dir, "f1").exists());
      assertTrue(new File(dir, "f2").exists());
      assertFalse(new File(dir, "f3").exists());
   }
}
