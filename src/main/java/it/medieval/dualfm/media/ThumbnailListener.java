/*
 * Callbacks for a loaded thumbnail, a change in an item's current state, and a general refresh.
 */
package it.medieval.dualfm.media;

import android.graphics.drawable.Drawable;

import it.medieval.library.fs.FsItem;

public interface ThumbnailListener {

	void onLoaded(FsItem key, Drawable thumbnail);
	void onCurrentChanged(FsItem key, boolean current);
	void onRefresh();

}
