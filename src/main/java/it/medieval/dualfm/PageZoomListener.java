/*
 * Click handler for the main screen's zoom buttons. It finds the file view of AMain's active page
 * and adds a fixed offset to its zoom level. When the view accepts the new level, it updates which
 * of AMain's zoom buttons are enabled.
 */
package it.medieval.dualfm;

import android.view.View;

import it.medieval.dualfm.files.ViewFile;

final class PageZoomListener implements View.OnClickListener {

	/**
	 * Read on every click, so the page and the views used are those current when the click
	 * happens.
	 */
	private AMain main;

	/**
	 * Incremento da aggiungere al livello di zoom.
	 */
	private final int offset;

	/**
	 * Crea un nuovo listener per i tasti di zoom, con cui modificare
	 * il livello di zoom dell'incremento indicato.
	 *
	 * @param main Controllo principale da cui proviene lo zoom.
	 * @param offset Incremento da aggiungere al livello di zoom.
	 */
	public PageZoomListener(final AMain main, final int offset) {
		this.main = main;
		this.offset = offset;
	}

	/**
	 * Aumenta o diminuisce lo zoom a seconda della pagina corrente.
	 *
	 * @param view Pulsante di origine della chiamata, ignorato.
	 */
	@Override
	public final void onClick(View view) {
		final int activePage = main.getActivePage();
		final ViewFile vf;

		// Page 1 zooms the local view and page 2 the remote view if it exists; other pages do
		// nothing.
		if (activePage == 1) {
			vf = main.localPage.fileView;
		}
		else if (activePage == 2 && main.remotePage != null) {
			vf = main.remotePage.fileView;
		}
		else {
			vf = null;
		}

		if (vf != null) {
			// Example: at level 2 with offset -1 the new level is 1; if setZoom accepts it,
			// zoom-in is disabled and zoom-out is enabled.
			final int newZoom = vf.getZoom() + offset;
			if (vf.setZoom(newZoom)) {
				// The buttons change only when setZoom accepts the level. Zoom-in is enabled above
				// 1 and zoom-out below 7, so a level of 7 disables zoom-out.
				main.zoomControls.setIsZoomInEnabled(newZoom > 1);
				main.zoomControls.setIsZoomOutEnabled(newZoom < 7);
			}
		}
	}

}
