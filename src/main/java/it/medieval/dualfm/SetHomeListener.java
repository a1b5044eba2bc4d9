/*
 * Dialog button listener that stores the string form of a location under a given preference key
 * when the positive button, BUTTON1, is pressed.
 */
package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.VfsPath;

/**
 * <code>SetHomeListener</code> reacts to user touch on the set home
 * dialog's "OK" button.
 */
final class SetHomeListener implements DialogInterface.OnClickListener {
   private final VfsPath location;
   /**
    * The preference key that is written; the location's string becomes its value.
    */
   private final String key;
   
   SetHomeListener(String key, VfsPath location) {
      this.key = key;
      this.location = location;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The home preference key gets the location as its value. Any button other
      // than the positive one leaves an existing entry untouched.
      if(which == DialogInterface.BUTTON1)
         Prefs.putString(key,location.toString());
   }
}
