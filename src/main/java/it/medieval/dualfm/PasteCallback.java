package it.medieval.dualfm;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.task.CopyJob;

/**
 * The paste action callback.
 */
final class PasteCallback implements CancelableListener {
   private AMain activity;
   private final boolean move;
   private final boolean thumbnailsActive;
   private final DirectoryListing listing;
   private final FileBrowser panel;
   private final int paneId;
   
   PasteCallback(AMain activity, DirectoryListing listing, FileBrowser panel, boolean move, int paneId, boolean thumbnailsActive) {
      this.activity = activity;
      this.listing = listing;
      this.panel = panel;
      this.move = move;
      this.paneId = paneId;
      this.thumbnailsActive = thumbnailsActive;
   }
   
   @Override
   public final void onCancel() {
      // On cancel, thumbnail loading that was stopped for the chooser restarts on the items the
      // panel's adapter currently shows.
      if(thumbnailsActive == true) {
         panel.thumbnails.setItems(panel.adapter.getItems());
         panel.thumbnails.start(activity,Prefs.isCacheSys());
      }
   }
   
   @Override
   public final void onValue(String path) {
      CopyJob copyJob;
      
      copyJob = new CopyJob(activity,listing,panel.location.getRootFileSystem(),new VfsPath(path),move);
      // The panel is handed to the task only when its thumbnails were loading; otherwise null is
      // passed.
      activity.startTask(paneId,FileAction.PASTE,copyJob,(thumbnailsActive == true ? panel : null));
   }
}
