package it.medieval.dualfm.files;

import it.medieval.library.file.FileItem;

/**
 * The Interface IViewFileItem.
 */
public interface IViewFileItem {
	/**
	 * Fill informations.
	 *
	 * @param item
	 *            the item.
	 * @param state
	 *            the state.
	 */
	void fillInformations(final FileItem item, final Boolean state);
	
	/**
	 * Show checkbox.
	 *
	 * @param state
	 *            the new checkbox visible.
	 */
	void showCheckbox(final boolean state);
	
	/**
	 * Sets the check state.
	 *
	 * @param state
	 *            the new check state.
	 */
	void setCheckState(final boolean state);
	
	/**
	 * Gets the check state.
	 *
	 * @return the check state.
	 */
	boolean getCheckState();
}
