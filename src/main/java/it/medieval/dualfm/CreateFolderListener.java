package it.medieval.dualfm;

/**
 * Private string callback listener, that forwards the entered name to the owner chooser
 * dialog, which creates a folder of that name.
 */
final class CreateFolderListener implements StringCallback
{
        /** Owner chooser. */ private ChooserDialog owner;

        /**
         * Constructor for this listener.
         *
         * @param owner owner chooser
         */
        CreateFolderListener (ChooserDialog owner)
        {
                // Call super
                super();

                // Store the parameters
                this.owner = owner;
        }

        /**
         * @see StringCallback#onValue(String)
        **/
        @Override public final void onValue (String name)
        {
                // Execute the callback
                ChooserDialog.createFolder (owner, name);
        }
}
