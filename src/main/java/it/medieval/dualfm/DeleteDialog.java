package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.library.task.Progress;

/**
 * Rappresenta una finestra di dialogo per visualizzare l'avanzamento delle 
 * operazioni di cancellazione.
 */
public final class DeleteDialog extends NotifyingDialog {

	// Dati relativi all'avanzamento.
	private final TextView pathView; 
	private final TextView fileView; 

	/**
	 * Inizializza l'istanza per una finestra di dialogo.
	 * 
	 * @param context    Contesto dell'applicazione.
	 * @param listener   Listener per l'annullamento.
	 */
	public DeleteDialog(final Context context, final DialogInterface.OnClickListener listener) {
		super(context, listener);
		final View container;
		container = inflateView(R.layout.delete_dialog);
		builder.setTitle(R.string.worker_delete_status);
		builder.setIcon(R.drawable.menu_cancel);
		pathView = (TextView)container.findViewById(R.dialog_delete_id.path);
		fileView = (TextView)container.findViewById(R.dialog_delete_id.file);
	}

	/**
	 * Aggiorna i dati di avanzamento.
	 *
	 * @param progress  Avanzamento dell'operazione.
	 */
	@Override
	public final void update(final Progress progress) {
		// Progress can still arrive after the dialog is closed, and such updates are dropped.
		if (!isDismissed()) {
			// A null location shows an empty line rather than the text "null".
			pathView.setText((progress.location != null) ? progress.location.toString() : "");
			// A missing or empty currentName shows the initial transfer_init text.
			if (progress.currentName == null || progress.currentName.equals(""))
				fileView.setText(R.string.transfer_init);
			else
				fileView.setText(progress.currentName.toString());
		}
	}
}
