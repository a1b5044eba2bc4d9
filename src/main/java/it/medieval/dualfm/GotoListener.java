/*
 * On the positive button, switches the pane to the file system of the first selected item and
 * starts a GOTO task for that item. Any error in this sequence is swallowed, and other buttons do
 * nothing.
 */
package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;

final class GotoListener implements DialogInterface.OnClickListener {
    private AMain main;
    private final FileBrowser pane;
    private final int index;

    GotoListener(AMain main, FileBrowser pane, int index) {
        this.main = main;
        this.pane = pane;
        this.index = index;
    }

    public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE){
			try
		{
		FsItem file = main.contextSelection.getItems().firstElement().asItem();
		FileSystem fs = file.getFileSystem();
		// The switch must happen before the task so that GOTO runs against the item's own file
		// system.
		pane.location.switchFileSystem(fs);
		main.startTask(index, FileAction.GOTO, file, null);
	}catch (Throwable switchError) {
            // failures are ignored
        }
	}
    }
}
