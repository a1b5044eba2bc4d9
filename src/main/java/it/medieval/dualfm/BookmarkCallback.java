package it.medieval.dualfm;

import it.medieval.library.fs.local.LocalFileSystem;

/**
 * The bookmark action callback.
 */
final class BookmarkCallback implements StringCallback {
   private AMain activity;
   private final FileBrowser panel;
   private final int paneId;

   BookmarkCallback(AMain activity, int paneId, FileBrowser panel) {
      this.activity = activity;
      this.paneId = paneId;
      this.panel = panel;
   }
   
   @Override
   public final void onValue(String path) {
      // Ignored when the path is null or when this pane is busy.
      if(path != null && activity.isPageBusy(paneId) == false) {
         // Open the path on the local file system unless it is already shown.
         if(panel.location.getFileSystem() != LocalFileSystem.getInstance()
            || panel.location.getPath().equals(path) == false) {
            // The panel is switched to the local file system before the task starts, so the
            // bookmark path is opened there.
            panel.location.switchFileSystem(LocalFileSystem.getInstance());
            activity.startTask(paneId,FileAction.BOOKMARK,path,null);
         }
      }
   }
}
