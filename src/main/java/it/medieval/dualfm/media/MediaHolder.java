/*
 * Pairs a ThumbnailLoader with an FsItem; both are fixed at construction.
 */
package it.medieval.dualfm.media;

import it.medieval.library.fs.FsItem;

final class MediaHolder {

	public final ThumbnailLoader loader;
	public final FsItem item;

	public MediaHolder(ThumbnailLoader loader, FsItem item) {
		this.loader = loader;
		this.item = item;
	}

}
