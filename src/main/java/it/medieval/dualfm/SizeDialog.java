/*
 * Lets the user pick a byte size between 0 and 2 GiB on a logarithmic seek bar. It shows the
 * formatted value and enables OK only while the size is undefined or within the optional minimum
 * and maximum. show builds the SizeDialog, puts its inflated view into an AlertDialog, and
 * attaches the positive button only after the dialog is shown. The result goes to
 * SizeCallback.onSizeSet with the caller's request code: the chosen size for OK, 0 for Reset, and
 * -1 for Cancel or back.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;

/** Dialog for setting a size limit. */
public final class SizeDialog implements
    DialogInterface.OnCancelListener,
    DialogInterface.OnClickListener,
    SeekBar.OnSeekBarChangeListener
{    
    /**
     * A bound of 0 means that side is unconstrained.
     */
    private final long minSize;
    private final long maxSize;
    private final int requestCode;
    /**
     * Holds the current selection; 0 means undefined.
     */
    private long size;

    private final View view;
    private final SeekBar seekBar;
    private final TextView sizeText;
    private final SizeCallback listener;
    /**
     * Stays null until attachDialog finds the button, and updateButton does nothing while it is
     * null.
     */
    private Button positiveButton;
    
    /** Private constructor, creates and initializes view components. */
    private SizeDialog(Context parent, long size, long minSize, long maxSize, SizeCallback listener, int requestCode) {
        // Both bounds and the size are clamped into 0..MAX_SIZE. The minimum is never checked
        // against the maximum.
        if (minSize < 0) {
            minSize = 0;
        }
        maxSize = Math.max(maxSize, 0);
        minSize = Math.min(minSize, MAX_SIZE);
        maxSize = Math.min(maxSize, MAX_SIZE);
        this.size = Math.min(Math.max(size, 0), MAX_SIZE);
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.listener = listener;
        this.requestCode = requestCode;
        
        final LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        this.view = inflater.inflate(R.layout.size_dialog, null);
        this.seekBar = (SeekBar)view.findViewById(R.dialog_size_id.seek);
        this.sizeText = (TextView)view.findViewById(R.dialog_size_id.text);

        this.seekBar.setMax((int)PROGRESS_MAX);
        this.seekBar.setProgress((int)sizeToProgress(this.size));
        // The secondary progress marks the minimum if one is set, otherwise the maximum.
        if (this.minSize > 0) {
            this.seekBar.setSecondaryProgress((int)sizeToProgress(minSize));
        } else
        if (this.maxSize > 0) {
            this.seekBar.setSecondaryProgress((int)sizeToProgress(maxSize));
        }
        this.seekBar.setOnSeekBarChangeListener(this);
        updateText();
    }

    /** Formats a size for display. */
    public static final String formatSize(long size) {
        // Sizes under 1024 are shown only as a count; larger ones show the formatted size followed
        // by the count in parentheses.
        return size < 1024 ? FileSizes.formatCount(size) : (FileSizes.formatSize(size) + " (" + FileSizes.formatCount(size) + ")");
    }

    /** Updates the size label. */
    private final void updateText() {
        if (this.size > 0) {
            this.sizeText.setText(formatSize(this.size));
        } else {
            this.sizeText.setText(R.string.common_undefined);
        }
    }

    /** Tracks dialog's positive button. */
    private final synchronized void attachDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                // android.R.id.button1 is the AlertDialog's positive button. If the lookup fails,
                // the button stays null and its state is never updated.
                this.positiveButton = (Button)dialog.findViewById(android.R.id.button1);
                updateButton();
            } catch (Throwable e) { }
        }
    }

    /** Shows and binds this dialog. */
    public static final void show(Context parent, int titleResourceId, long size, long minSize, long maxSize, SizeCallback listener, int requestCode) {
        final SizeDialog dialog = new SizeDialog(parent, size, minSize, maxSize, listener, requestCode);
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setNegativeButton(R.string.common_cancel, dialog);
        builder.setNeutralButton(R.string.common_reset, dialog);
        builder.setPositiveButton(R.string.common_ok, dialog);
        builder.setOnCancelListener(dialog);
        builder.setIcon(R.drawable.icon_size);
        builder.setTitle(titleResourceId);
        builder.setView(dialog.view);
        final AlertDialog dlg = builder.create();
        dlg.show();
        // Attached after show(), when the dialog's button views exist.
        dialog.attachDialog(dlg);
    }

    /** Maximum seek bar value. */
    private static final long PROGRESS_MAX  = 3000;
    /** Largest selectable size (2 GiB). */
    private static final long MAX_SIZE      = 2147483648L;
    /** Exponent of the logarithmic seek bar scale. */
    private static final double SIZE_ALPHA  = 14;
    
    /** Convert size to seek bar progress position. */
    private static final long sizeToProgress(long size) {
        if (size <= 0) {
            return 0;
        }
        if (size >= MAX_SIZE) {
            return PROGRESS_MAX;
        }
        // progress = (ln(size / MAX_SIZE) / 14 + 1) * 3000. For 1 MiB: ln(1/2048) = -7.62, divided
        // by 14 gives -0.545, plus 1 gives 0.455, times 3000 gives 1366. Sizes below about 1786
        // bytes give a negative value, which the seek bar clamps to 0.
        return (long)((Math.log((double)size / MAX_SIZE) / SIZE_ALPHA + 1) * PROGRESS_MAX);
    }

    /** Updates current button state. */
    private final synchronized void updateButton() {
        if (this.positiveButton != null) {
            // Example: with min=1024, a size of 500 disables OK, while 0 (undefined) always
            // enables it.
            this.positiveButton.setEnabled(size <= 0 || ((minSize <= 0 || size >= minSize) && (maxSize <= 0 || size <= maxSize)));
        }
    }
    
    /** Button click listener. */
    public final void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            switch (which) {
            // BUTTON3 is the neutral Reset button, BUTTON1 is OK, and everything else, including
            // BUTTON2 (Cancel), reports -1.
            case DialogInterface.BUTTON3:
                this.listener.onSizeSet(requestCode, 0);
                break;
            case DialogInterface.BUTTON1:
                this.listener.onSizeSet(requestCode, this.size);
                break;
            default:
                this.listener.onSizeSet(requestCode, -1);
                break;
            }
        }
    }
    
    /** Dialog cancellation listener. */
    public final void onCancel(DialogInterface dialog) {
        // Back or an outside tap is reported the same way as Cancel.
        this.onClick(dialog, DialogInterface.BUTTON2);
    }

    /** Seek bar change listener. */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The constructor's setProgress also fires this listener, with fromUser false. Skipping
        // that call keeps the caller's exact size instead of a rounded slider value.
        if (fromUser) {
            if (progress <= 0) {
                this.size = 0;
            } else if (progress >= PROGRESS_MAX) {
                this.size = MAX_SIZE;
            } else {
                // This is the inverse of sizeToProgress. Progress 1500 gives e^-7 * 2 GiB, about
                // 1.96 million bytes, and progress 1 gives about 1794 bytes.
                this.size = (long)(Math.exp(((double)progress / (double)PROGRESS_MAX - 1) * SIZE_ALPHA) * MAX_SIZE);
            }
            updateText();
            updateButton();
        }
    }
    /**
     * Nothing happens at the start or end of a drag; every change is already applied in
     * onProgressChanged.
     */
    public final void onStartTrackingTouch(SeekBar seekBar) { }
    public final void onStopTrackingTouch(SeekBar seekBar)  { }
}
