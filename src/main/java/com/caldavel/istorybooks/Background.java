/*
 * Sets the background drawable resource on the given ImageView, replacing whatever image the view
 * showed before.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Puts the background image on the library and catalog layouts.
 */
public class Background {

   public static void set(Activity activity, ImageView imageView, boolean portrait) {
      imageView.setImageResource(R.drawable.background);
   }
}
