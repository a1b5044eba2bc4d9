package it.medieval.dualfm;

import android.content.DialogInterface;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.task.DeleteTask;

/**
 * Only the positive button starts a DeleteTask on the listing; any other button just closes the
 * dialog.
 */
final class DeleteClickListener implements DialogInterface.OnClickListener {

	private AMain activity;
	private final DirectoryListing target;
	private final int index;
	private final FileBrowser source;

	DeleteClickListener(AMain activity, DirectoryListing target, int index, FileBrowser source) {
		this.activity = activity;
		this.target = target;
		this.index = index;
		this.source = source;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			DeleteTask deleteTask = new DeleteTask(target);
			activity.startTask(index, FileAction.DELETE, deleteTask, activity.resolveRefreshPage(source, false));
		}
	}
}
