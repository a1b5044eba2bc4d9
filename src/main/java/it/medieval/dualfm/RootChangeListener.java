package it.medieval.dualfm;

import it.medieval.library.fs.local.LocalFileSystem;

/**
 * Private string callback listener, used to manage "root-change" events by user, within
 * the chooser dialog.
 */
final class RootChangeListener implements StringCallback
{
        /** Owner chooser. */ private ChooserDialog owner;

        /**
         * Constructor for this listener.
         *
         * @param owner owner chooser
         */
        RootChangeListener (ChooserDialog owner)
        {
                // Call super
                super();

                // Store the parameters
                this.owner = owner;
        }

        /**
         * @see StringCallback#onValue(String)
         */
        @Override public final void onValue (String root)
        {
                // Check the root and current file-system pair
                if (root != null && (owner.state.location.getFileSystem() != LocalFileSystem.getInstance() || !owner.state.location.getPath().equals (root)))
                {
                        // Load the file-system
                        owner.state.location.switchFileSystem (LocalFileSystem.getInstance());
                        // The file system is switched to local before openPath, so root is opened on
                        // the local file system. Nothing happens for a null root or when the
                        // chooser is already at root on the local file system.
                        ChooserDialog.openPath (owner, root);
                }
        }
}
