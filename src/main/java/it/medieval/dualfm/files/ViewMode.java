package it.medieval.dualfm.files;

/**
 * Modalita' di visualizzazione degli elementi della lista file.
 */
public enum ViewMode {
	/**
	 * The two layouts a file list can be shown in.
	 */
	List, Grid
}
