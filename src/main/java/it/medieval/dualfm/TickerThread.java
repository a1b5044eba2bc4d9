package it.medieval.dualfm;

import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

final class TickerThread extends Thread {
    
    private PercentageDialog owner;
    private final boolean fastMode;
    private final AtomicBoolean running;
    
    /**
     * Default constructor; initializes the thread and sets it as running.
     * 
     * @param owner The owner dialog whose handler receives the messages.
     * @param fastMode Selects the message code sent (1 if set, 2 otherwise).
     */
    public TickerThread(PercentageDialog owner, boolean fastMode) {
        super();
        this.owner    = owner;
        this.fastMode = fastMode;
        this.running  = new AtomicBoolean(true);
    }
    
    /**
     * Stops the sending loop.
     */
    public final void stopSending() {
        this.running.set(false);
    }
    
    /**
     * Sends a message to the owner's handler at regular intervals.
     */
    @Override
    public final void run() {
        while (this.running.get()) {
	        try {
                ProgressHandler handler;
                Message         msg;
            
                // Retrieve the handler and emit the message
                handler = this.owner.repeatHandler;
                msg = Message.obtain(handler);
                msg.what = (this.fastMode ? 1 : 2);
                msg.obj  = null;
                handler.sendMessage(msg);

                // Wait for 40 ms
                sleep(40);
	        }
	        catch (Throwable t) {}
        }
    }
}
