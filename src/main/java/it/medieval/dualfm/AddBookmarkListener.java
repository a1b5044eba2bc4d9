/*
 * Dialog button listener that adds the string form of a fixed location to Bookmarks when the
 * positive button, BUTTON1, is pressed.
 */
package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.VfsPath;

/**
 * <code>AddBookmarkListener</code> reacts to user touch on dialog's
 * "OK" button by passing the location text to <code>Bookmarks</code>.
 */
final class AddBookmarkListener implements DialogInterface.OnClickListener {
   private final VfsPath location;
   
   AddBookmarkListener(VfsPath location) {
      // The location is fixed when the listener is created, so every OK adds the same path.
      this.location = location;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Only the positive button stores the location. Other buttons do nothing.
      if(which == DialogInterface.BUTTON1) {
         Bookmarks.add(location.toString());
      }
   }
}
