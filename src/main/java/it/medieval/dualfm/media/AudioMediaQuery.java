/*
 * Supplies MediaSource with MediaStore audio settings. Media rows give each file's album id and
 * path, thumbnails come from the albums table as id and album art, and the flag picks the internal
 * or external store.
 */
package it.medieval.dualfm.media;

import android.net.Uri;
import android.provider.MediaStore;

final class AudioMediaQuery extends MediaSource {

	@Override
	public final String[] getProjection() {
		return new String[] {
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.DATA,
		};
	}

	@Override
	public final String getKindColumn() {
		return null;
	}

	@Override
	public final Uri getContentUri(boolean internal) {
		return internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI :
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	public final String[] getThumbnailProjection() {
		// The first column is the album's _ID, the same value that getProjection reads as
		// ALBUM_ID.
		return new String[] {
			MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM_ART,
		};
	}

	@Override
	public final Uri getThumbnailUri(boolean internal) {
		return internal ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI :
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
	}

}
