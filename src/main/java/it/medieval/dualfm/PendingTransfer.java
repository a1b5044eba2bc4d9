package it.medieval.dualfm;

import it.medieval.library.fs.DirectoryListing;

import java.util.HashMap;

/**
 * Stores the pending copy/move source and its mode. A <code>null</code> current value means that no copy / move
 * operation is pending.
 */
public final class PendingTransfer {
    /**
     * Each map holds one entry under the same fixed key. The synchronized methods keep source and
     * mode consistent across threads.
     */
    private static final HashMap sources = new HashMap();
    private static final HashMap modes = new HashMap();
    
    /** Gets the current source */
    public static final synchronized DirectoryListing getCurrent() {
        return (DirectoryListing) sources.get(Integer.valueOf(0x1234));
    }
    /** Sets a new source and mode */
    public static final synchronized void setCurrent(final DirectoryListing listing, final TransferMode mode) {
        sources.put(Integer.valueOf(0x1234), listing);
        modes.put(Integer.valueOf(0x1234), mode);
    }
    /** Gets the move/copy mode */
    public static final synchronized TransferMode getMode() {
        TransferMode value = (TransferMode) modes.get(Integer.valueOf(0x1234));
        // A missing mode reads as NONE.
        return value == null ? TransferMode.NONE : value;
    }
    /**
     * Checks if there is any pending operation.
     * 
     * @return <code>true</code> if there is a move or copy operation, <code>false</code> otherwise.
     */
    public static final synchronized boolean hasPending() {
        // Pending means a non-null source, whatever the mode.
        return sources.get(Integer.valueOf(0x1234)) != null;
    }
    /** Clears the source and mode */
    public static final synchronized void clear() {
        // Nulls are stored rather than removed; getCurrent, getMode and hasPending treat both
        // alike.
        sources.put(Integer.valueOf(0x1234), null);
        modes.put(Integer.valueOf(0x1234), null);
    }
}
