package it.medieval.dualfm;

import android.content.Intent;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.fs.FsItem;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * {@link MatrixCursor} listing files for a live folder, whose icon-bitmap column is filled with
 * cached thumbnail bytes when available.
 */
public final class FileListCursor extends MatrixCursor
{
    /** Matrix-cursor columns names. */
    private static final String[] COLUMNS = {"_id", "name", "description", "intent", "icon_package", "icon_resource", "icon_bitmap"};

    /**
     * Small utility method, that builds the resource string for the specified drawable name.
     *
     * @param res resource name
     * @return formatted icon resource string
     */
    private static final String drawableUri (String res)
    {
        // Gives the icon_resource value, e.g. "file_app" becomes
        // "it.medieval.dualfm:drawable/file_app".
        return ("it.medieval.dualfm:drawable/" + res);
    }

    /**
     * Small utility method, that reads in and returns the bytes of a file.
     *
     * @param file file to read in
     * @return bytes in file, or <code>null</code> if file is not available, is excluded, has length of 0
     * or cannot be read
     */
    private static final byte[] readFileBytes (File file)
    {
        // Initialize
        FileInputStream in = null;
        // Stays null unless the file exists, isBeingWritten returns false for its name, its
        // length is positive and the read does not throw.
        byte[] bts = null;

        // Read in the thumbnail (if applicable)
        try
        {
            // Read in the file-bytes
            if (file.exists() == true && ThumbnailManager.isBeingWritten (file.getName()) == false)
            {
                // A zero length returns null, so such a thumbnail counts as not yet available and
                // requery retries it.
                final int len = (int) file.length();

                // Check the length
                if (len > 0)
                {
                    // Read the bytes in
                    in = new FileInputStream (file);
                    // A read error discards the buffer, so callers get either null or the
                    // allocated array. The stream is closed either way; an error from close is
                    // caught by the outer catch.
                    try
                    {
                        // Read the bytes
                        bts = new byte [len];

                        // Single read call
                        in.read (bts);
                    }
                    catch (Throwable th)
                    {
                        // Clear the buffer
                        bts = null;
                    }
                    finally
                    {
                        // Close the stream
                        in.close();
                    }
                }
            }
        }
        catch (Throwable th)
        {
            // Ignore
        }

        // Return the bytes
        return bts;
    }

    /** Index of the icon-bitmap column. */ private static final int BLOB_COLUMN = (COLUMNS.length - 1);
    /** Cached blob column, for faster processing. */ private final ArrayList blobs;
    /** Cached thumbnails files (blob-file handler). */ private final ArrayList fileBlobs;
    /** Cached view-intent instance. */ private final Intent viewIntent = new Intent (Intent.ACTION_VIEW);
    /** Cached thumbnails directory. */ private final String cacheDir = ThumbnailManager.getThumbnailPath();
    /** Related cursor data URI. */ private final Uri uri;

    /**
     * Public constructor: creates a new instance of this {@link FileListCursor}, with the specified
     * data URI and expected capacity.
     *
     * @param uri cursor data URI
     * @param capacity expected capacity (files count)
     */
    public FileListCursor (Uri uri, int capacity)
    {
        // Call super
        super (COLUMNS, capacity);

        // Create the blob lists
        blobs = new ArrayList (capacity);
        // Parallel to blobs: entry i is the thumbnail file still to load for row i. It is null
        // when row i already has bytes or has no thumbnail.
        fileBlobs = new ArrayList();

        // Store the parameters
        this.uri = uri;
    }

    /**
     * @see MatrixCursor#close()
     */
    @Override public final void close()
    {
        // Remove the URI from the live-folder provider
        LiveFolderProvider.release (uri);

        // Call super
        super.close();
    }

    /* (non-Javadoc)
     * @see android.database.AbstractCursor#fillWindow(int, android.database.CursorWindow)
     */
    @Override public final void fillWindow (int position, CursorWindow window)
    {
        // Check the status
        if (position < 0 || position >= getCount())
            return;

        // Prepare for reading (mark the window as used)
        window.acquireReference();
        // The reference is released in finally, so every exit balances the acquireReference above.
        try
        {
            // Initialize
            final int oldPos = mPos;
            // mPos starts one before position so the first moveToNext lands on it. oldPos is put
            // back afterwards, so filling a window does not move the caller's cursor.
            final int columnCount;

            // Populate the window
            mPos = (position - 1);
            window.clear();
            window.setStartPosition (position);
            // Cells are written with the absolute row mPos; the window maps it from the start
            // position set above.
            window.setNumColumns (columnCount = getColumnCount());

            // Read the data
            while (moveToNext() == true && window.allocRow() == true)
            {
                // Read the data
                for (int column = 0; column < columnCount; ++column)
                {
                    // Initialize
                    Object cell;

                    // Read the data
                    if (column != BLOB_COLUMN)
                        cell = getString (column);
                    else
                        cell = getBlob (column);

                    // Store or clear
                    if (cell != null)
                    {
                        // Put the proper data (based on column)
                        if (column != BLOB_COLUMN ? (window.putString ((String) cell, mPos, column) == false) : (window.putBlob ((byte[]) cell, mPos, column) == false))
                        {
                            // Entire window is full (without this row)
                            window.freeLastRow();
                            // break leaves only the column loop. The half-written row is freed,
                            // and the row loop then tries to allocate the next row.
                            break;
                        }
                    }
                    else
                    {
                        // Put a null at the specified position
                        if (window.putNull (mPos, column) == false)
                        {
                            // If we can't add "null" we return a full window
                            window.freeLastRow();
                            // Same handling when even a null cell does not fit.
                            break;
                        }
                    }
                }
            }

            // Reset the position
            mPos = oldPos;
        }
        catch (IllegalStateException exc)
        {
            // Ignore
        }
        finally
        {
            // Clear up
            window.releaseReference();
        }
    }

    /**
     * Adds a new item to this file cursor, as specified by input arguments. Returns <code>true</code>
     * if the item has a thumbnail whose file could not be read yet (so it should be created),
     * otherwise returns <code>false</code>.
     *
     * @param item the item to add to this file cursor
     * @param format the format to use for the modification time
     * @return <code>true</code> if the thumbnail is expected but not loaded, otherwise <code>false</code>
     */
    public final boolean addItem (FsItem item, DateFormat format)
    {
        // Initialize
        final String extension = item.getFileName().getExtension (true), modified, size, iconPackage;
        String icon;
        final File cache;
        final String ext =  extension.toLowerCase();
        // The method returns true only when a thumbnail is expected but its file gave no bytes, so
        // the caller can create it. A later requery then loads it.
        final boolean hasThumbnail;
        // The bytes go into blobs, not into the row. The icon_bitmap cell is always null in the
        // matrix, and getBlob serves it from blobs by position. So blobs needs exactly one entry
        // per added row.
        final byte[] bytes;
        String mime;
        // The shared viewIntent is overwritten for each row. Only its toURI string is stored, so
        // earlier rows keep their own data.
        long ms;

        // Load the MIME type
        if ((mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension (ext)) == null)
            mime = "*/*";

        // Load the parameters
        if ((ms = item.getLastModified()) > 0)
            modified = format.format (new Date (ms));
        else
            modified = null;
        // Only a positive time and a non-negative size are shown. The description is "modified -
        // size", or whichever one is set, or "" when neither is.
        if ((ms = item.getSize()) >= 0L)
            size = FileSizes.formatSize (ms);
        else
            size = null;

        // Load the data
        viewIntent.setDataAndType (item == null ? null : Uri.fromFile (new File (item.asItem().getPath().toString(), item.asItem().getName())), mime);

        // Load the thumbnail
        if ((hasThumbnail = ThumbnailManager.isThumbnailable (item)) == true)
        {
            // Thumbnail file inside the cache directory
            cache = new File (cacheDir, ThumbnailManager.keyFor (item));
        }
        else
        {
            // Initialize empty cache file
            cache = null;
        }

        // Load the file into memory
        blobs.add ((bytes = (hasThumbnail == true ? readFileBytes (cache) : null)));

        // Remember the file, if it could not be loaded yet
        if (bytes == null)
            fileBlobs.add (cache);
        else
            fileBlobs.add (null);

        // Load the icon
        iconPackage = (bytes == null ? "it.medieval.dualfm" : null);
        // A row with thumbnail bytes has a null icon package and resource and uses the bitmap. A
        // row without bytes gets a packaged drawable chosen by file type.
        if (bytes == null)
        {
            // Switch the icon type
            switch (FileIcons.typeOf (item))
            {
                // Each type maps to a drawable named file_<type>. Types not listed use
                // file_unknown.
                case APP:
                    icon = drawableUri ("file_app");
                break;
                case APP_JAVA:
                    icon = drawableUri ("file_app_java");
                break;
                case APP_SCRIPT:
                    icon = drawableUri ("file_app_script");
                break;
                case APP_ANDROID:
                    icon = drawableUri ("file_app_android");
                break;
                case APP_LIBRARY:
                    icon = drawableUri ("file_app_library");
                break;
                case ARCHIVE:
                    icon = drawableUri ("file_archive");
                break;
                case ARCHIVE_ISO:
                    icon = drawableUri ("file_archive_iso");
                break;
                case AUDIO:
                    icon = drawableUri ("file_audio");
                break;
                case DATABASE:
                    icon = drawableUri ("file_database");
                break;
                case DOC:
                    icon = drawableUri ("file_doc");
                break;
                case DOC_ADOBE:
                    icon = drawableUri ("file_doc_adobe");
                break;
                case DOC_CODE:
                    icon = drawableUri ("file_doc_code");
                break;
                case DOC_CONFIG:
                    icon = drawableUri ("file_doc_config");
                break;
                case DOC_OFFICE:
                    icon = drawableUri ("file_doc_office");
                break;
                case DOC_WEB:
                    icon = drawableUri ("file_doc_web");
                break;
                case FONT:
                    icon = drawableUri ("file_font");
                break;
                case IMAGE:
                    icon = drawableUri ("file_image");
                break;
                case THEME:
                    icon = drawableUri ("file_theme");
                break;
                case VIDEO:
                    icon = drawableUri ("file_video");
                break;
                default:
                    icon = drawableUri ("file_unknown");
                break;
            }
        }
        else
        {
            // The bitmap column is used instead
            icon = null;
        }

        // Add everything at once
        super.addRow (new Object[] {Integer.valueOf (getCount() + 1), item.getName(), (modified == null && size == null ? "" : (modified != null && size != null ? (modified + " - " + size) : (modified != null ? modified : size))), viewIntent.toURI(), iconPackage, icon, null});

        // Return the marker
        return (hasThumbnail == true && bytes == null);
    }

    /**
     * @see android.database.MatrixCursor#getBlob(int)
     */
    @Override public final byte[] getBlob (int column)
    {
        // Check the blob
        return (column != BLOB_COLUMN ? (isNull (column) ? null : getString (column).getBytes()) : (byte[]) blobs.get (getPosition()));
    }

    /**
     * @see android.database.Cursor#requery()
     */
    @Override public final boolean requery()
    {
        // Scan all thumbnails
        for (int pos = 0; pos < fileBlobs.size(); ++pos)
        {
            // Reload the thumbnail
            File file;

            // Check for a valid file
            if ((file = (File) fileBlobs.get (pos)) != null)
            {
                // A file that still cannot be read keeps its entry and is retried on the next
                // requery.
                final byte[] bytes;

                // Reload the thumbnail
                if ((bytes = readFileBytes (file)) != null)
                {
                    // Set the thumbnail now available
                    blobs.set (pos, bytes);
                    // Clearing the entry marks the row as loaded so it is not read again.
                    fileBlobs.set (pos, null);
                }
            }
        }

        // Call super
        return super.requery();
    }
}
