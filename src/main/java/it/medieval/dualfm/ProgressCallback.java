package it.medieval.dualfm;

/**
 * Progress report, with single call-back event.
 */
public interface ProgressCallback
{
        /**
         * Event callback, called by implementors when progress should be reported.
         *
         * @param lineNo integer progress value
         * @param position long progress value
         */
        public void onProgress (int lineNo, long position);
}
