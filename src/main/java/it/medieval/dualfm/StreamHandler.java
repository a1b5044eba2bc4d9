/*
 * Runs queued streams on AMain. enqueue posts the pane index and the pending stream, and
 * handleMessage starts a STREAMING task for it on that pane.
 */
package it.medieval.dualfm;

import android.os.Message;

/** Handler that starts queued streams. */
final class StreamHandler extends MessageHandler {

    /** Main activity accessor. */
    private AMain owner;

    /** Constructor. */
    StreamHandler(AMain owner) {
        this.owner = owner;
    }

    /** Enqueue a new stream. */
    public final void enqueue(int paneIndex, PendingStream pending) {
        // handleMessage expects what to be the pane index and obj to be a PendingStream.
        post(paneIndex, pending);
    }

    /** Process stream event. */
    @Override
    public final void handleMessage(Message msg) {
        // Every message is assumed to come from enqueue, so obj is a PendingStream and what is the
        // pane index; any other object fails the cast.
        final PendingStream pending = (PendingStream)msg.obj;

        // Start streaming, release stream if it could not be started
        if (!this.owner.startTask(msg.what, FileAction.STREAMING, pending, null)) {
            // When the task does not start, nothing else holds the stream, so it is released here.
            pending.release();
        }
    }
}
