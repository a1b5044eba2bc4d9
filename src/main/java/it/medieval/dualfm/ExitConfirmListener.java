package it.medieval.dualfm;

import android.content.DialogInterface;

/**
 * <code>ExitConfirmListener</code> reacts to the exit dialog's buttons:
 * any button but "Cancel" saves the state and closes the activity.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
   private AMain activity;
   
   ExitConfirmListener(AMain activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Only the negative button keeps the activity open. The positive and neutral buttons both
      // save state and finish.
      if(which != DialogInterface.BUTTON2) {
         // Before exit saves application state.
         activity.saveState();
         activity.finish();
      }
   }
}
