package it.medieval.dualfm;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that can post messages to itself.
 */
class MessageHandler extends Handler {
    
    /** 
     * Posts a message to be handled
     * 
     * @param type [int] - an integer that describes the type of message sent.
     * @param data [Object] - an object that contains the data of the message.
     */
    protected final void post(final int type, final Object data) {
        // The message comes from the pool already targeted at this handler, so handleMessage
        // receives it on this handler's thread.
        final Message msg = Message.obtain(this);
        
        msg.what = type;
        msg.obj = data;
        sendMessage(msg);
    }
}
