/*
 * Downloads files over HTTP into a cache on the device, kept either in the app's internal files
 * directory or in an app folder on external storage, chosen by a flag saved in preferences.
 * getFile maps a URL to a flat file name and returns the cached copy unless it has expired.
 * Otherwise fetch streams the file in through getInputStream, which sends the session cookie,
 * referer and client-version headers and keeps the session id from the first response. Download
 * counters feed getTransferRate. getAge and makeRoom scan the storage directory, and makeRoom
 * deletes the least recently modified files to fit a size budget.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cache {
   /**
    * Used to log megabyte figures, for example 1572864 bytes is shown as 1.50.
    */
   private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("###,###,###,##0.00");

   private static final String EXTERNAL_STORAGE_KEY = "externalStorage";
   private static final String TAG = "Cache";

   /**
    * getDeviceId and setDeviceId cast this context to Activity, so they need an Activity.
    */
   private Context context;
   /**
    * When true, files live under getExternalStorageDir and are addressed by absolute path. When
    * false, they live in the private files directory and are addressed by bare name.
    */
   private boolean externalStorage = false;
   /**
    * These running totals cover this instance's completed downloads only, with the time in
    * milliseconds.
    */
   private int downloadFiles = 0;
   private int downloadBytes = 0;
   private int downloadTime = 0;
   private String deviceId;
   /**
    * Zero means the age is not computed yet, so getAge also recomputes when the cache is less than
    * a day old.
    */
   private int cacheAge = 0;

   public Cache(Context context, boolean checkStorage) {
      this.context = context;

      externalStorage = Util.getPreference(context, TAG, EXTERNAL_STORAGE_KEY, false);
      // If the saved choice is external but the media is no longer mounted, this switches to
      // internal storage and saves that choice.
      checkStorage();

      // When external storage is forced on here from internal, setExternalStorage first clears the
      // internal cache.
      if (checkStorage && canStoreExternal()) {
         setExternalStorage(true, true);
      }
   }

   public Cache(Context context) {
      this(context, context.getResources().getBoolean(R.bool.enableStorageOption));
   }

   public void setContext(Context context) {
      this.context = context;
   }

   public Context getContext() {
      return context;
   }

   public int getTransferRate() {
      int rate = 0;
      if (downloadFiles != 0 && downloadBytes != 0 && downloadTime != 0) {
         // Gives bytes per second. For example, 50000 bytes in 2000 ms gives 25000. It stays 0
         // until a download has recorded non-zero bytes and time.
         rate = (int) (1000 * (double) downloadBytes / downloadTime);
         Log.i(TAG, "Transfer rate after " + downloadFiles + " files: " + rate + " bytes/sec");
      }
      return rate;
   }

   public int getDownloadFiles() {
      return downloadFiles;
   }

   public int getDownloadBytes() {
      return downloadBytes;
   }

   public int getDownloadTime() {
      return downloadTime;
   }

   public FileInputStream get(String path) {
      return get(path, null, 0);
   }

   public FileInputStream get(String path, String referer, long refreshIntervalMillis) {
      FileInputStream fis = null;
      File file = getFile(path, referer, refreshIntervalMillis);
      try {
         if (file != null) {
            // A missing file or a failed getFile makes this return null.
            fis = externalStorage ? new FileInputStream(file.getAbsoluteFile()) :
                  context.openFileInput(file.getName());
         }
      } catch (FileNotFoundException e) {
      }
      return fis;
   }

   public File getFile(String path) {
      return getFile(path, null, 0);
   }

   /**
    * Returns the local file, or null when it is neither cached nor downloadable. A refresh
    * interval of 0 or less never forces a reload.
    */
   public File getFile(String path, String referer, long refreshIntervalMillis) {
      if (path == null) {
         return null;
      }

      // relative paths are resolved against the base url
      if (!path.startsWith("http:")) {
         // Any path not starting with "http:" gets the baseUrl string put in front of it.
         path = prepare(path);
      }

      String fileName = getFileName(path);
      File file = getFileObject(path);

      Log.i(TAG, "url: " + path);
      Log.i(TAG, "fileName: " + fileName);
      Log.i(TAG, "file: " + file);

      // try to fetch twice
      for (int i = 0; i < 2; i++) {
         // return the cached file once downloaded (unless a refresh required)
         if (file.exists()) {
            // An expired file, when there is a network, sets the interval to 0 so that the next
            // pass accepts what is on disk, then downloads over it. With no network, the expired
            // copy is returned as it is.
            if (refreshIntervalMillis > 0 && hasNetwork() && isExpired(file, refreshIntervalMillis)) {
               Log.i(TAG, "Forcing a reload: " + file.getName() + ", lastModified: " + new Date(file.lastModified()));
               refreshIntervalMillis = 0;
            } else {
               Log.i(TAG, "File found in cache: " + file.getName() + ", lastModified: " + new Date(file.lastModified()));
               // On a first-pass hit, the timestamp is moved to now so that makeRoom treats the
               // file as recently used. XML files keep their download time, so isExpired can still
               // age them.
               if (i == 0 && !file.getName().endsWith(".xml")) {
                  file.setLastModified(System.currentTimeMillis());
               }
               return file;
            }
         } else {
            // file doesn't exist
            Log.i(TAG, "File NOT found in cache!!!");
         }

         // need to download and recheck
         if (hasNetwork()) {
            // fetch needs an absolute path for external storage and a bare name for internal
            // storage.
            String cacheName = externalStorage ? file.getAbsolutePath() : fileName;
            fetch(path, cacheName, referer);
         } else {
            Log.e(TAG, "NO NETWORK! NOT ATTEMPTING TO FETCH!!!");
            // Without a network there is no retry, and null is returned.
            break;
         }
      }
      return null;
   }

   public boolean needDownload(String path) {
      File f = getFileObject(path);
      // Only checks whether the file is there. Expiry is ignored.
      return (!f.exists());
   }

   public boolean isExpired(File file, long refreshIntervalMillis) {
      // For example, a file modified at 10:00 with a one-hour interval counts as expired after
      // 11:00.
      long expiryTime = file.lastModified() + refreshIntervalMillis;
      return System.currentTimeMillis() > expiryTime;
   }

   public String getDeviceId() {
      // The id is read from preferences once and then kept. A missing entry makes each call read
      // it again.
      if (deviceId == null) {
         SharedPreferences pref = ((Activity) context).getSharedPreferences(Util.getPreferenceName(context, TAG), Context.MODE_PRIVATE);
         deviceId = pref.getString("DEVICE_ID", null);
      }
      Log.i(TAG, "Using DEVICE_ID: " + (deviceId != null ? "set" : "none"));
      return deviceId;
   }

   private void setDeviceId(String cookie) {
      if (cookie == null) {
         Log.e(TAG, "Cookie is null");
      } else {
         // Takes the value up to the first ';' and needs at least one character after it. For
         // example, "JSESSIONID=abc123; Path=/" gives abc123, while a cookie with nothing after
         // the value does not match.
         Pattern pattern = Pattern.compile("JSESSIONID=([^;]+);.+");
         Matcher m = pattern.matcher(cookie);
         if (!m.find()) {
            Log.e(TAG, "INVALID COOKIE");
         } else {
            deviceId = m.group(1);
            Log.i(TAG, "Setting DEVICE_ID");
            SharedPreferences pref = ((Activity) context).getSharedPreferences(Util.getPreferenceName(context, TAG), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("DEVICE_ID", deviceId);
            editor.commit();
         }
      }
   }

   public File getFileObject(String path) {
      // Both storage modes use the same flattened name from getFileName.
      return externalStorage ? new File(getExternalStorageDir(), getFileName(path)) :
         context.getFileStreamPath(getFileName(path));
   }

   public boolean isFileExist(String path) {
      File f = getFileObject(path);
      return (f != null ? f.exists() : false);
   }

   private String getFileName(String path) {
      // remove request params
      int idx = path.lastIndexOf('?');
      if (idx != -1) {
         path = path.substring(0, idx);
      }

      // alter extensions before file creation
      idx = getExtensionIndex(path);
      return idx == -1 ? path.replaceAll("[^a-zA-Z0-9]+", "-") : path.substring(0, idx).replaceAll("[^a-zA-Z0-9]+", "-") + path.substring(idx);
   }

   /**
    * The index of the '.' that starts the last path segment's extension, or -1 when it has none.
    */
   private static int getExtensionIndex(String path) {
      int idx = path.lastIndexOf('.');
      return idx > path.lastIndexOf('/') ? idx : -1;
   }

   String prepare(String path) {
      // Joins the strings with no separator added.
      return context.getString(R.string.baseUrl) + path;
   }

   /**
    * Returns true only when the whole stream was written and, for external storage, renamed into
    * place. Errors are logged and give false.
    */
   private boolean fetch(String path, String cacheName, String referer) {
      boolean fetched = false;
      try {
         Log.i(TAG, "starting to fetch to " + cacheName);
         InputStream is = getInputStream(path, referer);
         File backup = null;
         File oldDest = null;
         File downloadFile = null;
         FileOutputStream fos = null;
         boolean success = false;
         try {
            if (externalStorage) {
               // back this file up before starting to download the file
               oldDest = new File(cacheName);
               if (oldDest.exists()) {
                  // Moving the old file into a .bak temp file in the same directory keeps it so
                  // that it can be restored if the download fails.
                  backup = File.createTempFile("ISB", ".bak", new File(oldDest.getParent()));
                  Log.i(TAG, "backup: " + backup);
                  oldDest.renameTo(backup);
               }

               // download to a temp file first
               int extension = getExtensionIndex(cacheName);
               // The temp file keeps the target's extension after ".tmp", for example ".tmp.png".
               // It sits in the target's directory so that the later rename happens within one
               // directory.
               downloadFile = File.createTempFile("ISB", ".tmp" + (extension == -1 ? "" : cacheName.substring(extension)), new File(new File(cacheName).getParent()));
               Log.i(TAG, "writing to temp file " + downloadFile);
               fos = new FileOutputStream(downloadFile);
            } else {
               // download directly to the cache
               fos = context.openFileOutput(cacheName, Context.MODE_PRIVATE);
            }
            // This local count shadows the field. It is only added to the field once the stream
            // ends without an error.
            int downloadBytes = 0;
            try {
               long start = System.currentTimeMillis();
               while (true) {
                  byte[] buffer = new byte[4096];
                  int len = is.read(buffer);
                  if (len < 0) {
                     break;
                  }
                  fos.write(buffer, 0, len);
                  downloadBytes += len;
               }

               this.downloadFiles++;
               this.downloadBytes += downloadBytes;
               // The time covers the read and write loop only. Connecting and the request itself
               // happened earlier, inside getInputStream.
               this.downloadTime += (int) (System.currentTimeMillis() - start);
               Log.i(TAG, "downloaded " + downloadBytes + " bytes");

               // mark file a success
               if (downloadFile != null) {
                  Log.i(TAG, "renaming temp file to " + cacheName);
                  downloadFile.renameTo(new File(cacheName));
               }
               success = true;

            } catch (Exception e) {
               Log.e(TAG, "ERROR AFTER FILE STARTED DOWNLOAD", e);
            } finally {
               // if the download failed, delete the file
               fos.close();
               // fos is already closed here, so the target is deleted with no stream still writing
               // it.
               if (!success) {
                  Log.e(TAG, "DELETING FILE " + cacheName);
                  // an internal cacheName is a bare name in the app's files directory
                  (externalStorage ? new File(cacheName) : context.getFileStreamPath(cacheName)).delete();
               }
            }
         } finally {
            // restore a backup if we modified it, also when the download never started
            if (!success && backup != null && oldDest != null) {
               Log.i(TAG, "restoring from " + backup);
               backup.renameTo(oldDest);
            }
            // close the download stream
            is.close();
         }
         // This is only reached when getInputStream and the file setup did not throw.
         fetched = success;
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO FETCH URL", e);
      }
      return fetched;
   }

   /**
    * Returns the open response stream, which the caller must close. Connection and HTTP errors go
    * up to the caller.
    */
   public InputStream getInputStream(String path, String referer) throws Exception {
      if (path == null) {
         return null;
      }
      // relative paths are resolved against the base url
      if (!path.startsWith("http:")) {
         path = prepare(path);
      }
      String deviceId = getDeviceId();
      URL url = new URL(path);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      if (deviceId != null) {
         String cookie = "JSESSIONID=" + deviceId;
         Log.i(TAG, "Cookie: JSESSIONID set");
         con.setRequestProperty("Cookie", cookie);
      }

      if (referer != null) {
         Log.i(TAG, "Referer: " + referer);
         if (deviceId != null) {
            // The session id is added as a last path segment, for example "<referer>/abc123".
            referer = referer + "/" + deviceId;
         }
         con.setRequestProperty("Referer", referer);
      }

      // set the client version
      try {
         PackageManager manager = context.getPackageManager();
         PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
         // The versionName of the installed package is sent as IWEB-CLIENT-VERSION. A failed
         // lookup only skips this header.
         String clientVersion = info.versionName;
         Log.i(TAG, "IWEB-CLIENT-VERSION: " + clientVersion);
         con.setRequestProperty("IWEB-CLIENT-VERSION", clientVersion);
      } catch (Exception e) {
         Log.e(TAG, "Failed to set IWEB-CLIENT-VERSION", e);
      }

      // This call sends the request. Response headers such as Set-Cookie can only be read after
      // it.
      InputStream is = con.getInputStream();
      // The first request made without a stored id picks up the server's session id and saves it
      // for later requests.
      if (deviceId == null) {
         String cookie = con.getHeaderField("Set-Cookie");
         setDeviceId(cookie);
      }
      return is;
   }

   /**
    * Checks if there is an Internet connection.
    * 
    * @return true if there is an Internet connection, false otherwise.
    */
   public boolean hasNetwork() {
      try {
         ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo ni = cm.getActiveNetworkInfo();
         // No active network counts as offline, and so does any exception.
         if (ni == null) {
            Log.e(TAG, "NO NETWORK");
            return false;
         }
         Log.i(TAG, ni.toString());
         return ni.isAvailable();
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO CHECK CONNECTIVITY", e);
         return false;
      }
   }

   /**
    * Check if external storage is available.
    * 
    * @return true if external storage is available for use
    */
   public boolean canStoreExternal() {
      String state = Environment.getExternalStorageState();
      Log.i(TAG, "ext storage state: " + state);
      // Only the fully mounted state counts, so read-only media is rejected.
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   public boolean isExternalStorageSet() {
      // Tells whether any storage choice was ever saved, whatever its value.
      return Util.containsKey(context, TAG, EXTERNAL_STORAGE_KEY);
   }

   public boolean isExternalStorage() {
      return externalStorage;
   }

   public void setExternalStorage(boolean externalStorage) {
      setExternalStorage(externalStorage, true);
   }

   public void setExternalStorage(boolean externalStorage, boolean save) {
      if (this.externalStorage != externalStorage) {
         // Clearing runs before the flag changes, so it empties the storage being left. With save
         // false, neither clearing nor saving happens.
         if (save) {
            // different storage; clear content from current storage
            clear();
         }
      }
      this.externalStorage = externalStorage;
      if (save) {
         Util.setPreference(context, TAG, EXTERNAL_STORAGE_KEY, externalStorage);
      }
   }

   public boolean checkStorage() {
      if (!externalStorage) {
         return externalStorage;
      }

      if (!canStoreExternal()) {
         // The external choice is dropped and saved as internal once the media is unmounted.
         setExternalStorage(false);
      }
      return externalStorage;
   }

   private File getExternalStorageDir() {
      File dir = new File(Environment.getExternalStorageDirectory(),
         "/Android/data/" + context.getPackageName() + "/files/");
      // Creating the directory and its .nomedia marker happens on every call, so callers can write
      // into it right away.
      dir.mkdirs();
      // Media scanners skip directories that hold a .nomedia file.
      setNoMedia(dir);
      return dir;
   }

   private void setNoMedia(File dir) {
      try {
         File nomedia = new File(dir, ".nomedia");
         if (!nomedia.exists()) {
            nomedia.createNewFile();
         }
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO CHECK .nomedia", e);
      }
   }

   private void clear() {
      try {
         Toast.makeText(context, R.string.storageCleanupMessage,
            Toast.LENGTH_SHORT).show();
         File dir = null;
         if (externalStorage) {
            dir = getExternalStorageDir();
         } else {
            dir = context.getFilesDir();
         }
         Log.i(TAG, "deleting contents of dir: " + dir.getAbsolutePath());
         int count = 0;
         String[] children = dir.list();
         if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
               File file = new File(dir, children[i]);
               // Only direct entries are handled. Unwritable ones are skipped.
               if (file.canWrite()) {
                  file.delete();
                  count++;
               }
            }
         }
         Log.i(TAG, "Deleted " + count + " files");
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO CLEAR CACHE", e);
      }
   }
   
   public int getAge() {
      if (cacheAge == 0) {
         long oldestFile = System.currentTimeMillis();
         File dir = null;
         if (externalStorage) {
            dir = getExternalStorageDir();
         } else {
            dir = context.getFilesDir();
         }
         Log.i(TAG, "finding cache age of dir: " + dir.getAbsolutePath());
         File[] files = dir.listFiles();
         if (files != null) {
            for (File f : files) {
               if (f.lastModified() < oldestFile) {
                  oldestFile = f.lastModified();
               }
            }
            Log.i(TAG, "oldest file in cache was created at " + new Date(oldestFile).toString());
            // Counts whole days since the oldest entry, for example 36 hours gives 1. An empty
            // directory leaves oldestFile at now, which gives 0. The .nomedia marker is counted as
            // an entry too.
            cacheAge = (int)((System.currentTimeMillis() - oldestFile)/(1000 * 60 * 60 * 24));
         }
      }
      
      Log.i(TAG, "cacheAge is " + cacheAge);
      return cacheAge;
   }

   public void makeRoom() {
      try {
         File dir = null;
         if (externalStorage) {
            dir = getExternalStorageDir();
         } else {
            dir = context.getFilesDir();
         }
         Log.i(TAG, "making room in dir: " + dir.getAbsolutePath());
         File[] files = dir.listFiles();
         // With fewer than two entries, nothing is done.
         if (files != null && files.length >= 2) {
            long used = 0;
            ArrayList<File> fileList = new ArrayList<File>(files.length);
            for (File f : files) {
               fileList.add(f);
               used += f.length();
            }

            // calc the max the files can use
            StatFs stats = new StatFs(dir.getAbsolutePath());
            long roomToUse = (long) stats.getAvailableBlocks() * stats.getBlockSize();
            long totalRoom = roomToUse + used;
            // The budget is a share of free space plus space in use. For example, 800 MB free, 200
            // MB used and 50 percent give 500 MB. Subtracting an avgBookSize of 20 MB (the
            // resource is in megabytes) leaves 480 MB.
            long max = (long) ((double) totalRoom * context.getResources().getInteger(
               externalStorage ? R.integer.maxExternalStoragePercent :
                  R.integer.maxInternalStoragePercent) / 100);

            // leave room for an average book file
            max = max - context.getResources().getInteger(R.integer.avgBookSize) * 1024 * 1024;
            Log.i(TAG, fileList.size() + " files using " + formatSize(used) + " of "
                  + formatSize(max));
            // delete files if we are taking up too much space
            if (used > max) {
               Log.i(TAG, "sorting files");
               // Sorting newest first means the most recently used files are the ones kept.
               Collections.sort(fileList, new Comparator<File>() {

                  @Override
                  public int compare(File lhs, File rhs) {
                     // newest first
                     return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                  }

               });
               Log.i(TAG, "deleting old files");
               long size = 0;
               int deletedCount = 0;
               // Each file is kept if it fits in the running total and is deleted otherwise. With
               // a budget of 100 and sizes 60, 50 and 30, it keeps 60, deletes 50 and keeps 30.
               // Unwritable files that do not fit stay but are not counted.
               for (File f : fileList) {
                  Log.i(TAG, "lastModified: " + new Date(f.lastModified()) + ", size: "
                        + formatSize(f.length()) + ", used: " + formatSize(size));
                  if (size + f.length() > max) {
                     if (f.canWrite()) {
                        Log.i(TAG, "deleting " + f.getAbsolutePath());
                        f.delete();
                        deletedCount++;
                     }
                  } else {
                     size += f.length();
                  }
               }
               Log.i(TAG, "Deleted " + deletedCount + " files");
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO MAKE ROOM", e);
      }
   }
   
   private String formatSize(long bytes) {
      // Divides by 1048576, so 1 MB here means 1024 × 1024 bytes.
      double mb = 1.0 * bytes / (1024 * 1024);
      return SIZE_FORMAT.format(mb) + "mb";
   }
}
