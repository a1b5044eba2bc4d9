/*
 * Repeatedly posts a step message to the repeatHandler of a PercentageDialog, about every 40 ms,
 * until stopSending is called. The running flag is an AtomicBoolean, so a stop requested from
 * another thread is seen by the loop.
 */
package it.medieval.dualfm;

import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

final class TickerThread extends Thread {
    
    private PercentageDialog owner;
    private final boolean increment;
    private final AtomicBoolean running;
    
    /**
     * Default constructor; initializes the thread and sets it as running.
     * 
     * @param owner The owner dialog whose handler receives the messages.
     * @param increment Selects the message code sent (1, one step up, if set; 2, one step down, otherwise).
     */
    public TickerThread(PercentageDialog owner, boolean increment) {
        super();
        this.owner    = owner;
        this.increment = increment;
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
                msg.what = (this.increment ? 1 : 2);
                msg.obj  = null;
                handler.sendMessage(msg);

                // Wait for 40 ms
                sleep(40);
	        }
	        catch (Throwable t) {}
        }
    }
}
