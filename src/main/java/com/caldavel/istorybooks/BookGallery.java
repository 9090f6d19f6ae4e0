/*
 * Makes a Gallery move by one item per fast horizontal swipe, by sending it a left or right d-pad
 * key press. It also opens the hosting Activity's options menu when a press stays within the touch
 * slop for more than 300 ms. onTouchEvent and onFling share firstTouch, and a fling clears it so
 * that a swipe cannot also open the menu. Each touch event is also passed to the Activity before
 * the Gallery handles it.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

public class BookGallery extends Gallery {
   private static final String TAG = "BookGallery";

   private long firstTouch = 0;
   private long lastTouch = 0;
   private float downX;
   private float downY;
   private final int touchSlop;

   public BookGallery(Context context, AttributeSet attrs) {
      super(context, attrs);
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      Log.i(TAG, "velocityX: " + velocityX + "; velocityY: " + velocityY);

      boolean fling = false;
      // Velocities come from the gesture detector in pixels per second. A rightward swipe faster
      // than 400 presses d-pad left.
      if (velocityX > 400) {
         onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
         // Clearing firstTouch disarms the long-press check for the rest of this gesture.
         firstTouch = 0;
         fling = true;
      } else if (velocityX < -400) {
         onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
         firstTouch = 0;
         fling = true;
      }
      // super.onFling is never called, so slower flings neither scroll nor change the item.
      return fling;
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // open menu on long touch
      Context context = getContext();
      if (context instanceof Activity) {
         // A finger going down starts a new press. Moving beyond the touch slop makes it a drag,
         // and a firstTouch of 0 stays disarmed until the next press.
         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            firstTouch = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();
         } else if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
            firstTouch = 0;
         }
         lastTouch = System.currentTimeMillis();
         Log.i(TAG, "firstTouch:" + firstTouch + "; lastTouch:" + lastTouch + "; delta:" + (lastTouch - firstTouch));
         // This test only runs when an event arrives, so a still finger opens nothing until a move
         // or up event comes. For example, down at 1000 and a small move at 1350 gives a delta of
         // 350, which opens the menu.
         if (firstTouch != 0 && (lastTouch - firstTouch) > 300) {
            Log.i(TAG, "onLongTOuch: opening OptionsMenu");
            ((Activity) context).openOptionsMenu();
            // Resetting firstTouch opens the menu at most once per press.
            firstTouch = 0;
         }
         Log.i(TAG, "onTouchEvent: Sending to activity");
         ((Activity) context).onTouchEvent(event);
      }
      return super.onTouchEvent(event);
   }
}
