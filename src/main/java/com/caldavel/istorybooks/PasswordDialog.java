/*
 * Builds an alert with a masked text field and two buttons. OK compares the typed text with the
 * catalogPassword string resource and sends the given message to the handler on a match; otherwise
 * it shows a toast and finishes the activity. Cancel finishes the activity without a toast.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the catalog password. The right one sends the message; a wrong one, or Cancel, closes
 * the catalog. It cannot be dismissed without a button.
 */
public class PasswordDialog extends AlertDialog {

   public PasswordDialog(final Activity activity, final Handler handler, final int message) {
      super(activity);
      final EditText password = new EditText(activity);
      password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      setTitle(R.string.app_name);
      setMessage(activity.getString(R.string.passwordMessage));
      setView(password);
      // Back press can't close it, so every path ends in the message or in finish.
      setCancelable(false);
      setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            // The comparison is exact and case-sensitive, with no trimming of the entry.
            if (activity.getString(R.string.catalogPassword).equals(password.getText().toString())) {
               handler.sendEmptyMessage(message);
            } else {
               Toast.makeText(activity, R.string.passwordWrongMessage, Toast.LENGTH_SHORT).show();
               activity.finish();
            }
         }
      });
      setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            activity.finish();
         }
      });
   }
}
