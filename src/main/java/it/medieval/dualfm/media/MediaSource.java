package it.medieval.dualfm.media;

import android.net.Uri;

/**
 * Describes the content and thumbnail queries for a kind of media.
 */
abstract class MediaSource {
        
    public abstract Uri getContentUri(boolean isInternalStorageAvailable);
    
    public abstract String[] getProjection();

    public abstract Uri getThumbnailUri(boolean isInternalStorageAvailable);
    
    /**
     * ThumbnailScanner reads column 0 as the media id and column 1 as a file path.
     */
    public abstract String[] getThumbnailProjection();

    public abstract String getKindColumn();
}
