/*
 * Process-wide singleton holding the parsed library and catalog lists and the Cache that fetches
 * them. getInstance creates it once, rebinds the cache to each caller's context and by default
 * rereads both files. Both lists are replaced only when both files were read and parsed.
 * libraryChanged compares the raw library text with the last successful load.
 */
package com.caldavel.istorybooks;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The books of the library (library.xml) and of the catalog (catalog.xml), read through one Cache
 * that the whole app shares.
 */
public class Library {
   private static final String TAG = "Library";
   private static final long REFRESH_MILLIS = 24L * 60 * 60 * 1000;

   private static Library instance;

   private final Cache cache;
   private List<Book> library = new ArrayList<Book>();
   private List<Book> catalog = new ArrayList<Book>();
   /**
    * Null until the first successful load, so that load always reports the library as changed.
    */
   private String libraryXml;
   private boolean loadComplete = false;
   private boolean libraryChanged = false;

   private Library(Context context) {
      // The saved storage choice stands; LibraryActivity makes the first one.
      cache = new Cache(context, false);
   }

   public static Library getInstance(Context context) {
      return getInstance(context, true);
   }

   public static synchronized Library getInstance(Context context, boolean load) {
      if (instance == null) {
         instance = new Library(context);
      }
      // Runs on every call, so the shared cache holds the latest caller's context.
      instance.cache.setContext(context);
      if (load) {
         instance.load();
      }
      return instance;
   }

   /**
    * Reads both lists; the network is asked only for a file that is missing or older than a day.
    */
   private void load() {
      String xml = read("library.xml");
      String catalogXml = read("catalog.xml");
      // Cleared before parsing, so a read or parse failure reports false while the previous lists
      // stay in place.
      loadComplete = false;
      if (xml != null && catalogXml != null) {
         try {
            // Parsed into a local first: if the catalog then throws, neither list field is
            // replaced.
            List<Book> newLibrary = parse(xml, true);
            catalog = parse(catalogXml, false);
            library = newLibrary;
            // For example, a second load reading identical text gives false, and any difference in
            // the text gives true.
            libraryChanged = !xml.equals(libraryXml);
            libraryXml = xml;
            loadComplete = true;
         } catch (Exception e) {
            Log.e(TAG, "FAILED TO PARSE LIBRARY", e);
         }
      }
      Log.i(TAG, "load complete: " + loadComplete + ", library changed: " + libraryChanged);
   }

   private String read(String path) {
      InputStream is = cache.get(path, null, REFRESH_MILLIS);
      if (is == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for (int len = is.read(buffer); len >= 0; len = is.read(buffer)) {
            out.write(buffer, 0, len);
         }
         is.close();
         // Decoded as UTF-8 here because the parser later reads a String, not the raw bytes.
         return out.toString("UTF-8");
      } catch (Exception e) {
         Log.e(TAG, "FAILED TO READ " + path, e);
         return null;
      }
   }

   private List<Book> parse(String xml, boolean isLibrary) throws Exception {
      List<Book> books = new ArrayList<Book>();
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(xml));
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
         // Only book start tags produce entries; absent attributes give null URLs or false flags
         // rather than skipping the entry.
         if (event == XmlPullParser.START_TAG && "book".equals(parser.getName())) {
            books.add(new Book(parser.getAttributeValue(null, "title"), url(parser, "cover"), url(parser, "content"),
                  isLibrary, flag(parser, "portrait"), flag(parser, "premium"), flag(parser, "new")));
         }
      }
      return books;
   }

   /**
    * Relative paths are resolved against baseUrl, as Cache does, so the cache finds them by name.
    */
   private String url(XmlPullParser parser, String name) {
      String path = parser.getAttributeValue(null, name);
      // For example, a relative "covers/a.png" goes through cache.prepare, a value starting
      // "http:" is kept as it is, and a missing attribute stays null.
      return path == null || path.startsWith("http:") ? path : cache.prepare(path);
   }

   private boolean flag(XmlPullParser parser, String name) {
      // parseBoolean gives true only for "true" in any letter case; null or any other text gives
      // false.
      return Boolean.parseBoolean(parser.getAttributeValue(null, name));
   }

   public Cache getCache() {
      return cache;
   }

   public boolean isLoadComplete() {
      return loadComplete;
   }

   public boolean isLibraryChanged() {
      return libraryChanged;
   }

   /**
    * The live list, not a copy: removePremiumBooksFromLibrary changes it for every holder until a
    * load replaces it.
    */
   public List<Book> getLibrary() {
      return library;
   }

   public List<Book> getCatalog() {
      return catalog;
   }

   public boolean hasNewBooks() {
      for (Book book : catalog) {
         if (book.isNew()) {
            return true;
         }
      }
      return false;
   }

   public int getPremiumBooksInLibraryCount() {
      int count = 0;
      for (Book book : library) {
         if (book.isPremium()) {
            count++;
         }
      }
      return count;
   }

   /**
    * Works in place through the iterator; the next successful load brings the premium books back.
    */
   public void removePremiumBooksFromLibrary() {
      for (Iterator<Book> books = library.iterator(); books.hasNext();) {
         if (books.next().isPremium()) {
            books.remove();
         }
      }
   }
}
