package it.medieval.dualfm.files;

import android.graphics.drawable.Drawable;

public interface ThumbnailItem extends FileItem {
	/**
	 * Imposta la nuova miniatura di questo elemento.
	 * @param thumb is the drawable icon
	 */
	void setThumbnail(final Drawable thumb);
	
	/**
	 * Shows or hides the row's loading indicator. ItemUpdateHandler calls it for message 1.
	 */
	void setBusy(final boolean on);
}
