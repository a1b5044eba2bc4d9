/*
 * Handles a delete confirmation. On the positive button it wraps the captured listing in a
 * DeleteTask and starts it on the activity, passing the index, FileAction.DELETE and the refresh
 * page resolved for the pane; other buttons do nothing.
 */
package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.task.DeleteTask;

final class DeleteClickListener implements DialogInterface.OnClickListener {

	private AMain activity;
	private final DirectoryListing listing;
	private final int index;
	private final FileBrowser pane;

	DeleteClickListener(AMain activity, DirectoryListing listing, int index, FileBrowser pane) {
		this.activity = activity;
		this.listing = listing;
		this.index = index;
		this.pane = pane;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			DeleteTask deleteTask = new DeleteTask(listing);
			activity.startTask(index, FileAction.DELETE, deleteTask, activity.resolveRefreshPage(pane, false));
		}
	}
}
