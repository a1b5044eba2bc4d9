package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.TextView;

/**
 * Listener that copies the text of a view to the clipboard.
 */
final class ClipboardClickListener implements DialogInterface.OnClickListener {
    // TextView containing the information to be copied to the clipboard
    private final TextView textView;
    
    /** Constructor */
    ClipboardClickListener(final TextView textView) {
        this.textView = textView;
    }
    
    /** Copies the text to the clipboard */
    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        // Uses the older text-only clipboard and reads the text at click time, not when the
        // listener is built.
        final ClipboardManager clipMgr = (ClipboardManager) textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipMgr.setText(textView.getText());
    }
}
