/*
 * Confirms a delete: only the positive button starts a task, which deletes the whole shared
 * context selection and then refreshes the resolved page. Any other button does nothing.
 */
package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.task.DeleteTask;

final class DeleteListener implements DialogInterface.OnClickListener {
    private AMain main;
    private final int index;
    private final FileBrowser pane;

    DeleteListener(AMain main, int index, FileBrowser pane) {
        this.main = main;
        this.index = index;
        this.pane = pane;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The task gets the shared selection itself, so it sees any change to it made before
            // it runs.
            DeleteTask task = new DeleteTask(main.contextSelection);
            main.startTask(index, FileAction.DELETE, task, main.resolveRefreshPage(pane, false));
        }
    }
}
