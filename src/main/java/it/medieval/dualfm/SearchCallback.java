/*
 * Turns search criteria from the dialog into a scan task over the panel's current file system and
 * path, started on this pane; null criteria, as sent on cancel or reset, start nothing.
 */
package it.medieval.dualfm;

import it.medieval.library.task.ScanTask;

/**
 * The search action callback.
 */
public final class SearchCallback {
   private AMain activity;
   private final FileBrowser panel;
   private final int paneId;
   
   SearchCallback(AMain activity, FileBrowser panel, int paneId) {
      this.activity = activity;
      this.panel = panel;
      this.paneId = paneId;
   }
   
   public final void search(SearchCriteria searchParms) {
      if(searchParms != null) {
         // Failures while building or starting the task are swallowed, so nothing runs and no
         // error is shown.
         try {
            ScanTask task;
            
            task = new ScanTask(panel.location.getFileSystem(),panel.location.getPath(),searchParms);
            activity.startTask(paneId,FileAction.SEARCH,task,null);
         } catch(Throwable thr) {
            // do nothing on exception
         }
      }
   }
}
