package it.medieval.dualfm.media;

import android.content.Context;
import android.database.Cursor;

import it.medieval.dualfm.SdkVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Maps thumbnail names to the thumbnail files already stored by the media provider.
 */
final class ThumbnailScanner {
    
    private static long lastScanTime = 0l;
    
    private static final Object lock = new Object();
    
    /**
     * Synchronized collection of the thumbnail files found, keyed by thumbnail name.
     */
    private static final Hashtable<String, File> thumbnailFiles = 
        new Hashtable<String, File>();
    
    
    /**
     * @return The time of the previous scan, or -1 if less than 20 minutes have passed since it.
     */
    private static final long claimScanSlot() {
        long now, previous;
        
        synchronized (lock) {
            now = System.currentTimeMillis();
            if (now - lastScanTime < 1200000l) {
                /* 20 minutes not passed */
                return -1l;
            }
            else {
                previous = lastScanTime;
                lastScanTime = now;
                return previous;
            }
        }
    }
    
    /**
     * @param fileKey The thumbnail name built by {@link ThumbnailManager#keyFor(File)}.
     * @return An existing thumbnail which was found by the scanner, or null.
     */
    public static final File getThumbnailFile(String fileKey) {
        return thumbnailFiles.get(fileKey);
    }
    
    private static final String buildSelection(String[] projection, long baseDate, IdPathMap idFiles) {
        StringBuilder builder;

        builder = new StringBuilder();
        appendNotNullClauses(builder, projection);
        // This restricts thumbnails to the ids from the first query. The caller guarantees idFiles
        // is non-empty, so setCharAt replaces the trailing comma: ids 3 and 7 give "... AND (col
        // IN (3,7))".
        if (baseDate > 0) {
            builder.append(builder.length() == 0 ? "(" : " AND (");
            builder.append(projection[0]);
            builder.append(" IN (");
            for (Long id : idFiles.keys()) {
                builder.append(id.longValue());
                builder.append(',');
            }
            builder.setCharAt(builder.length() - 1, ')');
            builder.append(')');
        }
        
        return builder.toString();
    }
    
    /**
     * Scans the images, audio and (when available) video media for their stored thumbnails. Does
     * nothing if called again within 20 minutes of the previous scan. A call made while another
     * loader's scan runs waits for it, so its lookups see the thumbnails that scan found.
     * 
     * @param context
     */
    public static final synchronized void scan(Context context) {
        final long baseDate = claimScanSlot();
        if (baseDate < 0) return;
        
        final ImageMediaQuery imageQuery = new ImageMediaQuery();
        scanMediaSource(context, imageQuery, true, baseDate);
        scanMediaSource(context, imageQuery, false, baseDate);

        final AudioMediaQuery audioQuery = new AudioMediaQuery();
        scanMediaSource(context, audioQuery, true, baseDate);
        scanMediaSource(context, audioQuery, false, baseDate);
        
        // Video thumbnails are queried only on Eclair or later.
        if (SdkVersion.isEclairOrLater()) {
            final VideoSource videoQuery = new VideoSource();
            scanMediaSource(context, videoQuery, true, baseDate);
            scanMediaSource(context, videoQuery, false, baseDate);
        }
    }
    
    private static final void scanMediaSource(Context context, MediaSource query, boolean useInternal, long baseDate) {
        IdPathMap idFiles;
        String selection;
        String[] projection;
        Cursor cursor;
        File file;
        int idColIndex;
        int dataColIndex;
        long mediaId;
        String path;
        ArrayList<String> allPaths;
        
        if (context == null || query == null) return;

        /* Map of media ids to their paths */
        idFiles = new IdPathMap();
        
        /* Collect the media added since the previous scan */
        cursor = null;
        try {
            projection = query.getProjection();
            StringBuilder builder = new StringBuilder();
            appendNotNullClauses(builder, projection);
            if (baseDate > 0) {
                builder.append(builder.length() == 0 ? "(" : " AND (");
                builder.append("date_added");
                builder.append(" > ");
                /* date_added is in seconds */
                builder.append(baseDate / 1000l);
                builder.append(')');
            }
            selection = builder.toString();
            cursor = context.getContentResolver().query(query.getContentUri(useInternal), projection, selection, null, null);
            // A null cursor throws here and is caught. idFiles then stays empty, and the method
            // returns below.
            if (cursor.moveToFirst()) {
                idColIndex = cursor.getColumnIndex(projection[0]);
                dataColIndex = cursor.getColumnIndex(projection[1]);
                do {
                    // idColIndex holds the index of projection[0], the media id column.
                    idFiles.addPath(cursor.getLong(idColIndex), cursor.getString(dataColIndex));
                }
                while (cursor.moveToNext());
            }
            
        }
        catch (Throwable t) { /* Not our stuff... */ }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        if (idFiles.isEmpty()) {
            /* Nothing to see here... */
            return;
        }
        
        try {
            /* Look up the thumbnails of the collected media */
            projection = query.getThumbnailProjection();
            selection = buildSelection(projection, baseDate, idFiles);
            // Rows come ordered by the kind column.
            cursor = context.getContentResolver().query(query.getThumbnailUri(useInternal), projection, selection, null, query.getKindColumn());
            if (cursor.moveToFirst()) {
                idColIndex = cursor.getColumnIndex(projection[0]);
                dataColIndex = cursor.getColumnIndex(projection[1]);
                do {
                    mediaId = cursor.getLong(idColIndex);
                    path = cursor.getString(dataColIndex);
                    file = new File(path);
    
                    // Only thumbnail files that exist on disk are recorded.
                    if (ThumbnailManager.fileExists(file)) {
                        // getPaths returns a copy, so removePath inside the loop can't disturb the
                        // iteration.
                        allPaths = idFiles.getPaths(mediaId);
                        if (allPaths != null) {
                            for (String eachPath : allPaths) {
                                /* We have found a thumbnail, tie it with its original media file */
                                if (eachPath != null) {
                                    path = null;
                                    try { path = ThumbnailManager.keyFor(new File(eachPath)); }
                                    catch (Throwable t) { /* Trash */ }
                                    if (path == null) continue;
                                    
                                    try {
                                        thumbnailFiles.put(path, file);
                                        // The path is removed once tied, so later rows for the
                                        // same id skip it. The first existing thumbnail in kind
                                        // order wins.
                                        idFiles.removePath(mediaId, eachPath);
                                    }
                                    catch (Throwable t) { /* Trash */ }
                                }
                            }
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            
        }
        catch (Throwable t) {
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Fills the provided builder with parenthesized AND clauses; handles nulls in columns.
     */
    private static final void appendNotNullClauses(StringBuilder builder, String[] columns) {
        String column;
        
        if (builder == null || columns == null) return;
        
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (column != null) {
                builder.append(builder.length() == 0 ? "(" : " AND (");
                builder.append(column);
                builder.append(" IS NOT NULL)");
            }
        }
    }
}
