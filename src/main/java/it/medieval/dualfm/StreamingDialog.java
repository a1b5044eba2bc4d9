/*
 * Shows a fixed streaming status dialog: the constructor inflates its layout and sets the title
 * and icon through NotifyingDialog's builder. update ignores every Progress, so the contents never
 * change after creation.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;

import it.medieval.library.task.Progress;

public final class StreamingDialog extends NotifyingDialog {
    
    /**
     * Default constructor.
     * 
     * @param ctx The {@link Context} to use when creating the progress
     *            dialog.
     * @param listener The DialogInterface.OnClickListener to notify.
     */
    public StreamingDialog(Context ctx, DialogInterface.OnClickListener listener) {
        super(ctx, listener);
        
        // Prepare the dialog view
        inflateView(R.layout.streaming_dialog);
        
        // Configure the dialog
        builder.setTitle(R.string.worker_streaming_status);
        builder.setIcon(R.drawable.icon_streaming);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(Progress progress) {
        // Progress updates are accepted but never shown.
        return;
    }
}
