package it.medieval.dualfm;

/** File transfer mode.*/
public enum TransferMode {
    /**
     * PendingTransfer.getMode reports NONE when no mode is stored.
     */
    NONE,
    MOVE,
    COPY
}
