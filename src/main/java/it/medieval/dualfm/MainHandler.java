package it.medieval.dualfm;

import android.os.Message;

import it.medieval.library.task.ConflictQuery;

/**
 * Handles messages for the main activity.
 */
final class MainHandler extends MessageHandler {
    private AMain main;
    
    /** Constructor */
    MainHandler(final AMain mainForm) {
        this.main = mainForm;
    }
    
    /** 
     * Posts a conflict query to be shown to the user
     * 
     * @param item [ConflictQuery] - the query to show
     */
    public final void postConflict(final ConflictQuery item) {
        // handleMessage checks this same type value, so both must change together.
        post(0x444, item);
    }
    
    /** 
     * Receives messages
     * 
     * @param msg [Message] - received message object
     */
    @Override
    public final void handleMessage(final Message msg) {
        final int type = msg.what;
        final Object data = msg.obj;
        
        if (type == 0x444) {
            // Runs on the handler's thread, so the dialog is shown from there; other types are
            // ignored.
            CollisionDialog.show(main, (ConflictQuery) data);
        }
    }
}
