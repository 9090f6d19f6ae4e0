package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LibraryActivityTest extends LibraryTestBase {

   @Test
   public void startShowsTheLibrary() throws Exception {
      LibraryActivity activity = start(null);
      assertEquals(3, gallery(activity).getAdapter().getCount());
   }
}
