package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.VfsPath;

/**
 * <code>BookmarkNameListener</code> reacts to user touch on dialog's
 * new bookmark name "OK" button.
 */
final class BookmarkNameListener implements DialogInterface.OnClickListener {
   private final VfsPath location;
   private final String name;
   
   BookmarkNameListener(String name, VfsPath location) {
      this.name = name;
      this.location = location;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The bookmark name is the preference key and the location is its value. Any button other
      // than the positive one leaves an existing entry untouched.
      if(which == DialogInterface.BUTTON1)
         Prefs.putString(name,location.toString());
   }
}
