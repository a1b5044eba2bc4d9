package it.medieval.dualfm;

import android.content.DialogInterface;

final class RemoveItemListener implements DialogInterface.OnClickListener {

	private BookmarkAdapter list;
	private final String itemName;

	/**
	 * Crea un nuovo listener per l'azione di rimuovere un elemento
	 * dall'insieme dei segnalibri.
	 *
	 * @param list Adattatore il cui contenuto deve essere aggiornato
	 * in seguito all'operazione.
	 * @param itemName Nome dell'elemento da rimuovere.
	 */
	RemoveItemListener(final BookmarkAdapter list, final String itemName) {
		this.list = list;
		this.itemName = itemName;
	}

	/**
	 * Rimuove l'elemento indicato dall'insieme dei segnalibri.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The pressed button is ignored; the name is removed from the adapter first and then from
		// the stored bookmarks.
		this.list.remove(itemName);
		Bookmarks.remove(itemName);
	}

}
