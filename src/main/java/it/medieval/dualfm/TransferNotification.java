package it.medieval.dualfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.task.Progress;

/**
 * <code>TransferNotification</code> represents the dialog that shows transfer
 * tasks status.
 */
public final class TransferNotification extends NotifyingDialog {
   private final TextView pathView;
   private final TextView fileView;
   private final TextView dataView;
   private final ProgressBar progressBar;
   private final RemoteViews remoteViews;
   private final Notification notification;
   
   /**
    * Create a new <code>TransferNotification</code>.
    * 
    * @param context The <code>Context</code> of the activity.
    * @param listener The listener that will be notified when this notification will be closed.
    */
   public TransferNotification(Context context, DialogInterface.OnClickListener listener) {
      super(context,listener);
      
      final View view;
      final Intent intent;

      view = this.inflateView(R.layout.transfer_dialog);
      
      // Set dialog's icon and title.
      builder.setTitle(R.string.worker_transfer_status);
      builder.setIcon(R.drawable.icon_transfer);
      
      // Initialize transfer dialog view.
      pathView = (TextView)view.findViewById(R.dialog_transfer_id.path);
      fileView = (TextView)view.findViewById(R.dialog_transfer_id.file);
      dataView = (TextView)view.findViewById(R.dialog_transfer_id.data);
      progressBar = (ProgressBar)view.findViewById(R.dialog_transfer_id.pro);
      
      // Create and inflate status-bar notification.
      intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName(context,AMain.class));
      // The same action, category and flags as a launcher start, so tapping the notification
      // brings back the running task instead of starting a separate one.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      
      remoteViews = new RemoteViews(context.getPackageName(),pickLayout());
      notification = new Notification(android.R.drawable.stat_sys_download,AppResources.getString(R.string.worker_transfer_status),System.currentTimeMillis());

      // Ongoing and no-clear, so the user cannot dismiss it. It stays until the owner cancels it.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      notification.contentIntent = PendingIntent.getActivity(context,0,intent,0);
      notification.contentView = remoteViews;
   }
   
   /**
    * Chooses the layout of the status line, depending on which
    * status bar classes are present on the device.
    */
   private static final int pickLayout() {
      int layoutId;
      
      // 0 is never a valid resource id, so it marks "no layout chosen yet".
      layoutId = 0;
      // Status-bar classes are probed by name, and the first one found picks the matching layout.
      // Any failure falls through to the next probe and finally to the generic layout.
      try {
         if(Class.forName("com.android.server.status.AnimatedImageView") != null)
            layoutId = R.layout.nop_transfer_lvl0;
      } catch(Throwable thr) {
         // do nothing on exception
      }
      
      if(layoutId == 0) {
         try {
            if(Class.forName("com.android.systemui.statusbar.AnimatedImageView") != null)
               layoutId = R.layout.nop_transfer_lvl9;
         } catch(Throwable thr) {
            // do nothing on exception
         }
      }
      
      // Fallback
      if(layoutId == 0)
         layoutId = R.layout.nop_transfer_none;
      
      return layoutId;
   }
   
   /**
    * Uses the hash code as id for the notification and returns it.
    * 
    * @return The id of this <code>TransferNotification</code>.
    */
   @Override
   protected final int notificationId() {
      // Each instance gets its own id, so separate transfers show as separate notifications.
      return this.hashCode();
   }
   
   /**
    * Updates the dialog views according to the progress object.
    * 
    * @param progress The progress object.
    */
   @Override
   public final void update(Progress progress) {
      // Ignored after dismissal, so late progress events do not touch a closed dialog.
      if(this.isDismissed() == false) {
         pathView.setText((progress.location != null ? progress.location.toString() : ""));
         fileView.setText((progress.currentName != null ? progress.currentName.toString() : ""));
         
         // Long.MIN_VALUE marks a transfer whose size is not known yet. It shows an indeterminate
         // bar with the init text.
         if(progress.total == Long.MIN_VALUE) {
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            dataView.setText(R.string.transfer_init);
         } else if(progress.total > 0L) {
            // Sizes of 2 GiB or more are divided down to fit an int, keeping their ratio.
            final long scale = (progress.total >>> 31) + 1;
            progressBar.setIndeterminate(false);
            progressBar.setMax((int)(progress.total / scale));
            progressBar.setProgress((int)(progress.done / scale));
            
            // Progress of 0 out of 1 shows an empty text instead of byte counts.
            if(progress.done == 0L && progress.total == 1L)
               dataView.setText("");
            else
               dataView.setText(FileSizes.formatSize(progress.done) + " / " + FileSizes.formatSize(progress.total));
         } else {
            // A zero or negative total means the size is unknown, so only the bytes done are
            // shown, with an indeterminate bar.
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            dataView.setText(FileSizes.formatSize(progress.done));
         }
      }
   }
   
   /**
    * Build the status line notification.
    */
   @Override
   protected final Notification buildNotification() {
      // The same instance is returned each time, and prepareNotification updates its RemoteViews
      // in place.
      return this.notification;
   }
   
   /**
    * Prepare the status line notification. View is changed according to progress object.
    * 
    * @param progress The progress object.
    */
   @Override
   protected final void prepareNotification(Progress progress) {
      // Set interface views.
      remoteViews.setTextViewText(R.nop_transfer_id.file,(progress.currentName != null ? progress.currentName.toString() : ""));

      // Example: done 512 of total 2048 gives 25%. The cast truncates, so 99.9% shows as 99%.
      if(progress.total > 0L) {
         final long scale = (progress.total >>> 31) + 1;
         remoteViews.setProgressBar(R.nop_transfer_id.progress,(int)(progress.total / scale),(int)(progress.done / scale),false);
         remoteViews.setTextViewText(R.nop_transfer_id.percent,Integer.toString((int)(((double)progress.done / (double)progress.total) * 100.0)) + "%");
      } else {
         remoteViews.setProgressBar(R.nop_transfer_id.progress,0,0,true);
         remoteViews.setTextViewText(R.nop_transfer_id.percent,"");
      }
   }
}
