package it.medieval.dualfm.files;

import it.medieval.library.fs.FsItem;

/**
 * Row contract the adapter works through. In ViewFileListItem, setCheckState does not report back
 * to the adapter's check listener.
 */
public interface FileItem {
	/**
	 * Imposta l'elemento gestito correntemente.
	 * @param itm is the item to manage
	 * @param checked is the selected state
	 */
	void bindItem(final FsItem itm, final Boolean checked);

	/**
	 * Mostra o nasconde le caselle di spunta.
	 * @param visible is the visibility
	 */
	void setCheckVisible(final boolean visible);
	
	/**
	 * Legge lo stato di selezione della voce.
	 * @return true is it is currently selected
	 */
	boolean isChecked();

	/**
	 * Cambia lo stato di selezione della voce della lista interessata.
	 * @param selected is the new selection state
	 */
	void setCheckState(final boolean selected);
}
