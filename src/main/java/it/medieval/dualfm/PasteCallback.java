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
   private final boolean bookmarkFlag;
   private final DirectoryListing location;
   private final FileBrowser panel;
   private final int paneId;
   
   PasteCallback(AMain activity, DirectoryListing location, FileBrowser panel, boolean move, int paneId, boolean bookmarkFlag) {
      this.activity = activity;
      this.location = location;
      this.panel = panel;
      this.move = move;
      this.paneId = paneId;
      this.bookmarkFlag = bookmarkFlag;
   }
   
   @Override
   public final void onCancel() {
      // On cancel, a bookmark-driven paste reloads the panel model from the items its adapter
      // currently shows.
      if(bookmarkFlag == true) {
         panel.model.setItems(panel.adapter.getItems());
         panel.model.start(activity,Prefs.isCacheSys());
      }
   }
   
   @Override
   public final void onValue(String path) {
      CopyJob copyJob;
      
      copyJob = new CopyJob(activity,location,panel.location.getRootFileSystem(),new VfsPath(path),move);
      // The panel is handed to the task only for bookmark pastes; otherwise null is passed.
      activity.startTask(paneId,FileAction.PASTE,copyJob,(bookmarkFlag == true ? panel : null));
   }
}
