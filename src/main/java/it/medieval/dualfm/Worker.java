/*
 * Runs one file-manager command for a tab on a background thread, with main-thread UI work before
 * and after it. onPreExecute reports a running status to the listener, saves the list scroll
 * position for ENTER and SEARCH, and shows a progress dialog for transfer, delete and search.
 * doInBackground stops thumbnail loading, applies the command to the handler's manager and
 * adapter, refreshes the optional target panel, then queues thumbnails. onPostExecute reports
 * errors and results, updates adapters and scroll state, calls onFinish, restarts thumbnails and
 * clears the status. Operation progress goes through onProgress and publishProgress to the dialog,
 * and the dialog's negative button cancels the Operation.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.search.SearchFileSystem;
import it.medieval.library.file_operation.IOperationProgress;
import it.medieval.library.file_operation.Operation;
import it.medieval.library.file_operation.OperationState;
import it.medieval.library.file_operation.SearchOperation;

/**
 * The Class Worker.
 */
public final class Worker extends AsyncTask<Object, OperationState, Void>
										   implements IOperationProgress, DialogInterface.OnClickListener {
	
	/** The context. */
	private final Context context;
	
	/** The listener. */
	private final INotifiable listener;
	
	/** The handler. */
	private final FileHandler handler;
	
	/** The target. */
	private final FileHandler target;
	
	/** The command. */
	private final Command command;
	
	/** The parameter. */
	private final Object parameter;
	
	/** The tabID. */
	private final int tabID;
	
	/** The state. */
	private String state;

	/** The error. */
	private Throwable error;

	/** The cancelled. */
	private boolean cancelled;
	
	/** The dialog. */
	private OperationDialog dialog;
		
	/**
	 * Instantiates a new worker.
	 *
	 * @param context
	 *            the Android context.
	 * @param handler
	 *            the file handler to use.
	 * @param command
	 *            the command requested.
	 * @param parameter
	 *            the optional parm.
	 * @param listener
	 *            the listener.
	 * @param tabID
	 *            the ID tab to pass to the listener.
	 * @param target
	 *            the optional secondary handler.
	 */
	public Worker(final Context context, final FileHandler handler, final Command command, final Object parameter, final INotifiable listener, final int tabID, final FileHandler target) {
		this.context = context;
		this.handler = handler;
		this.command = command;
		this.parameter = parameter;
		this.listener = listener;
		this.tabID = tabID;
		this.target = target;
	}
	
	/**
	 * Gets the state.
	 *
	 * @return the state.
	 */
	public final synchronized String getState() {
		// Synchronized to pair with the locked write in setState, so a caller on another thread
		// sees the latest status string.
		return state;
	}
	
	/**
	 * Checks if is running.
	 *
	 * @return true if is running.
	 */
	public final boolean isRunning() {
		// Per AsyncTask, this is true from execute() until onPostExecute has run; PENDING and
		// FINISHED both give false.
		return getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		// Only the negative button acts, and only when the parameter is an Operation. The task
		// itself is not cancelled: it keeps running until execute returns, and the flag only
		// changes which toast onPostExecute shows.
		switch(which) {
			case DialogInterface.BUTTON_NEGATIVE:
				if (parameter != null && parameter instanceof Operation) {
					((Operation)parameter).cancel();
					cancelled = true;
				}
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see it.medieval.library.file_operation.IOperationProgress#onProgress(it.medieval.library.file_operation.OperationState)
	 */
	public final void onProgress(final OperationState state) {
		// Called from inside Operation.execute on the background thread; publishProgress hands the
		// state to onProgressUpdate on the UI thread.
		publishProgress(state);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		
		// Every case reports its status with running=true. Dialogs are created here, before the
		// background work starts, so progress updates have somewhere to go.
		switch (command) {
			case PASTE:
			case OPEN:
				setState(R.string.worker_transfer_status, true);
				
				dialog = new TransferOperationDialog(context, this); 
				dialog.show();
				break;
				
			case REFRESH:
				setState(R.string.worker_refresh_status, true);
				break;
				
			case ENTER:
				setState(R.string.worker_enter_status, true);
				// Saves the current scroll position so a later BACK can restore it through
				// popListState.
				pushListState();
				break;
				
			case BACK:
				setState(R.string.worker_leave_status, true);
				break;

			case GOTO:
				setState(R.string.worker_goto_status, true);
				break;

			case DELETE:
				setState(R.string.worker_delete_status, true);
				
				dialog = new DeleteOperationDialog(context, this); 
				dialog.show();
				break;

			case CREATEPATH:
				setState(R.string.worker_createpath_status, true);
				break;

			case RENAME:
				setState(R.string.worker_rename_status, true);
				break;

			case SEARCH:
				setState(R.string.worker_search_status, true);
				// Pushed like ENTER. If the search finds nothing, onPostExecute pops it again;
				// otherwise it stays for a BACK out of the results.
				pushListState();
				
				dialog = new SearchOperationDialog(context, this); 
				dialog.show();
				break;
				
			case SORT:
				setState(R.string.worker_sort_status, true);
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final Void doInBackground(final Object... params) {		
		// onPostExecute reads this field to decide whether to show the error box.
		error = null;
		
		// Stops anyway the thumbs
		try {
			// Thumbnail loading is stopped before any listing changes. A failure here is ignored
			// so the command still runs.
			handler.thumb.stop();
			if (target != null) target.thumb.stop();
		} catch (Throwable e) { ; }

		// Exec operations
		try {
			switch (command) {
				case PASTE:
				case DELETE:
					((Operation)parameter).execute(this);
					// PASTE and DELETE change files on disk, so the current listing is reloaded
					// and re-processed after the operation completes.
					handler.manager.refresh();
					handler.adapter.process();
					break;
					
				case REFRESH:
					handler.manager.refresh();
					handler.adapter.process();
					break;
					
				case ENTER:
					// The parameter's string form is used as the name of the level to enter.
					handler.manager.enterLevel(parameter.toString());
					handler.adapter.process();
					break;
					
				case BACK:
					handler.manager.leaveLevel();
					handler.adapter.process();
					break;
					
				case GOTO:
					// Jumps straight to the path taken from the given item's pathname.
					handler.manager.gotoLevel(((FileItem)parameter).getPathname().internalString());
					handler.adapter.process();
					break;
					
				case OPEN:
					((Operation)parameter).execute(this);
					break;
				
				case CREATEPATH:
					handler.manager.getFilesystem().createPath(handler.manager.getPathname(), (String)parameter);
					handler.manager.refresh();
					handler.adapter.process();
					break;
					
				case RENAME:
					// RENAME expects a two-element array: [0] is the FileItem to rename and [1] is
					// the new name as a String.
					final Object[] parms = (Object[])parameter;
					final FileItem it = (FileItem)parms[0];
					handler.manager.getFilesystem().rename(it.getPathname(), it.getItemname(), (String)parms[1]);
					handler.manager.refresh();
					handler.adapter.process();
					break;
					
				case SEARCH:
					((Operation)parameter).execute(this);
					
					// A non-empty result is pushed as a new level. With no result the current
					// listing stays, and onPostExecute drops the scroll state pushed by onPreExecute.
					final FileListing fl = ((SearchOperation)parameter).getResult();
					if (fl != null && !fl.isEmpty()) {
						// The result list is wrapped in a SearchFileSystem and pushed as a new
						// level, so the results are browsed like a folder.
						handler.manager.push(new SearchFileSystem(fl), null);
						handler.manager.refresh();
						handler.adapter.process();
					}
					break;
					
				case SORT:
					handler.adapter.setSortParameters((SortParameters)parameter);
					handler.adapter.process();
					break;
			}
			
			// The secondary panel is refreshed after every command that completes without
			// throwing, for example the other side of a paste.
			if (target != null) {
				target.manager.refresh();
				target.adapter.process();
			}
			
		}
		catch (Throwable t) {
			// A failure skips the target refresh and thumbnail queueing. onPostExecute still runs
			// its UI steps and shows this error.
			error = t;
			return null;
		}
		
		// Queue the thumbs of the new lists
		try {
			// Queueing happens only for list views that ask for thumbnails.
			if (handler.list.requireThumbnail()) handler.thumb.enqueue(handler.adapter.getNewFileList());
			if (target != null && target.list.requireThumbnail()) target.thumb.enqueue(target.adapter.getNewFileList());
		} catch (Throwable e) { ; }
		
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(final Void result) {
		// Message box with error, if any
		if (error != null && handler != null) {
			// The current status text of the command is used as the title of the error box.
			MBox.show(handler.context, state, error.toString(), R.drawable.mbox_error);			
		}
		
		switch (command) {
			case PASTE:
				dialog_dismiss();
				
				// Cancellation takes precedence. An error without a cancel gets only the error
				// box, with no toast.
				if (cancelled) MBox.showToast(context, R.string.worker_transfer_title, R.string.worker_transfer_message, Toast.LENGTH_LONG, R.drawable.mbox_warn);
				else if (error == null) MBox.showToast(context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, Toast.LENGTH_LONG, R.drawable.mbox_info);
				
				if (command == Command.PASTE) handler.adapter.notifyDataSetChanged();
				break;
				
			case OPEN:
				dialog_dismiss();
				break;

			case REFRESH:
			case CREATEPATH:
			case RENAME:
			case SORT:
				handler.adapter.notifyDataSetChanged();
				break;
				
			case ENTER:
				handler.adapter.notifyDataSetChanged();
				// After entering a folder the list starts at the top, while the saved position
				// stays on the stack for BACK.
				handler.list.setSelection(0);
				break;

			case BACK:
			    handler.adapter.notifyDataSetChanged();
				// If no position was saved, popListState selects the first row instead.
				popListState();
				break;
				
			case GOTO:
			    handler.adapter.notifyDataSetChanged();
				// A jump makes the saved positions meaningless, so the whole stack is cleared and
				// the item is selected by name.
				clearListState((FileItem)parameter);
				break;

			case DELETE:
				dialog_dismiss();

				if (cancelled) MBox.showToast(context, R.string.worker_delete_title, R.string.worker_delete_message, Toast.LENGTH_LONG, R.drawable.mbox_warn);
				else if (error == null) MBox.showToast(context, R.string.worker_delete_title_ok, R.string.worker_delete_message_ok, Toast.LENGTH_LONG, R.drawable.mbox_info);
			    handler.adapter.notifyDataSetChanged();
				break;
				
			case SEARCH:
				dialog_dismiss();

				final FileListing fl = ((SearchOperation)parameter).getResult();
				// none is true for both a null and an empty result.
				final boolean none = fl == null || fl.isEmpty();

				if (!cancelled) {
				    if (none) MBox.showToast(context, R.string.worker_search_title_no, R.string.worker_search_message_no, Toast.LENGTH_LONG, R.drawable.mbox_warn);
				    else MBox.showToast(context, R.string.worker_search_title_ok, R.string.worker_search_message_ok, Toast.LENGTH_LONG, R.drawable.mbox_info);
				}
				else MBox.showToast(context, R.string.worker_search_title_ko, R.string.worker_search_message_ko, Toast.LENGTH_LONG, R.drawable.mbox_warn);
				
				// With results, the new level is shown from the top. With none, no level was
				// pushed, so the position saved in onPreExecute is discarded to keep the stack
				// matched to the levels.
				if (!none) {
				    handler.adapter.notifyDataSetChanged();
					handler.list.setSelection(0);
				}
				else handler.list_state.pop();
				break;
		}
		
		if (target != null) target.adapter.notifyDataSetChanged();
		
		// Notify the listener and exit
		if (listener != null) listener.onFinish(tabID, command);
		
		// Restart the thumbs
		try {
	        // Thumbnails restart only after the listener has been told the command finished.
	        if (handler.list.requireThumbnail()) handler.thumb.start(context, Settings.useSystemThumbs());
	        if (target != null && target.list.requireThumbnail()) target.thumb.start(context, Settings.useSystemThumbs());
	    } catch (Throwable e) { ; }

		// A null state makes setState report the current pathname with running=false.
		setState(null, false);
		
		super.onPostExecute(result);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected final void onProgressUpdate(final OperationState... values) {
		// Only the first published state is used. Commands without a dialog ignore updates.
		if (dialog != null) dialog.updateState(values[0]);
	}
	
	/**
	 * Clear list state.
	 *
	 * @param item
	 *            the item.
	 */
	private final void clearListState(final FileItem item) {
		// Clear any state
		handler.list_state.clear();

		if (item != null) {
			// findByName returns -1 when the name is absent, and then the selection is left
			// unchanged.
			final int i = handler.adapter.findByName(item.getItemname());
			if (i != -1) handler.list.setSelection(i);
		}
	}
	
	/**
	 * Push list state.
	 */
	private final void pushListState() {
		// Each push must be balanced by popListState, the pop in the empty-search case, or
		// clearListState.
		handler.list_state.push(handler.list.onSaveState());
	}
	
	/**
	 * Pop list state.
	 */
	private final void popListState() {
		// Set the old position
		if (handler.list_state.isEmpty()) handler. list.setSelection(0);
		else handler.list.onRestoreState(handler.list_state.pop());

	}
	
	/**
	 * Sets the state.
	 *
	 * @param resource
	 *            the state string to set.
	 * @param running
	 *            true if running.
	 */
	private final void setState(final int resource, final boolean running) {
		// Resolves the resource id to text and then follows the string overload.
		setState(Res.getString(resource), running);
	}
	
	/**
	 * Sets the state.
	 *
	 * @param state
	 *            the state string to set.
	 * @param running
	 *            true if running.
	 */
	private final void setState(final String state, final boolean running) {
		synchronized(this) {
			this.state = state;
		}
		
		// The listener receives the status text, or the current path when the state is null,
		// together with the running flag.
		if (listener != null && handler != null) listener.onStatusChanged(tabID, this.state != null ? this.state : handler.manager.getPathnameString(), running);
	}
	
	/**
	 * Dialog_dismiss.
	 */
	private final void dialog_dismiss() {
		try {
			// Any throwable from dismiss is ignored so the remaining post-execute steps still run.
			dialog.dismiss();
		}
		catch (Throwable t) { ; }
	}
	
}
