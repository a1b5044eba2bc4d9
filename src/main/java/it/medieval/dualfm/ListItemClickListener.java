package it.medieval.dualfm;

import android.content.DialogInterface;

final class ListItemClickListener implements DialogInterface.OnClickListener {

	private final StringCallback callback;
	private final BookmarkAdapter adapter;

	/**
	 * Crea un nuovo listener di chiamata alla scelta di un qualunque valore
	 * da parte dell'utente.
	 *
	 * @param callback Agente a cui comunicare il valore scelto.
	 * @param adapter Adapter per la lista dei risultati, in cui cercare
	 * il valore da restituire all'agente.
	 */
	ListItemClickListener(final StringCallback callback, final BookmarkAdapter adapter) {
		this.callback = callback;
		this.adapter = adapter;
	}

	/**
	 * Comunica al chiamante che e' stato selezionato un qualunque valore.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (callback != null) {
			// which is the clicked position, and the item there must be a String. A null item
			// skips the callback, and the dialog is dismissed in every case.
			final String path = (String)adapter.getItem(which);
			if (path != null) {
				callback.onValue(path);
			}
		}
		dialog.dismiss();
	}

}
