package it.medieval.dualfm;

/**
 * Completion report, with single call-back event.
 */
public interface DoneCallback
{
        /**
         * Event callback, called by implementers when the processing activity is finished.
         *
         * @param lineNo integer progress value
         * @param position long progress value
         */
        public void onDone (int lineNo, long position);
}
