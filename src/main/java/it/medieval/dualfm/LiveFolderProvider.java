/*
 * Serves a live folder as a read-only ContentProvider: query lists a local folder, optionally
 * sorted, into a FileListCursor, and delete, insert and update do nothing. Items the cursor
 * reports as needing a thumbnail are handed to a ThumbnailManager, one per folder Uri, shared
 * through the static cachedFolders map. A reference count per Uri is kept in refCounts and
 * guarded, together with cachedFolders, by LOCK. Each query with pending thumbnails raises the
 * count and each release lowers it; at zero the manager is stopped and dropped. onCreate
 * initializes Prefs, which query later reads.
 */
package it.medieval.dualfm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import it.medieval.dualfm.files.sort.ComparatorFactory;
import it.medieval.dualfm.media.DisplayScale;
import it.medieval.dualfm.media.ThumbnailListener;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class LiveFolderProvider extends ContentProvider {
    
    // Synchronization lock
    private static final Object LOCK;
    
    // Reference count map
    private static final HashMap refCounts;
    
    // Cached folder map
    private static final HashMap cachedFolders;
    
    
    // Statics
    static {
        LOCK = new Object();
        
        refCounts = new HashMap();
        cachedFolders = new HashMap();
    }
    
    
    /**
     * Drops one reference to a LiveFolder; when no reference is left, its
     * {@link ThumbnailManager} is removed from the cache together with
     * the associated listener.
     * 
     * @param folder The LiveFolder to release.
     */
    public static final void release(Uri folder) {
        if (folder != null) {
            synchronized (LOCK) {
                // Both maps must hold the Uri, so an unknown or already released Uri is ignored
                // and extra calls to release do nothing.
                if (cachedFolders.containsKey(folder) && refCounts.containsKey(folder)) {
                    int refs = ((Integer)refCounts.get(folder)).intValue() - 1;
                    // A folder queried twice with pending thumbnails has a count of 2: the first
                    // release stores 1, and the second reaches 0 and tears the manager down.
                    if (refs <= 0) {
                        ThumbnailManager mgr = (ThumbnailManager)cachedFolders.remove(folder);
                        if (mgr != null) {
                            mgr.stop();
                            ThumbnailListener li;
                            // The listener that owns the manager, if any, is removed from
                            // ThumbnailManager as well.
                            if ((li = ThumbnailManager.getOwner(mgr)) != null) {
                                ThumbnailManager.remove(li);
                            }
                        }
                        refCounts.remove(folder);
                    }
                    else {
                        refCounts.put(folder, refs);
                    }
                }
            }
        }
    }
    
    
    /**
     * Interface method; does nothing.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    
    /**
     * Interface method; does nothing.
     */
    @Override
    public final String getType(Uri uri) {
        return null;
    }
    
    /**
     * Interface method; does nothing.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    
    /**
     * Invoked when the class is first created.
     */
    @Override
    public final boolean onCreate() {
        Context ctx;
        
        // Initialize the preferences from the context
        Prefs.init(ctx = getContext());
        
        // Setup the display metrics
        try {
            // Failures while setting the display metrics are ignored, so the provider still
            // reports a successful start.
            DisplayScale.setDisplayMetrics(ctx.getResources().getDisplayMetrics());
        }
        catch (Throwable t) {}
        return true;
    }
    
    /**
     * Returns a {@link Cursor} over the files contained in the folder specified
     * by the path of the {@link Uri}. If the path holds more than one segment,
     * the first one is taken as the sort mode and the rest as the folder.
     */
    @Override
    public final Cursor query(Uri dir, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Retrieve the path and generate the corresponding folder
        String path = dir.getPath();
        String mode;
        int    slash;
        
        // Strip the optional special mode out of the path
        mode = ((slash = path.indexOf('/', 1)) == -1) ? null : path.substring(1, slash);
        path = ((slash != -1) ? path.substring(slash) : path);
        
        // Browse the folder and retrieve the contents
        ArrayList sortedItems;
        DirectoryListing listing;
        
        // Try to read the folder
        listing = null;
        // Any error while listing leaves listing null, which yields a cursor with no rows.
        try {
            listing = LocalFileSystem.getInstance().listFolder(new VfsPath(path));
        }
        catch (Throwable t) {}
        
        // Prepare the item count
        int count = (listing != null) ? listing.getFiles().size() : 0;
        
        // Prepare the Uri for the query
        Uri uri = Uri.parse("content://it.medieval.dualfm.live_folder/" + path);
        
        // Prepare the new cursor
        FileListCursor cur = new FileListCursor(uri, count);
        
        // Manage the cursor
        ArrayList list = new ArrayList(count);
        // list holds one slot per row added to the cursor: the item itself where a thumbnail is
        // needed and null otherwise, so its positions match the cursor rows. waiting counts the
        // non-null slots.
        int waiting = 0;
        if (listing != null) {
            int idx;
            
            // Prepare the date format
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            
            // Parse and apply the mode
            SelectionSet sel = SelectionSet.parse(mode);
            sortedItems = new ArrayList(listing.getFiles());
            SelectionItem[] items = (sel != null) ? sel.getSelections() : null;
            // With no selections the items keep the order of the listing.
            if (items != null) {
                // Sort by the last key first, so the first key ends up as the primary one
                for (idx = items.length - 1; idx >= 0; idx -= 1) {
                    // This relies on Collections.sort being stable, so items that tie on this key
                    // keep the order left by the later keys sorted before it.
                    Collections.sort(sortedItems, ComparatorFactory.comparatorFor(items[idx]));
                }
            }
            
            // For each item we might want to process...
            for (Iterator itr = sortedItems.iterator(); itr.hasNext(); ) {
                FsItem fsi = (FsItem)itr.next();
                
                // Filter the item
                if (fsi != null) {
                    // Null entries of the listing are skipped and add neither a row nor a slot.
                    boolean needsThumbnail = cur.addItem(fsi, fmt);
                    list.add(needsThumbnail ? fsi : null);
                    if (needsThumbnail) {
                        waiting += 1;
                    }
                }
            }
        }
        
        // Update the cursor, if requested
        if (waiting > 0 && !list.isEmpty()) {
            // Update
            cur.setNotificationUri(getContext().getContentResolver(), uri);
            
            // Register the files with the thumbnail manager
            synchronized (LOCK) {
                // Only the first such query for a Uri creates and starts a manager with this list.
                // Later queries of the same Uri only raise its count and leave the items set on
                // the existing manager unchanged.
                if (uri != null) {
                    if (!cachedFolders.containsKey(uri)) {
                        // Find or create a manager for the items
                        ThumbnailManager mgr = ThumbnailManager.getOrCreate(new LiveFolderObserver(this, uri));
                        
                        // Set the target items
                        mgr.setItems(list);
                        
                        // Register this thumbnail manager in the cached folder list
                        cachedFolders.put(uri, mgr);
                        refCounts.put(uri, 1);
                        
                        // Apply the preferences to the manager
                        mgr.start(getContext(), Prefs.isCacheSys());
                    }
                    else if (refCounts.containsKey(uri)) {
                        refCounts.put(uri, ((Integer)refCounts.get(uri)).intValue() + 1);
                    }
                }
            }
        }
        
        // Return the cursor
        return cur;
    }
    
    /**
     * Interface method; does nothing.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
