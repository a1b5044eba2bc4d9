package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.dualfm.media.ThumbnailManager;

/**
 * Dialog listener that disables the related settings control and starts a background job on the
 * thumbnail directory (see {@link ThumbnailManager}).
 */
final class ClearCacheListener implements DialogInterface.OnClickListener
{
        /**
         * Owner whose clearCacheButton is disabled on click. It must be set before onClick runs.
         */
        private ASettings settings;

        /**
         * Constructor for the listener.
         *
         * @param owner owner settings
         */
        ClearCacheListener (ASettings owner)
        {
                // Call super
                super();

                // Store the parameters
                settings = owner;
        }

        /**
         * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
         */
        @Override public final void onClick (DialogInterface dialog, int which)
        {
                // Disable the button
                settings.clearCacheButton.setEnabled (false);

                // The button stays disabled even if starting the job throws. Any error is
                // swallowed, so the click never raises an exception.
                try
                {
                        // Start the background operation on the thumbnail directory
                        BackgroundRunner.startOnce (ThumbnailManager.getThumbnailPath());
                }
                catch (Throwable ignored)
                {
                }
        }
}
