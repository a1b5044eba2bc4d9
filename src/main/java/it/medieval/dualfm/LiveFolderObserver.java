/*
 * Bridges thumbnail events to a live folder: only a refresh matters, and it tells the content
 * resolver that the stored URI changed so its readers query again; per-item loads and current-item
 * changes are ignored.
 */
package it.medieval.dualfm;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import it.medieval.dualfm.media.ThumbnailListener;
import it.medieval.library.fs.FsItem;

/**
 * <code>LiveFolderObserver</code> gets notification about thumbnail change.
 */
final class LiveFolderObserver implements ThumbnailListener {
   private LiveFolderProvider provider;
   private final Uri uri;
   
   public LiveFolderObserver(LiveFolderProvider provider, Uri uri) {
      this.provider = provider;
      this.uri = uri;
   }
   
   @Override
   public final void onLoaded(FsItem item, Drawable icon) {
   }

   @Override
   public final void onRefresh() {
      // Passing a null observer means no registered observer of the URI is skipped.
      provider.getContext().getContentResolver().notifyChange(uri,null);
   }

   @Override
   public final void onCurrentChanged(FsItem item, boolean current) {
   }
}
