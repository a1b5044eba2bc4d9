package it.medieval.dualfm.media;

import it.medieval.library.fs.FsItem;

/**
 * Holds a final ThumbnailLoader and FsItem pair; neither field can change.
 */
final class MediaHolder {

	public final ThumbnailLoader item;
	public final FsItem thumbnail;

	public MediaHolder(ThumbnailLoader item, FsItem thumbnail) {
		this.item = item;
		this.thumbnail = thumbnail;
	}

}
