package it.medieval.dualfm;

/**
 * Date picker report, with single call-back event.
 */
public interface DateCallback
{
        /**
         * Event callback, called by DateDialog when it is closed.
         *
         * @param slot slot passed to DateDialog.show
         * @param date picked date in millis, 0 on reset, -1 on cancel
         */
        public void onDateSet (int slot, long date);
}
