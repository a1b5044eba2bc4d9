package it.medieval.dualfm.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import it.medieval.dualfm.FileIcons;
import it.medieval.dualfm.FileType;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.local.LocalFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the background loading of thumbnails for a list of Fs items. One manager is kept
 * for each {@link ThumbnailListener} owner.
 */
public final class ThumbnailManager {
    
    /**
     * Characters used to encode the thumbnail names, one for each hex digit.
     */
    private static final char[] ENCODING_CHARS = {                
        'o', 'e', 'n', 'f', 
        'i', 's', 'w', 'y', 
        'z', 'p', 'd', 'h', 
        'b', 'v', 'a', 'q'
    };
    
    /**
     * This map has keys composed by {@link ThumbnailManager#encodeName(int, long, long)} and values
     * being lists of registered {@link ThumbnailLoader}s and their respective {@link FsItem}s that
     * need a loaded image.<p>
     * 
     * Access to this map is always synchronized on the map itself.
     */
    private static final HashMap<String, ArrayList<MediaHolder>> pendingLoads = 
        new HashMap<String, ArrayList<MediaHolder>>();
    
    /**
     * Always synchronized (directly) by the method which may access this map.
     */
    private static final HashMap<ThumbnailListener, ThumbnailManager> managersByOwner = 
        new HashMap<ThumbnailListener, ThumbnailManager>();
    
    /**
     * Always synchronized (directly) by the method which may access this map.
     */
    private static final HashMap<ThumbnailManager, ThumbnailListener> ownersByManager = 
        new HashMap<ThumbnailManager, ThumbnailListener>();
    
    /**
     * Cache of the loaded thumbnails, keyed by thumbnail name.
     */
    static final BitmapCache bitmapCache = new BitmapCache();
    
    
    static final File thumbnailDir;
    
    private static final File legacyThumbnailDir;
    
    private static final File baseDir;
    
    /**
     * Ends with the separator, so appending a thumbnail name gives its full file path.
     */
    static final String thumbnailPathPrefix;
    
    
    static {
        baseDir = new File(Environment.getExternalStorageDirectory(), ".medieval_software/");
        legacyThumbnailDir = new File(Environment.getExternalStorageDirectory(), ".DualFM_thumbnails");
        thumbnailDir = new File(Environment.getExternalStorageDirectory(), ".medieval_software/.DualFM_thumbnails");
        thumbnailPathPrefix = thumbnailDir.toString() + File.separatorChar;
        // Must run after the directory fields are assigned, because prepareThumbnailDir locks on
        // thumbnailDir.
        prepareThumbnailDir();
    }
    
    
    private final AtomicReference<ThumbnailLoader> worker;
    
    private ArrayList<FsItem> items;
    
    final AtomicReference<FsItem> current;
    private int count;
    
    
    private ThumbnailManager() {
        this.worker = new AtomicReference<ThumbnailLoader>();
        this.current = new AtomicReference<FsItem>();
    }
    
    
    /**
     * Returns a copy, so callers can iterate without holding this lock. Entries that can't have a
     * thumbnail are null.
     */
    final synchronized ArrayList<FsItem> copyItems() {
        if (this.items != null) return new ArrayList<FsItem>(this.items);
        else return new ArrayList<FsItem>();
    }
    
    /**
     * Returns the count of thumbnailable items set by setItems. It advances nothing.
     */
    final synchronized int getCount() {
        return this.count;
    }
    
    /**
     * Result codes: 3 means already pending (the request is queued), 2 means the file already
     * exists, 1 means the file could not be created, and 0 means reserved. A 0 leaves the key in
     * pendingLoads until deliver removes it; until then, later callers get 3.
     */
    static final int reserve(String fileKey, File destFile, boolean needsCacheFile, ThumbnailLoader loader, FsItem item) {
        /* Must avoid concurrency problems, by synchronizing all access to pendingLoads */
        synchronized (pendingLoads) {
            /* Already being requested/written */
			final ArrayList<MediaHolder> requests = pendingLoads.get(fileKey);
			// With a null loader or item, nothing is queued, but 3 is still returned.
			if (requests != null) {
				/* Thumbnail already pending */
                if (loader != null && item != null) requests.add(new MediaHolder(loader, item));
                return 3;
            }
			else if (needsCacheFile && fileExists(destFile)) {
                /* Thumbnail file already exists */
			    return 2;
			}
			
            else {
                /* Available for new request */
                if (needsCacheFile) {
                    try {
                        // createNewFile returns false if the file appeared after the existence
                        // check. That case and any error are both reported as 1.
                        if (!destFile.createNewFile()) {
                            return 1;
                        }
                    }
                    catch (Throwable t) {
                        return 1;
                    }
                }
                // The empty list marks the key as in progress.
                pendingLoads.put(fileKey, new ArrayList<MediaHolder>());
                return 0;
            }
        }
    }
    
    
    /**
     * Returns only a cached drawable unless refreshImage allows decoding from disk. Returns null
     * for items that can't have a thumbnail.
     */
    public static Drawable getCachedThumbnail(FsItem item, boolean refreshImage) {
        if (isThumbnailable(item)) {
            FsItem archItem = item.asItem();
            String key = ThumbnailManager.keyFor(archItem);
            return bitmapCache.get(key, refreshImage);
        }
        return null;
    }
    
    /**
     * Returns the manager of the given owner, creating and registering it if needed.
     * 
     * @param owner
     * @return The corresponding {@link ThumbnailManager}, or null if the owner is null.
     */
    public static final synchronized ThumbnailManager getOrCreate(ThumbnailListener owner) {
        // get is also static synchronized, so this reentrant call keeps the lookup and both map
        // updates under one class lock.
        ThumbnailManager manager;
        
        if (owner == null) manager = null;
        else {
            manager = get(owner);
            if (manager == null) {
                manager = new ThumbnailManager();
                managersByOwner.put(owner, manager);
                ownersByManager.put(manager, owner);
            }
        }
            
        return manager;
    }

    public static final synchronized ThumbnailListener getOwner(ThumbnailManager manager) {
        return ownersByManager.get(manager);
    }
    
    /**
     * @return The path of the dir containing the thumbnails.
     */
    public static final String getThumbnailPath() {
        return ThumbnailManager.thumbnailDir.getPath();
    }
    
    public static final boolean isBeingWritten(String fileKey) {
        return ThumbnailLoader.isBeingWritten(fileKey);
    }
    
    /**
     * Builds a 42-char name: 8 chars of hash, '-', 16 of time, '-', 16 of size. Nibbles go least
     * significant first, each mapped through ENCODING_CHARS. Hash 0x1F gives "qeoooooo". The
     * unsigned shifts cover every bit, even of negative values.
     */
    private static String encodeName(int hash, long time, long size) {
        int offset;
        char[] chars;
        
        chars = new char[42];
        chars[8] = '-'; chars[25] = '-';
        
        offset = 0;
        while (offset < 8) {
            chars[offset] = ENCODING_CHARS[hash & 0xf];
            hash >>>= 4;
            offset++;
        }
        
        offset = 9;
        while (offset < 25) {
            chars[offset] = ENCODING_CHARS[(int)time & 0xf];
            time >>>= 4;
            offset++;
        }
        
        offset = 26;
        while (offset < 42) {
            chars[offset] = ENCODING_CHARS[(int)size & 0xf];
            size >>>= 4;
            offset++;
        }
        
        return new String(chars);
    }
    
    public static final boolean isThumbnailable(FsItem item) {
        boolean isThumbnailable = false;
        
        // Images qualify on any file system; apps, video and audio only on the local one. An
        // archive reader that is not ready yields false.
        if (item != null && item.isFile()) {
            FsItem archItem = item.asItem();
            FileSystem fileSystem = archItem.getFileSystem();
            if (fileSystem instanceof ArchiveReader && !((ArchiveReader)fileSystem).isReady()) {
                return false;
            }
            FileType fileType = FileIcons.typeOf(archItem);
            
            if (
                fileType == FileType.IMAGE || 
                ((fileType == FileType.APP_ANDROID || fileType == FileType.VIDEO || fileType == FileType.AUDIO) && 
                archItem.getFileSystem() == LocalFileSystem.getInstance())
            ) {
                isThumbnailable = true;
            }
        }
        
        return isThumbnailable;
    }
    
    /**
     * @return Whether the file exists; false on null or on errors.
     */
    static final boolean fileExists(File file) {
        if (file != null) {
            try {
                if (file.exists()) return true;
            }
            catch (Throwable t) {
                return false;
            }
        }
        return false;
    }
    
    public static final String keyFor(FsItem item) {
        // The time is in seconds, as in keyFor(File), so sub-second differences don't change the
        // name.
        return encodeName(item.getHash(), item.getLastModified() / 1000, item.getSize());
    }
    
    public static final String keyFor(File file) {
        return encodeName(FsItem.nameHash(file.getName()), file.lastModified() / 1000, file.length());
    }
    
    /**
     * Sends the provided thumbnail which is expected to have been loaded for the provided key, to
     * every {@link ThumbnailLoader} requesting it.
     * 
     * @param fileKey
     * @param thumbnail
     */
    static final void deliver(String fileKey, Drawable thumbnail) {
        /* Must avoid concurrency problems, by synchronizing all access to pendingLoads */
        synchronized (pendingLoads) {
            final ArrayList<MediaHolder> requests;
            // The key is removed even when thumbnail is null, which frees it for a new reserve.
            // Listeners are notified only for a non-null thumbnail.
            requests = pendingLoads.remove(fileKey);
            if (requests != null && thumbnail != null) {
                for (MediaHolder request : requests) {
                    // Runs while holding the pendingLoads lock, so notifyLoaded must not wait on a
                    // thread that calls reserve or deliver.
                    request.loader.notifyLoaded(request.item, thumbnail);
                }
            }
        }
    }
    
    /**
     * Checks for exactly 42 chars, no '.', and '-' only at positions 8 and 25, as encodeName
     * produces.
     */
    public static final boolean isThumbnailName(String fileName) {
        /* Checks that the name has the shape produced by encodeName */
        return fileName != null && fileName.length() == 42 && 
            fileName.indexOf('.') == -1 && fileName.indexOf('-') == 8 && fileName.lastIndexOf('-') == 25;
    }
    
    /**
     * @param owner
     * @return The {@link ThumbnailManager} corresponding to the provided {@link ThumbnailListener},
     * or null if none is registered for that owner.
     */
    public static final synchronized ThumbnailManager get(ThumbnailListener owner) {
        return managersByOwner.get(owner);
    }

    private static synchronized boolean isRegistered(ThumbnailManager manager) {
        return managersByOwner.containsValue(manager);
    }
    
    /**
     * Unregisters the manager of the given owner.
     * 
     * @param owner
     * @return The removed {@link ThumbnailManager}, or null if none was registered for that owner.
     */
    public static final synchronized ThumbnailManager remove(ThumbnailListener owner) {
        final ThumbnailManager manager;
        manager = managersByOwner.remove(owner);
        // When no manager was registered, this removes a null key, which a HashMap accepts.
        ownersByManager.remove(manager);
        return manager;
    }
    
    /**
     * @return Whether the thumbnail directory is accessible after this call.
     */
    static final boolean prepareThumbnailDir() {
        boolean isReady = false;
        
        try {
            synchronized (thumbnailDir) {
                // The rename result is ignored. If it fails, thumbnailDir is created below as a
                // new empty dir.
                if (!ThumbnailManager.baseDir.exists()) ThumbnailManager.baseDir.mkdir();
                
                if (ThumbnailManager.legacyThumbnailDir.exists()) {
                    /* Move the thumbnails from the old location */
                    ThumbnailManager.legacyThumbnailDir.renameTo(ThumbnailManager.thumbnailDir);
                }
                if (ThumbnailManager.thumbnailDir.exists()) isReady = true;
                else if (ThumbnailManager.thumbnailDir.mkdir() && ThumbnailManager.thumbnailDir.exists()) isReady = true;
            }
        }
        catch (Throwable t) {
            isReady = false;
        }
        
        return isReady;
    }
    
    public final void seekTo(int position) {
        ThumbnailLoader loader = this.worker.get();
         
        if (loader != null) {
            loader.seekTo(position);
        }
    }
    
    public final synchronized void start(final Context context, boolean useSystemCache) {
        ThumbnailLoader loader;
        
        // Starts at most one loader per manager, and only for a registered manager that has either
        // useSystemCache or thumbnailable items.
        if (ThumbnailManager.isRegistered(this) && (useSystemCache || this.items != null && this.count > 0)) {
            loader = this.worker.get();
            if (loader == null) {
                loader = new ThumbnailLoader(context, this, useSystemCache);
                this.worker.set(loader);
                loader.startLoading();
            }
        }
    }

    /**
     * @param items The given list is kept, and its entries that can't have a thumbnail are set to null.
     */
    public final synchronized void setItems(ArrayList<FsItem> items) {
        this.items = items;
        this.count = 0;
        
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (isThumbnailable(this.items.get(i))) this.count++;
                else this.items.set(i, null);
            }
        }
    }
    
    public final synchronized void stop() {
        final ThumbnailLoader loader;
        // The slot is cleared first, so start can create a new loader. Items and count are
        // cleared only when a loader existed.
        loader = this.worker.getAndSet(null);
        if (loader != null) {
            loader.cancel();
            this.count = 0;
            this.items = null;
        }
    }
    
    public final synchronized boolean isStarted() {
        ThumbnailLoader loader = this.worker.get();
        return loader != null && loader.isStarted();
    }
    
    /**
     * @param fsItem
     * @return Whether the provided item is the one held in {@link #current}.
     */
    public final boolean isCurrent(FsItem fsItem) {
        // Compares by identity, not equals.
        return fsItem == this.current.get();
    }
}
