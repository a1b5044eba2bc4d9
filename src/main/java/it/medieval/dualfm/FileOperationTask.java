package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcelable;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FsItem;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.search.SearchFileSystem;
import it.medieval.library.task.ArchiveVerifier;
import it.medieval.library.task.CopyJob;
import it.medieval.library.task.CompressTask;
import it.medieval.library.task.Listener;
import it.medieval.library.task.Progress;
import it.medieval.library.task.ScanTask;
import it.medieval.library.task.Task;

/**
 * Esegue operazioni asincrone per la navigazione dei pannelli.
 */
public final class FileOperationTask extends AsyncTask<Object, Object, Void> implements DialogInterface.OnClickListener, CancelableListener, Listener {

	// Attività dell'applicazione.
	private final Context context;
	
	// Gestore del pannello interessato.
	private final FileBrowser pane;
	
	// Gestore dell'altro pannello, oppure null.
	private final FileBrowser otherPane;
		
	// Finestra di dialogo per l'aggiornamento dell'avanzamento.
	private NotifyingDialog progressDialog;

	// Listener per l'aggiornamento della GUI.
	private final OperationCallback listener;
	
	// Dati per l'azione.
	private final Object actionData;
	
	// Azione da eseguire.
	private final FileAction action;
    
	// Errore sollevato durante l'esecuzione del task.
	private Throwable error;

    // Vero se l'operazione è stata interrotta.
	private boolean aborted;
	
	// Vero se l'inserimento della password è stato annullato.
	private boolean cancelled;
	
	// Identificativo del pannello da aggiornare.
	private final int panelId;

	// Messaggio di stato corrente.
	private String statusText;
	
	// Lettore dell'archivio corrente al fine di interagire con l'UI 
	// durante l'inserimento della password.
	private ArchiveReader archive;

	/**
	 * Inizializza l'istanza per l'azione specificata.
	 *
	 * @param context   Contesto dell'applicazione.
	 * @param pane      Gestore del pannello interessato.
	 * @param action    Azione da eseguire.
	 * @param args      Dati per l'azione.
	 * @param listener  Listener per l'aggiornamento della GUI.
	 * @param panelId   Identificativo del pannello da aggiornare.
	 * @param otherPane Gestore dell'altro pannello, oppure null.
	 */
	public FileOperationTask(final Context context, final FileBrowser pane,
							 final FileAction action, final Object args, final OperationCallback listener,
							 final int panelId, final FileBrowser otherPane) {
		this.context = context;
		this.pane = pane;
		this.action = action;
		this.actionData = args;
		this.listener = listener;
		this.panelId = panelId;
		this.otherPane = otherPane;

		// Prepares the wake lock that runAction acquires at its start and releases in its finally
		// block.
		WakeLocks.init(context);
	}

	/**
	 * Imposta un messaggio di stato letto dalle risorse.
	 * 
	 * @param resourceId  Identificativo della risorsa.
	 */
	private final void setStatusByResource(final int resourceId) {
		setStatus(AppResources.getString(resourceId), true);
	}

	/**
	 * Cancella i dati di navigazione del pannello e imposta 
	 * un'eventuale voce da selezionare all'interno della lista.
	 * 
	 * @param entry  Voce da selezionare oppure null.
	 */
	private final void resetHistoryTo(final FsItem entry) { 
        pane.history.clear(); 
        if (entry != null) 
        	selectEntry(entry.getName()); 
    }
	
	/**
	 * Imposta il messaggio relativo all'avanzamento delle operazioni.
	 * 
	 * @param messageText    Messaggio da mostrare oppure null.
	 * @param isActive       Vero durante l'esecuzione, falso al termine.
	 */
	private final void setStatus(final String messageText, 
			                     final boolean isActive) {
		// The field is locked because getStatusText reads it from other threads. A null message makes
		// the listener show the location title instead.
		synchronized (this) {
			statusText = messageText;
		}
		if (listener != null && pane != null) {
			listener.onStatus(panelId, 
				             (statusText != null) ? statusText : pane.location.getDescription(),
				             isActive);
		}
	}

	/**
	 * Seleziona la voce specificata, se presente nella lista.
	 * 
	 * @param name  Nome della voce.
	 */
	private final void selectEntry(final String name) {
		final int index;
		if (name != null) {
			// indexOfName returns -1 for a name missing from the refreshed list, and then the current
			// selection is left unchanged.
			index = pane.adapter.indexOfName(name);
			if (index != -1) 
				pane.fileView.setPreciseSelection(index);
		}
	} 

	/**
	 * Esegue l'operazione specificata in {@link #action} interagendo con il 
	 * file system virtuale.
	 */
	private Void runAction() {
		// Cleared so that onPostExecute reports only a failure from this run.
		error = null;
		try {
			try {
				// The wake lock covers the whole action. The outer finally releases it even when
				// the catch below returns early.
				WakeLocks.acquire();
				try {
					// Interrompe il caricamento delle miniature.
					pane.thumbnails.stop();
					// A failure while stopping thumbnails is ignored, so it can never block the
					// requested action.
					if (otherPane != null)
						otherPane.thumbnails.stop();
				} catch (final Throwable th) {
					// Nulla da fare.
				}
				switch (action) {
					case TRANSFER: case TEMPORARY: case INFO: case T_ARCHIVE:
						((Task)actionData).start(this);
						break;
					case PASTE: case DELETE:
						((Task)actionData).start(this);
						// Reloaded only after the task returns, so the listing shows the finished
						// paste or delete.
						pane.location.refreshListing();
						pane.adapter.reload();
						break;
					case REFRESH:
						pane.location.refreshListing();
						pane.adapter.reload();
						break;
					case ENTER: 
						pane.location.enterFolder(actionData.toString());
						pane.adapter.reload();
						break;
					case BACK:
						pane.location.goUp();
						pane.adapter.reload();
						break;
					case GOTO:
						// GotoListener has switched to the item's own file system (local or archive).
						pane.location.setFolder(((FsItem)actionData).getPath().path); 
						pane.adapter.reload();
						break;
					case HOME:
					case BOOKMARK:
						pane.location.open((String)actionData);
						pane.adapter.reload();
						break;
					case CREATEPATH:
						pane.location.getFileSystem().createDirectory(pane.location.getPath(), (String)actionData); 
						pane.location.refreshListing(); 
						// The created name is passed on; onPostExecute then selects the same name.
						pane.adapter.applyFilter((String)actionData);
						break;
					case RENAME: {
						final Object[] args;
						final FsItem  oldItem;
						// RENAME expects actionData as {FsItem old item, String new name}.
						args = (Object[])actionData;
						oldItem = (FsItem)args[0];
						pane.location.getFileSystem().rename(oldItem.getPath(), oldItem.getName(), (String)args[1]);
						pane.location.refreshListing();
						pane.adapter.applyFilter((String)args[1]);
						break;
					}
					case SEARCH: {
						final DirectoryListing result;
						((Task)actionData).start(this);
						result = ((ScanTask)actionData).getResult();
						// Only a non-empty result is mounted. An empty one leaves the location as
						// it was, and onPostExecute pops the history entry pushed in onPreExecute.
						if (result != null && !result.isEmpty()) {
							pane.location.pushFileSystem(new SearchFileSystem(result));
							pane.location.refreshListing();
							pane.adapter.reload();
						}
						break;
					}
					case SORT:
						pane.adapter.setFilter((SelectionSet)actionData); 
						pane.adapter.reload();
						break;
					case STREAMING:
						// Blocks this worker until the stream is released. If open fails, the case
						// ends at once.
						if (((PendingStream)actionData).open()) 
							((PendingStream)actionData).waitUntilReleased();
						break;
					case O_ARCHIVE: {
						final Object[] args = (Object[])actionData;
						// Kept in a field so that onProgressUpdate asks for a password and
						// onValue can set it.
						archive = new ArchiveReader((FsItem)args[0], (ArchiveType)args[1]);
						pane.location.pushFileSystem(archive); 
						pane.location.refreshListing(); 
						pane.adapter.reload();
						if (archive.isEncrypted()) {
							// A null progress makes onProgressUpdate show the password box. The
							// call is made while holding the monitor, and onValue and
							// onCancel must take that monitor before they notify. So their notify
							// can only come once wait has released it. The loop repeats until the
							// password checks out or entry is cancelled.
							do {
								synchronized (this) {
									publishProgress(new Progress[] {null});
									this.wait();
								}
							} while (!cancelled && !archive.checkPassword(archive.getPassword()));
						}
						// After a cancel the archive stays mounted, but with no password.
						if (cancelled)
							archive.setPassword(null);
						break;
					}
					case N_ARCHIVE:
						// A file that could not be packed fails the task; a cancel is told apart by aborted.
						if (!((CompressTask)actionData).start(this) && !aborted)
							error = new Exception(AppResources.getString(R.string.worker_compress_message_ko));
						pane.location.refreshListing(); 
						// Keeps the entry named by the task's output name; onPostExecute selects that
						// same entry.
						pane.adapter.applyFilter(((CompressTask)actionData).getOutputName());
						break;
					case E_ARCHIVE: {
						// E_ARCHIVE expects {FsItem source, ArchiveType, CopyJob, Boolean
						// refresh}. Here the loop also stops on abort, because the transfer
						// dialog's cancel button sets aborted.
						final Object[] args = (Object[])actionData;
						final FsItem source;
						final ArchiveType type;
						final DirectoryListing folder;
						final CopyJob transfer;
						source = (FsItem)args[0];
						type = (ArchiveType)args[1];
						archive = new ArchiveReader(source, type);
						if (archive.isEncrypted()) {
							do {
								synchronized (this) {
									publishProgress(new Progress[] {null});
									this.wait();
								}
							} while (!cancelled && !aborted && !archive.checkPassword(archive.getPassword()));
						}
						if (cancelled || aborted)
							break;
						folder = archive.listFolder(null);
						// Must be null before the copy starts. onProgressUpdate forwards progress
						// to the dialog only when archive is null, and would otherwise ask for a
						// password again.
						archive = null;
						transfer = (CopyJob)args[2];
						transfer.setFolder(folder);
						transfer.start(this);
						// The current pane is reloaded only when the refresh flag at args[3] is
						// true.
						if (((Boolean)args[3]).booleanValue()) {
							pane.location.refreshListing();
							pane.adapter.reload();
						}
						break;
					}
					default:
						break;
				}
				if (otherPane != null) {
					// The other pane is reloaded after every action, since a transfer may have
					// changed its folder.
					otherPane.location.refreshListing();
					otherPane.adapter.reload();
				}
			} catch (final Throwable th) {
				// The failure is stored for onPostExecute, and the thumbnail restart is skipped.
				error = th;
				return null;
			}
			// Thumbnail errors are ignored so they never turn a completed action into a failure.
			try {
				// Avvia il caricamento delle miniature se richiesto dalla vista.
				if (pane.fileView.isThumbnailRequired()) 
					pane.thumbnails.setItems(pane.adapter.getVisibleItems());
				if (otherPane != null && otherPane.fileView.isThumbnailRequired()) 
					otherPane.thumbnails.setItems(otherPane.adapter.getVisibleItems());
			} catch (final Throwable th) {
				// Nulla da fare.
			}
		} finally {
			WakeLocks.release();
		}
		return null;
	}
	
	/**
	 * Salva lo stato della vista nella cronologia del pannello.
	 */
	private final void pushHistory() {
		pane.history.push(pane.fileView.saveState());
	}
	
	/**
	 * Chiude la finestra di dialogo di monitoraggio dei lavori se l'operazione 
	 * non è stata interrotta.
	 */
	private final void dismissProgressDialog() {
		// Skipped when the operation was aborted. Errors from dismiss are swallowed.
		if (!aborted) {
			try {
				progressDialog.dismiss();
			} catch (final Throwable th) {
				// Nulla da fare.
			}
		}
	}

	/**
	 * Annulla l'inserimento della password e risveglia il task in attesa.
	 */
	@Override
	public final void onCancel() {
		synchronized (this) {
			// The flag is set under the monitor before notify, so the woken loop sees it and
			// leaves.
			cancelled = true;
			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Aggiorna l'avanzamento delle operazioni.
	 * 
	 * @param   progress  Dati sull'avanzamento.
	 */
	@Override
	public final void onProgress(final Progress progress) {
		publishProgress(new Progress[] {progress});
	}

	/**
	 * Imposta la password inserita e riprende l'esecuzione per la verifica.
	 * 
	 * @param password  Password inserita.
	 */
	@Override
	public final void onValue(final String password) {
		// Clears cancelled and wakes the worker, which then checks the new password.
		archive.setPassword(password);
		cancelled = false;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Restituisce il messaggio di stato corrente oppure null.
	 * 
	 * @return  Messaggio di stato.
	 */
	public final synchronized String getStatusText() {
		return statusText;
	}

	/**
	 * Inoltra lo stato di avanzamento alla finestra di dialogo.
     *
	 * @param progress  Avanzamento dell'operazione.
	 */
	@Override
	public final void onUpdate(final Progress progress) {
		if (progressDialog != null) 
			progressDialog.notifyProgress(progress);
	}

	/**
	 * Notifica se il lavoro e' in esecuzione oppure no.
	 * 
	 * @return  Vero se il lavoro e' in corso.
	 */
	public final boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	/**
	 * Esegue l'operazione desiderata dall'applicazione.
	 * 
	 * @param   args  Argomenti per l'operazione.
	 * @return  Non utilizzato.
	 */
	@Override
	protected final Void doInBackground(final Object... args) {
		return runAction();
	}

	/**
	 * Richiede di interrompere lo svolgimento dell'attività.
     *
	 * @param dialog   Finestra di dialogo attiva.
	 * @param which    Pulsante premuto.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
        // Only the negative button cancels. A Task, or the first Task in an Object[] argument,
        // marks the run aborted. Closing a PendingStream does not.
        if ((which == DialogInterface.BUTTON_NEGATIVE) && (actionData != null)) {
        	if (actionData instanceof Task) {
                ((Task)actionData).cancel();
                aborted = true;
        	} else if (actionData instanceof PendingStream) {
        		((PendingStream)actionData).close();
        	} else if (actionData instanceof Object[]) {
        		for (final Object entry : (Object[])actionData) {
        			if (entry instanceof Task) {
        				((Task)entry).cancel();
        				aborted = true;
        				break;
        			}
        		}
        	}
        }
	}

	/**
	 * Invocato al termine del task.
	 * 
	 * @param result  Risultato non utilizzato.
	 */
	@Override
	protected final void onPostExecute(final Void result) {
		final boolean displayToast;
		// For a plain Exception only its message is shown; for any other type toString also gives
		// the class name. The title is the status message still set from this run.
		if (error != null && pane != null) {
			MessageBox.showMessage(pane.context,
					statusText,
					(error.getClass() == Exception.class) ? error.getMessage() : error.toString(),
					R.drawable.mbox_error
				);
		}
		displayToast = Prefs.isEndMessage();
		switch (action) {
			case TRANSFER: case PASTE: {
				dismissProgressDialog();
				if (aborted) 
					MessageBox.showToast(context,
									   R.string.worker_transfer_title,
									   R.string.worker_transfer_message,
									   R.drawable.mbox_warn);
				else if (displayToast && error == null)
					MessageBox.showToast(context,
										R.string.worker_transfer_title_ok, 
										R.string.worker_transfer_message_ok, 
										R.drawable.mbox_info);
				if (action == FileAction.PASTE) 
					pane.adapter.notifyDataSetChanged();
				break;
				}
			case REFRESH: 
			case SORT:
				pane.adapter.notifyDataSetChanged();
				break;
			case SEARCH: {
				final DirectoryListing listing;
				final boolean empty;
				dismissProgressDialog();
				listing = ((ScanTask)actionData).getResult();
				empty = (listing == null || listing.isEmpty());
				if (!aborted) {
					if (empty) 
						MessageBox.showToast(context,
								R.string.worker_search_title_no,
								R.string.worker_search_message_no,
								R.drawable.mbox_warn);
					else if (displayToast)
						MessageBox.showToast(context,
							R.string.worker_search_title_ok,
							R.string.worker_search_message_ok,
							R.drawable.mbox_info);
				} else 
					MessageBox.showToast(context,
								   R.string.worker_search_title_ko,
								   R.string.worker_search_message_ko,
								   R.drawable.mbox_warn);
				// An empty search undoes the history entry pushed in onPreExecute. A non-empty
				// result falls through into the ENTER handling below.
				if (empty) {
					pane.history.pop();
					break;
				}
			} // Continua se possibile.
			case ENTER:
				// After a failed enter, the entry pushed in onPreExecute is popped, so history
				// stays matched with the folders actually entered.
				if (error == null) {
					pane.adapter.notifyDataSetChanged();
					pane.fileView.setPreciseSelection(0);
				} else 
					pane.history.pop();
				break;
			case BACK:
				pane.adapter.notifyDataSetChanged();
				// With no saved state the first entry is selected. Otherwise the view state pushed
				// when entering is restored.
				if (pane.history.isEmpty())
					pane.fileView.setPreciseSelection(0);
				else
					pane.fileView.restoreState((Parcelable)pane.history.pop());
				break;
			case CREATEPATH: 
				pane.adapter.notifyDataSetChanged();
				selectEntry((String)actionData);
				break;
			case RENAME: 
				pane.adapter.notifyDataSetChanged();
				selectEntry((String)((Object[])actionData)[1]);
				break;
			case GOTO: 
				pane.adapter.notifyDataSetChanged();
				// A jump clears the back history, then selects the target item by name.
				resetHistoryTo((FsItem)actionData); 
				break;
			case HOME: case BOOKMARK:  
				pane.adapter.notifyDataSetChanged();
				pane.fileView.setPreciseSelection(0); 
				resetHistoryTo(null); 
				break;
			case DELETE:
				dismissProgressDialog();
				if (aborted) 
					MessageBox.showToast(context,
									   R.string.worker_delete_title,
									   R.string.worker_delete_message,
									   R.drawable.mbox_warn);
				else if (displayToast && error == null)
					MessageBox.showToast(context,
							R.string.worker_delete_title_ok, 
							R.string.worker_delete_message_ok, 
							R.drawable.mbox_info);
				pane.adapter.notifyDataSetChanged();
				break;
			case TEMPORARY: case STREAMING:
				dismissProgressDialog();
				break;
			case O_ARCHIVE: {
				final String creator;
				// archive stays null when the ArchiveReader constructor threw. In that case the
				// entry pushed in onPreExecute is popped.
				if (archive != null) {
					creator = archive.getComment();
					// The creator text is shown unless it is null or equal to this fixed default
					// string.
					if (creator != null && !"Medieval Software\nhttp://www.medieval.it".equals(creator))
						MessageBox.showMessage(context, 
								AppResources.getString(R.string.archive_comm_title), 
								creator, 
								R.drawable.mbox_info);
					pane.adapter.notifyDataSetChanged();
					pane.fileView.setPreciseSelection(0);
				} else {
					pane.history.pop();
				}
				break;
			}
			case N_ARCHIVE:
				dismissProgressDialog();
				if (aborted) 
					MessageBox.showToast(context,
								R.string.worker_compress_title_ko, 
								R.string.worker_compress_message_ko, 
								R.drawable.mbox_warn);
				else if (displayToast && error == null)
					MessageBox.showToast(context,
								R.string.worker_compress_title_ok,
								R.string.worker_compress_message_ok,
								R.drawable.mbox_info);
				pane.adapter.notifyDataSetChanged();
				selectEntry(((CompressTask)actionData).getOutputName());
				break;
			case T_ARCHIVE: {
				final String errorMessage;
				dismissProgressDialog();
				errorMessage = ((ArchiveVerifier)actionData).getReport();
				if (aborted) {
					if (errorMessage == null)
						MessageBox.showMessageRes(context,
								R.string.dialog_test_aborted, 
								R.string.dialog_test_noerror, 
								R.drawable.mbox_warn);
					else
						MessageBox.showMessage(context, 
								AppResources.getString(R.string.dialog_test_aborted), 
								errorMessage, 
								R.drawable.mbox_error);
				} else {
					if (errorMessage == null)
						MessageBox.showMessageRes(context,
								R.string.dialog_test_completed, 
								R.string.dialog_test_noerror, 
								R.drawable.mbox_info);
					else
						MessageBox.showMessage(context,
								AppResources.getString(R.string.dialog_test_completed), 
								errorMessage, 
								R.drawable.mbox_error);
				}
				break;
			}
			case E_ARCHIVE: {
				final boolean refresh;
				dismissProgressDialog();
				// A cancelled password prompt is reported with the same warning as an aborted
				// transfer.
				if (aborted || cancelled) {
					MessageBox.showToast(context,
							R.string.worker_transfer_title,
							R.string.worker_transfer_message,
							R.drawable.mbox_warn);
				} else if (displayToast) {
					MessageBox.showToast(context,
							R.string.worker_transfer_title_ok,
							R.string.worker_transfer_message_ok,
							R.drawable.mbox_info);
				}
				refresh = ((Boolean)((Object[])actionData)[3]).booleanValue();
				if (refresh)
					pane.adapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
		}
		if (otherPane != null) 
			otherPane.adapter.notifyDataSetChanged();
		if (listener != null)
			listener.onTaskFinished(action);
		try {
			// Aggiorna le miniature dei pannelli in base alle preferenze.
			if (pane.fileView.isThumbnailRequired()) 
				pane.thumbnails.start(context, Prefs.isCacheSys());
			if (otherPane != null && otherPane.fileView.isThumbnailRequired()) 
				otherPane.thumbnails.start(context, Prefs.isCacheSys());
		} catch (final Throwable th) {
			// Nulla da fare.
		}
		// Clearing the status with isActive false makes the listener fall back to the
		// location title.
		setStatus(null, false);
		super.onPostExecute(result);
	}

	/**
	 * Invocato prima dell'avvio del task.
     */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// ENTER, SEARCH and O_ARCHIVE push history here. Each has a matching pop in onPostExecute
		// when it fails or finds nothing.
		switch (action) {
			case TRANSFER:
			case PASTE:
			case TEMPORARY:
			case E_ARCHIVE:
				setStatusByResource(R.string.worker_transfer_status);
				// The dialog gets this as listener, so its cancel button reaches onClick.
				progressDialog = new TransferNotification(context, this);
				progressDialog.show();
				break;
			case REFRESH:
				setStatusByResource(R.string.worker_refresh_status);
				break;
			case ENTER:
				setStatusByResource(R.string.worker_enter_status);
				pushHistory();
				break;
			case BACK:
				setStatusByResource(R.string.worker_leave_status);
				break;
			case GOTO:
				setStatusByResource(R.string.worker_goto_status);
				break;
			case HOME:
			case BOOKMARK:
				setStatusByResource(R.string.worker_enter_status);
				break;
			case DELETE:
				setStatusByResource(R.string.worker_delete_status);
				progressDialog = new DeleteDialog(context, this);
				progressDialog.show();
				break;
			case CREATEPATH:
				setStatusByResource(R.string.worker_createpath_status);
				break;
			case RENAME:
				setStatusByResource(R.string.worker_rename_status);
				break;
			case SEARCH:
				setStatusByResource(R.string.worker_search_status);
				pushHistory();
				progressDialog = new ProgressDialogSearch(context, this);
				progressDialog.show();
				break;
			case SORT:
				setStatusByResource(R.string.worker_sort_status);
				break;
			case STREAMING:
				setStatusByResource(R.string.worker_streaming_status);
				progressDialog = new StreamingDialog(context, this);
				progressDialog.show();
				break;
			case INFO:
				setStatusByResource(R.string.worker_info_status);
				progressDialog = new FileInfoDialog(context, this, (Task)actionData);
				progressDialog.show();
				break;
			case O_ARCHIVE:
				setStatusByResource(R.string.worker_archive_status);
				pushHistory();
				break;
			case N_ARCHIVE:
				setStatusByResource(R.string.worker_compress_status);
				progressDialog = new CompressDialog(context, this);
				progressDialog.show();
				break;
			case T_ARCHIVE:
				setStatusByResource(R.string.worker_test_status);
				progressDialog = new TestDialog(context, this);
				progressDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Aggiorna la finestra di dialogo relativa all'avanzamento delle operazioni 
	 * usando lo stato specificato oppure notifica la visualizzazione di 
	 * {@link InputDialog} al fine di ottenere la password per un archivio 
	 * crittografato.
	 * 
	 * @param progresses  Array contenente stato di avanzamento oppure null.
	 */
	@Override
	protected final void onProgressUpdate(final Object... progresses) {
		// publishProgress is always called with a one-element Progress[], and null there means a
		// password request.
		final Progress progress = ((Progress[])progresses)[0];
		if (progress == null && archive != null) {
			InputDialog.showInputBoxOptions(
					context, 
					R.string.archive_pass_title,
					R.drawable.file_archive, 
					R.string.archive_pass_prompt, 
					null,
					true,
					this);
		}
		// Progress goes to the dialog only when no archive is waiting for a password.
		if (progress != null && archive == null && progressDialog != null)
			progressDialog.update(progress);
	}
}
