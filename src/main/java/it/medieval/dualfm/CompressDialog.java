/*
 * Shows the progress of a compression task in a dialog built on NotifyingDialog, whose builder and
 * inflateView are used once in the constructor to set the layout, title and icon. The constructor
 * keeps the three text lines and the progress bar of the inflated layout. update then rewrites
 * them from each Progress snapshot it receives. Updates that arrive after the dialog is dismissed
 * are dropped, so the views are only touched while it is still live.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.task.Progress;

public final class CompressDialog extends NotifyingDialog {
    
    // Status indicators
    private final TextView pathView;
    private final TextView fileView;
    private final TextView dataView;
    private final ProgressBar progressBar;
    
    /**
     * Default constructor.
     * 
     * @param ctx The {@link Context} to use when creating the progress
     *            dialog.
     * @param listener The DialogInterface.OnClickListener to notify.
     */
    public CompressDialog(Context ctx, DialogInterface.OnClickListener listener) {
        super(ctx, listener);
        
        // Prepare the dialog view
        final View view = inflateView(R.layout.compress_dialog);
        
        // Configure the dialog
        builder.setTitle(R.string.worker_compress_status);
        builder.setIcon(R.drawable.icon_compress);
        
        // Get the views
        pathView    = (TextView)view.findViewById(R.dialog_compress_id.path);
        fileView    = (TextView)view.findViewById(R.dialog_compress_id.file);
        dataView    = (TextView)view.findViewById(R.dialog_compress_id.data);
        progressBar = (ProgressBar)view.findViewById(R.dialog_compress_id.pro);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(Progress progress) {
        // Skip the update once the dialog is dismissed
        if (isDismissed()) {
            return;
        }
        
        // Update the name of the file being processed
        if (progress.status == null) {
            // While status is null, the path line shows the location and the file line shows the
            // current name, each left blank when null. A non-null status switches the path line to
            // the compress_end string and clears the file line.
            pathView.setText((progress.location != null) ? progress.location.toString() : "");
            fileView.setText((progress.currentName != null) ? progress.currentName.toString() : "");
        }
        else {
            pathView.setText(R.string.compress_end);
            fileView.setText("");
        }
        
        // Show determinate or undeterminate
        TextView target;
        String text;
        if (progress.total > 0L) {
            // Sizes of 2 GiB or more are divided down to fit an int, keeping their ratio.
            final long scale = (progress.total >>> 31) + 1;
            progressBar.setIndeterminate(false);
            // ProgressBar only takes int values, so max and progress are both divided by the same
            // scale. Totals below 2^31 use scale 1. A 5 GiB total (5368709120) gives 5368709120
            // >>> 31 = 2, so scale is 3 and max is 1789569706, which fits in an int.
            progressBar.setMax((int)(progress.total / scale));
            progressBar.setProgress((int)(progress.done / scale));
            
            // No byte count for the 0 of 1 state
            if (progress.done == 0L && progress.total == 1L) {
                text = "";
                target = dataView;
            }
            else {
                // Both sides go through FileSizes.formatSize, giving a "done / total" line.
                text = FileSizes.formatSize(progress.done) + " / " + FileSizes.formatSize(progress.total);
                target = dataView;
            }
        }
        else {
            // With no known total, the bar is reset to 0 of 0 and made indeterminate. The data
            // line then shows only the bytes done while status is null, and is cleared once a
            // status is set.
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            
            // If we are over, do not show anything
            if (progress.status == null) {
                text = FileSizes.formatSize(progress.done);
                target = dataView;
            }
            else {
                text = "";
                target = dataView;
            }
        }
        
        // Set on the target view
        target.setText(text);
    }
}
