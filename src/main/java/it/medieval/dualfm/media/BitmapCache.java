/*
 * Caches thumbnail drawables keyed by thumbnail name, decoding them from the thumbnail directory
 * on a miss. Each put adds an estimate of four bytes per pixel to a running total. When the total
 * passes the limit, trimToSize rebuilds the map, keeping only drawables whose bitmaps are
 * registered as in use through the static register and forget methods and recycling the rest.
 * Instance methods synchronize on the cache, and the static registry is guarded by locking its own
 * map.
 */
package it.medieval.dualfm.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * A bitmap cache with size limits.
 */
public final class BitmapCache {
    
    /**
     * Handles mapped to bitmaps still in use; trimToSize spares any drawable whose bitmap appears
     * here as a value.
     */
    private static final HashMap<Object, Bitmap> bitmaps = new HashMap<Object, Bitmap>();
    
    private HashMap<String, Drawable> drawables;
    
    /**
     * Estimated byte total of the drawables held, rebuilt from the kept entries on each trim.
     */
    private long currentBytes;
    
    
    public static final void register(Object handle, Bitmap bitmap) {
        synchronized (bitmaps) {
            bitmaps.put(handle, bitmap);
        }
    }
    
    public static final void forget(Object handle) {
        synchronized (bitmaps) {
            bitmaps.remove(handle);
        }
    }
    
    
    public BitmapCache() {
        this.drawables = new HashMap<String, Drawable>();
    }
    
    
    public final synchronized Drawable get(String key, boolean loadIfNotCached) {
        Drawable drawable = this.drawables.get(key);
        // Decoding is skipped while ThumbnailLoader reports this key's file as still being
        // written.
        if (drawable == null && loadIfNotCached && !ThumbnailLoader.isBeingWritten(key)) {
            BitmapDrawable newDrawable;
            try {
                Bitmap image;
                image = BitmapFactory.decodeFile(ThumbnailManager.thumbnailPathPrefix + key);
                // A failed decode here, or any error caught below, returns null, because drawable
                // was null on entry.
                if (image == null) return drawable;
                newDrawable = new BitmapDrawable(image);
            } 
            catch (Throwable t) {
                return drawable;
            }
            
            try {
                this.put(key, newDrawable);
                drawable = newDrawable;
            }
            catch (Throwable t) {
                // If caching fails, the decoded drawable is still returned, only uncached.
                drawable = newDrawable;
            }
        }
        return drawable;
    }
    
    
    public final synchronized void put(String key, Drawable drawable) {
        this.currentBytes += sizeOf(drawable);
        if (this.currentBytes > DisplayScale.maxCacheBytes) {
            this.trimToSize();
            // The trim counts only the entries it kept; the new drawable is added back.
            this.currentBytes += sizeOf(drawable);
        }
        
        this.drawables.put(key, drawable);
    }
    
    private final synchronized void trimToSize() {
        /* 
         * Swap in a new map: drawables whose bitmaps are still registered are kept, the others
         * are recycled.
         */
        final HashMap<String, Drawable> old;
        Drawable drawable;
        Bitmap bitmap;
        
        old = this.drawables;
        this.drawables = new HashMap<String, Drawable>();
        this.currentBytes = 0l;
        
        for (Map.Entry<String, Drawable> entry : old.entrySet()) {
            drawable = entry.getValue();
            
            if (drawable != null) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
                boolean inUse = false;
                synchronized (bitmaps) {
                    inUse = bitmaps.containsValue(bitmap);
                }
                if (inUse) {
                    this.drawables.put(entry.getKey(), drawable);
                    this.currentBytes += sizeOf(drawable);
                }
                else {
                    bitmap.recycle();
                }
            }
        }
        
        old.clear();
        System.gc();
    }
    
    private static final long sizeOf(Drawable drawable) {
        // Multiplication binds before the shift, so this is width times height times four; a 96 by
        // 96 thumbnail counts 9216 << 2 = 36864 bytes.
        return (long) drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() << 2;
    }
}
