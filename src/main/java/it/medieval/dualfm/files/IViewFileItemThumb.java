package it.medieval.dualfm.files;

import android.graphics.drawable.Drawable;

/**
 * The Interface IViewFileItemThumb.
 */
public interface IViewFileItemThumb extends IViewFileItem {
	/**
	 * Refresh thumbnail.
	 *
	 * @param thumbnail
	 *            the thumbnail.
	 */
	void refreshThumbnail(final Drawable thumbnail);
	
	/**
	 * Refresh busy state.
	 *
	 * @param working
	 *            true if the thumbnail is busy.
	 */
	void refreshBusyState(final boolean working);	
}
