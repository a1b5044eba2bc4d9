package it.medieval.dualfm;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.task.CompressTask;

/**
 * Receives the folder chosen for a new archive. On cancel the pane's thumbnail loading restarts
 * only when it was running.
 */
final class ArchiveCallback implements CancelableListener {
    private AMain main;
    private final Object data;
    private final ArchiveRequest request;
    private final int panelId;
    private final FileBrowser pane;
    private final boolean thumbnailsActive;

    ArchiveCallback(AMain main, Object data, ArchiveRequest request, int panelId, FileBrowser pane, boolean thumbnailsActive) {
        this.main = main;
        this.data = data;
        this.request = request;
        this.panelId = panelId;
        this.pane = pane;
        this.thumbnailsActive = thumbnailsActive;
    }

    public final void onCancel() {
        if (thumbnailsActive) {
            pane.thumbnails.setItems(pane.adapter.getItems());
            pane.thumbnails.start(main, Prefs.isCacheSys());
        }
    }

    public final void onValue(String path) {
        // data must be a DirectoryListing. Its entries are packed as request says into a new
        // archive in the local file system at the chosen path.
        CompressTask task = new CompressTask(
            (DirectoryListing) data,
            request,
            LocalFileSystem.getInstance(),
            new VfsPath(path)
        );
        main.startTask(panelId, FileAction.N_ARCHIVE, task, main.resolveRefreshPage(pane, false));
    }
}
