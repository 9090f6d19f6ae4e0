/*
 * Immutable record of one book entry as Library parses it. It holds the title, the cover and
 * content URLs already in their full form, whether the entry came from the library list, and three
 * flags read from the entry's attributes.
 */
package com.caldavel.istorybooks;

/**
 * A book of the library or of the catalog, as library.xml or catalog.xml lists it.
 */
public class Book {
   private final String title;
   private final String coverUrl;
   private final String contentUrl;
   private final boolean library;
   private final boolean portrait;
   private final boolean premium;
   private final boolean isNew;

   public Book(String title, String coverUrl, String contentUrl, boolean library, boolean portrait,
         boolean premium, boolean isNew) {
      this.title = title;
      this.coverUrl = coverUrl;
      this.contentUrl = contentUrl;
      this.library = library;
      this.portrait = portrait;
      this.premium = premium;
      this.isNew = isNew;
   }

   public String getCoverUrl() {
      return coverUrl;
   }

   public String getContentUrl() {
      return contentUrl;
   }

   public boolean isLibrary() {
      return library;
   }

   public boolean isPortrait() {
      return portrait;
   }

   public boolean isPremium() {
      return premium;
   }

   public boolean isNew() {
      return isNew;
   }

   /**
    * Returns only the title, which is null for an entry without one; log lines that concatenate a
    * Book print this.
    */
   @Override
   public String toString() {
      return title;
   }
}
