/*
 * Supplies MediaSource with MediaStore image settings. Media rows give id and path, thumbnail rows
 * give image id and thumbnail path, and the flag picks the internal or external store. Image
 * thumbnails also have a kind column.
 */
package it.medieval.dualfm.media;

import android.net.Uri;
import android.provider.MediaStore;

final class ImageMediaQuery extends MediaSource {

	@Override
	public final String[] getProjection() {
		return new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
		};
	}

	@Override
	public final String getKindColumn() {
		return MediaStore.Images.Thumbnails.KIND;
	}

	@Override
	public final Uri getContentUri(boolean internal) {
		return internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI :
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	public final String[] getThumbnailProjection() {
		// IMAGE_ID holds the same value as the Media._ID column in getProjection.
		return new String[] {
			MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.DATA,
		};
	}

	@Override
	public final Uri getThumbnailUri(boolean internal) {
		return internal ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI :
			MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	}

}
