package it.medieval.dualfm;

/**
 * Private string callback listener, that forwards the selected string to the owner chooser
 * dialog for a refresh.
 */
final class RefreshListener implements StringCallback
{
        /** Owner chooser. */ private ChooserDialog owner;

        /**
         * Constructor for this listener.
         *
         * @param owner owner chooser
         */
        RefreshListener (ChooserDialog owner)
        {
                // Call super
                super();

                // Store the parameters
                this.owner = owner;
        }

        /**
         * @see StringCallback#onValue(String)
        **/
        @Override public final void onValue (String label)
        {
                // Execute the callback
                ChooserDialog.createFolder (owner, label);
        }
}
