package it.medieval.dualfm;

/**
 * Size picker report, with single call-back event.
 */
public interface SizeCallback
{
        /**
         * Event callback, called by SizeDialog when it is closed.
         *
         * @param requestCode code passed to SizeDialog.show
         * @param size picked size, 0 on reset, -1 on cancel
         */
        public void onSizeSet (int requestCode, long size);
}
