/*
 * Describes video media for the thumbnail scan. Content queries use the MediaStore.Video.Media
 * constants directly. The thumbnail URIs and columns come from MediaStore.Video.Thumbnails via
 * reflection, so they are null where that class or any of its fields is missing.
 */
package it.medieval.dualfm.media;

import android.net.Uri;
import android.provider.MediaStore;

final class VideoSource extends MediaSource {
    
    private static final Uri internalUri;
    
    private static final Uri externalUri;
    
    private static final String videoIdColumn;
    
    private static final String dataColumn;
    
    private static final String kindColumn;
    
    
    static {
        Uri internal, external;
        String videoIdString, dataString, kindString;
        
        internal = external = null;
        // Starting at null lets each final field be assigned exactly once below, whether or not
        // the lookup succeeds.
        videoIdString = dataString = kindString = null;
        
        try {
            Class thumbnailsClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            internal = (Uri)thumbnailsClass.getField("INTERNAL_CONTENT_URI").get(null);
            external = (Uri)thumbnailsClass.getField("EXTERNAL_CONTENT_URI").get(null);
            videoIdString = (String)thumbnailsClass.getField("VIDEO_ID").get(null);
            dataString = (String)thumbnailsClass.getField("DATA").get(null);
            // KIND is read last, so after any failure kindString is still null along with the
            // others.
            kindString = (String)thumbnailsClass.getField("KIND").get(null);
        }
        catch (Throwable t) {
            internal = external = null;
            videoIdString = dataString = null;
        }
        
        internalUri = internal;
        externalUri = external;
        videoIdColumn = videoIdString;
        dataColumn = dataString;
        kindColumn = kindString;
    }
    
    
    @Override
    public final Uri getContentUri(boolean isInternalStorageAvailable) {
        return isInternalStorageAvailable ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final String[] getProjection() {
        // The id column must come first and the path column second, since ThumbnailScanner reads
        // projection[0] as the media id and projection[1] as the path.
        return new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
    }

    @Override
    public final Uri getThumbnailUri(boolean isInternalStorageAvailable) {
        return isInternalStorageAvailable ? internalUri : externalUri;
    }

    @Override
    public final String[] getThumbnailProjection() {
        return new String[] { videoIdColumn, dataColumn };
    }

    @Override
    public final String getKindColumn() {
        return kindColumn;
    }
}
