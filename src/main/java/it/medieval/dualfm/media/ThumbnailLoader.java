/*
 * Generates thumbnails on a low-priority background thread for a copy of the items held by a
 * ThumbnailManager. run() takes items round-robin, starting after queueIndex, which seekTo can
 * move. For each item it either reuses the shared bitmap cache, decodes an existing file in the
 * thumbnail directory, or builds a new thumbnail: an APK's icon, audio album art or a video frame,
 * or a sampled-down image. Built thumbnails are cached, reported to the listener, optionally saved
 * to disk, and passed to ThumbnailManager.deliver even when null. cancel() may run on another
 * thread and stops the worker mid-item through the queue lock, the currentStream lock and the
 * decode options.
 */
package it.medieval.dualfm.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.medieval.dualfm.FileIcons;
import it.medieval.dualfm.FileType;
import it.medieval.dualfm.WakeLocks;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.local.LocalFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A thread that makes one pass over its queue: startLoading starts it, and run clears started when
 * it returns.
 */
final class ThumbnailLoader extends Thread {
   /**
    * Multiplying a natural log by this gives a base-2 log, which updateSampleSize uses.
    */
   private static final double inverseLog2 = 1.0D / Math.log(2.0D);
   /**
    * File names that saveBitmap is writing in any loader; being static, isBeingWritten sees writes
    * from every instance. Guarded by its own monitor.
    */
   private static final HashSet pendingWrites = new HashSet();
   /**
    * Both stay null when the reflective lookup fails; createAssetManager then returns null and the
    * APK path keeps the package manager's icon.
    */
   private static final Constructor assetManagerCtor;
   private static final Method addAssetPathMethod;
   private final AtomicBoolean started;
   private final AtomicBoolean cancelled;
   /**
    * Options for the next BitmapFactory call. Each change installs a new object instead of editing
    * the old one, so cancel() can call requestCancelDecode on whichever instance a decode is
    * using. Never null after the constructor.
    */
   private final AtomicReference decodeOptions;
   /**
    * The stream being decoded, published under its own lock so that cancel() can close it from
    * another thread.
    */
   private final AtomicReference currentStream;
   private final Context context;
   private final ThumbnailListener listener;
   /**
    * Shared with the manager as mgr.current; it holds the single item being worked on and changes
    * only through setCurrent's compare-and-set or the reset at the start of each item.
    */
   private final AtomicReference currentRequest;
   /**
    * A private copy of the manager's items; a slot is set to null once taken, so the list keeps
    * its size and positions stay valid for seekTo.
    */
   private final ArrayList queue;
   private final boolean useSystemCache;
   /**
    * Slot of the last item taken; -1 means the next take starts at slot 0.
    */
   private int queueIndex;
   /**
    * Number of items not yet taken; takeNext returns null once it reaches zero.
    */
   private int pendingCount;

   // AssetManager's constructor and addAssetPath are not public API, so they are looked up by reflection
   static {
      // Both values are assigned in finally, so each static final gets a value even when the
      // lookup fails part way, for example with the constructor found but addAssetPath missing.
      Constructor ctor = null;
      Method add = null;

      try {
         Class amClass = Class.forName("android.content.res.AssetManager");
         ctor = amClass.getConstructor();
         ctor.setAccessible(true);
         add = amClass.getMethod("addAssetPath", String.class);
         add.setAccessible(true);
      } catch (Throwable ignored) {
         ;
      } finally {
         assetManagerCtor = ctor;
         addAssetPathMethod = add;
      }

   }

   public ThumbnailLoader(Context ctx, ThumbnailManager mgr, boolean useSystemCache) {
      WakeLocks.init(ctx);
      this.setPriority(Thread.MIN_PRIORITY);
      this.useSystemCache = useSystemCache;
      this.context = ctx;
      this.started = new AtomicBoolean();
      this.cancelled = new AtomicBoolean();
      this.decodeOptions = new AtomicReference();
      this.currentStream = new AtomicReference();
      this.listener = ThumbnailManager.getOwner(mgr);
      this.queue = mgr.copyItems();
      this.queueIndex = -1;
      this.pendingCount = mgr.getCount();
      this.currentRequest = mgr.current;
      // Installs default options so that decodeOptions is never null; cancel() uses it without a
      // null check.
      this.setSampleSize(0);
   }

   /**
    * Reads the integer that follows token in text. The digits run from just after the token to the
    * first character code 45 after them, or to code 46 if there is no 45. Returns -1 when the
    * token is absent or ends the text, when no end is found, when the value is empty, or when the
    * text in between is not an integer.
    */
   private static final int parseValue(String text, String token) {
      try {
         int idx = text.indexOf(token);
         if (idx >= 0) {
            int s = idx + token.length();
            if (s < text.length()) {
               int e = text.indexOf(45, s);
               if (e < 0) {
                  e = text.indexOf(46, s);
               }

               if (e > s) {
                  return Integer.parseInt(text.substring(s, e));
               }
            }
         }
      } catch (Throwable ignored) {
         ;
      }

      return -1;
   }

   private static final Bitmap scaleBitmap(Bitmap bmp, int w, int h, int rw, int rh) {
      // Only a bitmap wider than DisplayScale.densityDpi or taller than DisplayScale.baseDpi is
      // rescaled; a smaller one is returned unchanged and is not recycled.
      if (rw > DisplayScale.densityDpi || rh > DisplayScale.baseDpi) {
         Matrix matrix = new Matrix();
         double sx = DisplayScale.densityScale;
         double sy = DisplayScale.densityFactor;
         // ar is the height-to-width ratio of the source; w and h can be the original size while
         // rw and rh are the size actually decoded.
         double ar = (double)h / (double)w;
         // This is the height the decoded width would have at the source ratio, and when it is
         // smaller only the top fh rows are kept. Example: a 4000x3000 source decoded 1000 wide
         // gives fh 750, so a decoded height of 751 becomes 750.
         int fh = (int)((double)rw * ar + 0.5D);
         if (fh > 0 && fh < rh) {
            rh = fh;
         }

         // Shrinks one target so that sx by sy has ratio ar and stays within densityScale by
         // densityFactor. If the height sx*ar would exceed sy, the width is derived from sy;
         // otherwise the height is derived from sx.
         if (sx * ar > sy) {
            sx = sy / ar;
         } else {
            sy = sx * ar;
         }

         // The per-axis factors map the rw by rh region onto sx by sy. The filtered copy replaces
         // the source, which is recycled, so callers must use only the returned bitmap.
         matrix.setScale((float)(sx / (double)rw), (float)(sy / (double)rh));
         Bitmap cb = Bitmap.createBitmap(bmp, 0, 0, rw, rh, matrix, true);
         bmp.recycle();
         bmp = cb;
      }

      return bmp;
   }

   /**
    * Builds a bitmap from the raw pixel file already open in currentStream, reading header.length
    * bytes in one read call; the stream is closed whatever happens.
    */
   private final Bitmap loadRaw(RawHeader header) {
      byte[] px = null;

      try {
         px = new byte[header.length];
         ((InputStream)this.currentStream.get()).read(px);
      } catch (Throwable ignored) {
         // No stream (cancelled) or a failed read: no bitmap is built from the empty buffer.
         px = null;
      } finally {
         this.closeCurrentStream();
      }

      if (px != null) {
         try {
            Bitmap.Config cfg;
            // Mode 10 selects RGB_565 and any other mode ARGB_4444. Both use two bytes per pixel,
            // which matches the width that readRawInfo derives.
            switch(header.mode) {
            case 10:
               cfg = Bitmap.Config.RGB_565;
               break;
            default:
               cfg = Bitmap.Config.ARGB_4444;
            }

            Bitmap bmp = Bitmap.createBitmap(header.width, header.height, cfg);
            // This throws if the buffer is smaller than the bitmap needs; the catch then leads to
            // a null return.
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(px));
            return bmp;
         } catch (Throwable ignored) {
            ;
         }
      }

      return null;
   }

   /**
    * Decodes the item through its own file system with the current decodeOptions. Under the
    * currentStream lock the stream is either opened before cancel() takes that lock, so cancel
    * closes it, or it is never opened once cancelled. Any failure, including a null stream, gives
    * null. With bounds-only options it only fills in the size.
    */
   private final Bitmap loadFromSource(FsItem source) {
      Bitmap result = null;

      try {
         synchronized(this.currentStream) {
            this.currentStream.set(this.cancelled.get() ? null : source.getFileSystem().openInput(source.getPath(), source.getFileName(), source.getSize()));
         }

         result = this.decodeCurrentStream();
         return result;
      } catch (Throwable ignored) {
         return result;
      }
   }

   /**
    * First tries the file as raw pixels, which only applies to names ending in .raw, then as an
    * encoded image.
    */
   private final Bitmap decodeFile(File file) {
      Bitmap result = this.decodeRawFile(file);
      if (result == null) {
         result = this.decodeFileStream(file);
      }

      return result;
   }

   /**
    * Decodes in-memory bytes such as album art with the current options; with bounds-only options
    * it returns null but fills outWidth and outHeight.
    */
   private final Bitmap decodeBytes(byte[] buffer) {
      Bitmap result = null;

      try {
         result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, (BitmapFactory.Options)this.decodeOptions.get());
      } catch (Throwable ignored) {
         ;
      }

      return result;
   }

   private final Drawable wrapBitmap(FsItem source, String key, Bitmap bmp) {
      return this.cacheDrawable(source, key, bmp != null ? new BitmapDrawable(bmp) : null);
   }

   /**
    * A non-null drawable is stored in the shared cache under key before the listener hears of it;
    * null passes through and does neither.
    */
   private final Drawable cacheDrawable(FsItem source, String key, Drawable drawable) {
      if (drawable != null) {
         ThumbnailManager.bitmapCache.put(key, drawable);
         this.notifyLoaded(source, drawable);
      }

      return drawable;
   }

   /**
    * Picks a power-of-two sample size from how many times the source exceeds densityScale by
    * densityFactor, using the larger of the two ratios. The log is truncated toward zero: a width
    * 5.3 times densityScale gives a log2 of about 2.4, so scale 2 and inSampleSize 4. Ratios below
    * 2 give no sampling.
    */
   private final void updateSampleSize(int width, int height) {
      double sx = (double)width / DisplayScale.densityScale;
      double sy = (double)height / DisplayScale.densityFactor;
      int scale = (int)Math.max(Math.log(sx) * inverseLog2, Math.log(sy) * inverseLog2);
      this.setSampleSize(scale);
   }

   private final void setCurrent(FsItem source, boolean active) {
      if (source != null) {
         // Activating succeeds only when no item is current, and deactivating only when source is
         // the current item. The listener is told only when the swap happens, so the repeated
         // deactivations in run notify once.
         boolean result = this.currentRequest.compareAndSet(active ? null : source, active ? source : null);
         if (result && this.listener != null) {
            this.listener.onCurrentChanged(source, active);
         }
      }

   }

   /**
    * Writes bmp as PNG when it has alpha and as JPEG otherwise, both at quality 100. Returns what
    * compress reports; any exception gives false.
    */
   private static final boolean saveBitmap(Bitmap bmp, File file) {
      OutputStream stream = null;
      boolean saved;

      try {
         boolean hasAlpha = bmp.hasAlpha();
         Bitmap.Config cfg = bmp.getConfig();
         Bitmap.CompressFormat fmt;
         if (hasAlpha) {
            fmt = Bitmap.CompressFormat.PNG;
         } else {
            fmt = Bitmap.CompressFormat.JPEG;
         }

         // The name is added before the file is opened and removed after it is closed, even on
         // failure, so isBeingWritten covers the whole time the file may be partial.
         synchronized(pendingWrites) {
            pendingWrites.add(file.getName());
         }

         stream = new FileOutputStream(file);
         if (cfg == null) {
            // bitmaps without a known config are copied to one that can be compressed
            Bitmap safe = bmp.copy(hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, false);
            saved = safe.compress(fmt, 100, stream);
            safe.recycle();
         } else {
            saved = bmp.compress(fmt, 100, stream);
         }
      } catch (Throwable ignored) {
         saved = false;
      }

      if (stream != null) {
         try {
            stream.flush();
         } catch (Throwable ignored) {
            ;
         }

         try {
            stream.close();
         } catch (Throwable ignored) {
            ;
         }
      }

      synchronized(pendingWrites) {
         pendingWrites.remove(file.getName());
      }

      return saved;
   }

   /**
    * True only for a BitmapDrawable whose bitmap is a different object from bitmap. Null and other
    * drawable types give false, so run treats such icons like the default icon.
    */
   private static final boolean isOtherBitmap(Drawable result, Bitmap bitmap) {
      return result instanceof BitmapDrawable && ((BitmapDrawable)result).getBitmap() != bitmap;
   }

   public static final boolean isBeingWritten(String key) {
      synchronized(pendingWrites) {
         return pendingWrites.contains(key);
      }
   }

   /**
    * Returns an AssetManager over the archive at path, or null when the reflection is unavailable
    * or the call fails; the caller must close it.
    */
   private static final AssetManager createAssetManager(String path) {
      if (assetManagerCtor != null && addAssetPathMethod != null) {
         try {
            AssetManager assets = (AssetManager)assetManagerCtor.newInstance();
            addAssetPathMethod.invoke(assets, path);
            return assets;
         } catch (Throwable ignored) {
            ;
         }
      }

      return null;
   }

   /**
    * The same guarded open and decode as loadFromSource, but for a local file.
    */
   private final Bitmap decodeFileStream(File file) {
      Bitmap result = null;

      try {
         synchronized(this.currentStream) {
            this.currentStream.set(this.cancelled.get() ? null : new FileInputStream(file));
         }

         result = this.decodeCurrentStream();
         return result;
      } catch (Throwable ignored) {
         return result;
      }
   }

   /**
    * scale is an exponent: 0 or below leaves inSampleSize at its default, and 3 gives 8. The new
    * options object also drops any bounds-only flag set by readBounds.
    */
   private final void setSampleSize(int scale) {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      if (scale > 0) {
         opts.inSampleSize = 1 << scale;
      }

      this.decodeOptions.set(opts);
   }

   /**
    * Derives the raw pixel layout from the file name and size alone: height and mode come from the
    * -gH= and -mode= fields of a name ending in .raw, and width comes from the byte count.
    */
   private static final RawHeader readRawInfo(File file) {
      RawHeader result = null;
      if (file != null) {
         try {
            String name = file.getName();
            if (name.endsWith(".raw")) {
               int height = parseValue(name, "-gH=");
               int mode = parseValue(name, "-mode=");
               if (height != -1 && mode != -1) {
                  int total = (int)file.length();
                  if (total > 0) {
                     // two bytes per pixel
                     int width = total / height >>> 1;
                     if (width > 0) {
                        result = new RawHeader(width, height, total, mode);
                     }
                  }
               }
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      return result;
   }

   /**
    * Opens the stream under the same cancel guard; loadRaw reads it and closes it.
    */
   private final Bitmap decodeRawFile(File file) {
      Bitmap result = null;
      RawHeader header = readRawInfo(file);
      if (header != null) {
         try {
            synchronized(this.currentStream) {
               this.currentStream.set(this.cancelled.get() ? null : new FileInputStream(file));
            }

            result = this.loadRaw(header);
         } catch (Throwable ignored) {
            ;
         }
      }

      return result;
   }

   private boolean hasQueued() {
      synchronized(this.queue) {
         return this.pendingCount > 0 && !this.queue.isEmpty();
      }
   }

   /**
    * Takes items round-robin: it advances from the slot after queueIndex, wraps to 0 and skips
    * null slots, then nulls the slot it chose. The loop has no other exit, so it relies on
    * pendingCount never exceeding the non-null slots; cancel() clears both under this lock.
    * Example: with slots [A, null, C] and queueIndex 0, slot 1 is null and slot 2 yields C.
    */
   private final FsItem takeNext() {
      synchronized(this.queue) {
         if (this.pendingCount <= 0) {
            return null;
         } else {
            int count = this.queue.size();

            FsItem current;
            do {
               if (++this.queueIndex >= count) {
                  this.queueIndex = 0;
               }

               current = (FsItem)this.queue.get(this.queueIndex);
            } while(current == null);

            --this.pendingCount;
            this.queue.set(this.queueIndex, null);
            return current;
         }
      }
   }

   /**
    * When immediate deletion fails, the file is scheduled for removal at JVM exit; errors are
    * ignored.
    */
   private static final void deleteQuietly(File file) {
      try {
         if (!file.delete()) {
            file.deleteOnExit();
         }
      } catch (Throwable ignored) {
         ;
      }

   }

   /**
    * Installs bounds-only options and returns them. After the next decode, outWidth and outHeight
    * hold the source size, while the decode itself returns null.
    */
   private final BitmapFactory.Options readBounds() {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      this.decodeOptions.set(opts);
      return opts;
   }

   /**
    * The stream is always closed and cleared, even when decoding fails or returns null.
    */
   private final Bitmap decodeCurrentStream() {
      try {
         return BitmapFactory.decodeStream((InputStream)this.currentStream.get(), null, (BitmapFactory.Options)this.decodeOptions.get());
      } catch (Throwable ignored) {
         return null;
      } finally {
         this.closeCurrentStream();
      }
   }

   private final void closeCurrentStream() {
      // getAndSet ensures the stream is closed only once when cancel() and the worker race to
      // close it.
      InputStream stream = (InputStream)this.currentStream.getAndSet(null);
      if (stream != null) {
         try {
            stream.close();
         } catch (Throwable ignored) {
            ;
         }
      }

   }

   /**
    * Synchronized with cancel, so started and cancelled do not change between these steps.
    */
   public final synchronized void startLoading() {
      if (this.started.compareAndSet(false, true)) {
         this.cancelled.set(false);
         this.start();
      }

   }

   /**
    * Moves the round-robin cursor so the next take starts at position, or at the next untaken slot
    * after it; positions out of range are ignored.
    */
   public final void seekTo(int position) {
      synchronized(this.queue) {
         if (position >= 0 && position < this.queue.size()) {
            this.queueIndex = position - 1;
         }

      }
   }

   final void notifyLoaded(FsItem source, Drawable drawable) {
      // Drops results once cancelled, so nothing reaches the listener after cancel().
      if (this.listener != null && !this.cancelled.get()) {
         this.listener.onLoaded(source, drawable);
      }

   }

   public final synchronized void cancel() {
      // Has no effect unless the thread has been started.
      if (this.started.get()) {
         synchronized(this.queue) {
            // Emptying the queue and zeroing pendingCount under the queue lock makes takeNext
            // return null, which ends the loop after the current item.
            this.queue.clear();
            this.queueIndex = -1;
            this.pendingCount = 0;
         }

         ((BitmapFactory.Options)this.decodeOptions.get()).requestCancelDecode();
         // Because cancelled is set inside the currentStream lock, a later open stores null, while
         // a stream already open is closed here and its blocked decode fails.
         synchronized(this.currentStream) {
            this.cancelled.set(true);
            this.closeCurrentStream();
         }

         // Deactivates the current item, if there is one, and notifies the listener.
         this.setCurrent((FsItem)this.currentRequest.get(), false);
      }

   }

   public final boolean isStarted() {
      return this.started.get();
   }

   @Override
   public final void run() {
      // needsCacheFile decides whether thumbnails are written to thumbnailDir; when it is false,
      // nothing is saved or deleted.
      boolean needsCacheFile = ThumbnailManager.prepareThumbnailDir();
      Resources fallbackResources = this.context.getResources();
      PackageManager packageManager = this.context.getPackageManager();
      Drawable defaultActivityIcon = packageManager.getDefaultActivityIcon();
      // Bitmap of the system's default activity icon, or null; APK icons that use this bitmap are
      // treated as having no icon of their own.
      Bitmap defaultAppIcon = defaultActivityIcon instanceof BitmapDrawable ? ((BitmapDrawable)defaultActivityIcon).getBitmap() : null;
      if (this.useSystemCache) {
         try {
            ThumbnailScanner.scan(this.context);
         } catch (Throwable ignored) {
            ;
         }
      }

      if (this.hasQueued()) {
         try {
            // The wake lock is held only while items are processed, and the finally releases it
            // even when the loop ends by exception.
            WakeLocks.acquire();

            while(!this.cancelled.get()) {
               FsItem item = this.takeNext();
               if (item == null) {
                  break;
               }

               // Clears the shared current item without notifying, so that setCurrent(item, true)
               // below can succeed.
               this.currentRequest.set(null);

               try {
                  FsItem resolved = item.asItem();
                  String fileName = ThumbnailManager.keyFor(resolved);
                  Drawable snapshot = ThumbnailManager.bitmapCache.get(fileName, false);
                  // A cache hit is reported at once, with no file access and no deliver call.
                  if (snapshot != null) {
                     this.notifyLoaded(item, snapshot);
                  } else {
                     File file = new File(ThumbnailManager.thumbnailDir, fileName);
                     int reservation = ThumbnailManager.reserve(fileName, file, needsCacheFile, this, item);
                     // The reserve result decides what happens: 2 decodes the existing file at
                     // full size, 0 builds a new thumbnail here, and any other value does nothing
                     // more for this item.
                     if (reservation == 2) {
                        this.setCurrent(item, true);

                        try {
                           // Resets any sampling or bounds-only options left over from the
                           // previous item.
                           this.setSampleSize(0);
                           this.wrapBitmap(item, fileName, this.decodeFileStream(file));
                        } finally {
                           this.setCurrent(item, false);
                        }
                     } else if (reservation == 0) {
                        this.setCurrent(item, true);

                        Drawable result = null;
                        boolean saved = false;

                        try {
                           FileType type = FileIcons.typeOf(resolved);
                           boolean isLocal = resolved.getFileSystem() == LocalFileSystem.getInstance();
                           if (isLocal && type == FileType.APP_ANDROID) {
                              String packagePath = new StringBuilder(String.valueOf(resolved.getPath().toString())).append(resolved.getName()).toString();
                              // Reads the archive's ApplicationInfo without installing it; a null
                              // info or applicationInfo leaves result null.
                              PackageInfo info = packageManager.getPackageArchiveInfo(packagePath, 0);
                              if (info != null && info.applicationInfo != null) {
                                 result = packageManager.getApplicationIcon(info.applicationInfo);
                                 // the package manager may only return the default icon; then load it from the archive's own resources
                                 if (!isOtherBitmap(result, defaultAppIcon) && info.applicationInfo.icon != 0) {
                                    AssetManager assets = createAssetManager(packagePath);
                                    if (assets != null) {
                                       try {
                                          // Resources built on the archive's assets, with this
                                          // app's display metrics and configuration, resolve the
                                          // archive's own icon id.
                                          Resources offscreen = new Resources(assets, fallbackResources.getDisplayMetrics(), fallbackResources.getConfiguration());
                                          result = offscreen.getDrawable(info.applicationInfo.icon);
                                       } finally {
                                          assets.close();
                                       }
                                    }
                                 }

                                 // Only an icon distinct from the default is cached, reported and
                                 // saved. The current item is cleared before the save, so the
                                 // listener sees it as done first.
                                 if (isOtherBitmap(result, defaultAppIcon)) {
                                    this.cacheDrawable(item, fileName, result);
                                    this.setCurrent(item, false);
                                    if (needsCacheFile) {
                                       if (result instanceof BitmapDrawable) {
                                          // Icons that are not bitmaps stay cached in memory but
                                          // are not saved, so the finally block deletes the
                                          // reserved file.
                                          saved = saveBitmap(((BitmapDrawable)result).getBitmap(), file);
                                       }

                                       if (saved && this.listener != null) {
                                          this.listener.onRefresh();
                                       }
                                    }
                                 }
                              }
                           } else if (isLocal && (type == FileType.AUDIO || type == FileType.VIDEO)) {
                              Bitmap owned = null;
                              // Uses the system's own thumbnail for the file when there is one,
                              // decoded at full size.
                              if (this.useSystemCache) {
                                 File src = ThumbnailScanner.getThumbnailFile(fileName);
                                 if (ThumbnailManager.fileExists(src)) {
                                    this.setSampleSize(0);
                                    owned = this.decodeFile(src);
                                 }
                              }

                              if (owned == null && !this.cancelled.get()) {
                                 String path = new StringBuilder(String.valueOf(resolved.getPath().toString())).append(resolved.getName()).toString();
                                 MetadataRetriever retriever = new MetadataRetriever();
                                 byte[] picture = null;

                                 try {
                                    // Audio gives embedded picture bytes to decode, and video
                                    // gives a captured frame directly. Either call may throw and
                                    // leave both null; the retriever is released in every case.
                                    if (type == FileType.AUDIO) {
                                       retriever.setMode(retriever.metadataOnlyMode);
                                       retriever.setDataSource(path);
                                       picture = retriever.extractAlbumArt();
                                    } else {
                                       retriever.setMode(retriever.captureFrameOnlyMode);
                                       retriever.setDataSource(path);
                                       owned = retriever.captureFrame();
                                    }
                                 } catch (Throwable ignored) {
                                    ;
                                 } finally {
                                    try {
                                       retriever.release();
                                    } catch (Throwable ignored) {
                                       ;
                                    }
                                 }

                                 if (owned == null && picture != null) {
                                    // With bounds-only options the first decodeBytes returns null,
                                    // so whenever the picture's size can be read it is decoded a
                                    // second time, sampled down.
                                    BitmapFactory.Options options = this.readBounds();
                                    owned = this.decodeBytes(picture);
                                    if (owned == null && options.outWidth > 0 && options.outHeight > 0) {
                                       this.updateSampleSize(options.outWidth, options.outHeight);
                                       owned = this.decodeBytes(picture);
                                    }
                                 }
                              }

                              if (owned != null) {
                                 int bw = owned.getWidth();
                                 int bh = owned.getHeight();
                                 if (bw > 0 && bh > 0) {
                                    // The bitmap's own size is passed as both source and decoded
                                    // size, so fh equals bh and the frame is only scaled, never
                                    // cropped.
                                    Bitmap framed = scaleBitmap(owned, bw, bh, bw, bh);
                                    result = this.wrapBitmap(item, fileName, framed);
                                    this.setCurrent(item, false);
                                    if (needsCacheFile) {
                                       saved = saveBitmap(framed, file);
                                       if (saved && this.listener != null) {
                                          this.listener.onRefresh();
                                       }
                                    }
                                 }
                              }
                           } else if (type == FileType.IMAGE) {
                              BitmapFactory.Options options = this.readBounds();
                              // With bounds-only options this call only fills in the options' size
                              // and returns null.
                              Bitmap bitmap = this.loadFromSource(item);
                              if (options.outWidth > 0 && options.outHeight > 0) {
                                 // For images of at least 307200 pixels, such as 600x512, a system
                                 // thumbnail is preferred to decoding the original.
                                 if (this.useSystemCache && bitmap == null && options.outWidth * options.outHeight >= 307200) {
                                    File src = ThumbnailScanner.getThumbnailFile(fileName);
                                    if (ThumbnailManager.fileExists(src)) {
                                       this.setSampleSize(0);
                                       bitmap = this.decodeFile(src);
                                    }
                                 }

                                 if (bitmap == null && !this.cancelled.get()) {
                                    // Otherwise the source is decoded again with a sample size
                                    // taken from its full size.
                                    this.updateSampleSize(options.outWidth, options.outHeight);
                                    bitmap = this.loadFromSource(item);
                                 }

                                 if (bitmap != null) {
                                    int bw = bitmap.getWidth();
                                    int bh = bitmap.getHeight();
                                    if (bw > 0 && bh > 0) {
                                       // The original size goes in as w and h and the sampled size
                                       // as rw and rh, so scaleBitmap can trim height rounding.
                                       Bitmap framed = scaleBitmap(bitmap, options.outWidth, options.outHeight, bw, bh);
                                       result = this.wrapBitmap(item, fileName, framed);
                                       this.setCurrent(item, false);
                                       if (needsCacheFile) {
                                          saved = saveBitmap(framed, file);
                                          if (saved && this.listener != null) {
                                             this.listener.onRefresh();
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        } finally {
                           // A reserved file that was not saved is deleted, so no partial or empty
                           // thumbnail is left behind.
                           if (needsCacheFile && !saved) {
                              deleteQuietly(file);
                           }

                           // deliver runs for every item built on this path, with null when
                           // nothing was produced.
                           ThumbnailManager.deliver(fileName, result);
                           this.setCurrent(item, false);
                        }
                     }
                  }
               } catch (Throwable ignored) {
                  // a failing item is skipped and loading goes on with the next one
                  ;
               }
            }
         } finally {
            WakeLocks.release();
         }
      }

      // Cleared on every exit, including after cancel(), so isStarted reports false once the loop
      // has ended.
      this.started.set(false);
   }
}
