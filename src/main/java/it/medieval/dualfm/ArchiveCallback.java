package it.medieval.dualfm;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.task.CompressTask;

/**
 * Receives the folder chosen for extraction. On cancel the pane reloads only when refresh was
 * requested.
 */
final class ArchiveCallback implements CancelableListener {
    private AMain main;
    private final Object data;
    private final ArchiveRequest source;
    private final int panelId;
    private final FileBrowser pane;
    private final boolean refresh;

    ArchiveCallback(AMain main, Object data, ArchiveRequest source, int panelId, FileBrowser pane, boolean refresh) {
        this.main = main;
        this.data = data;
        this.source = source;
        this.panelId = panelId;
        this.pane = pane;
        this.refresh = refresh;
    }

    public final void onCancel() {
        if (refresh) {
            pane.model.setItems(pane.adapter.getItems());
            pane.model.start(main, Prefs.isCacheSys());
        }
    }

    public final void onValue(String path) {
        // data must be a DirectoryListing. Entries are extracted from source into the local file
        // system at the chosen path.
        CompressTask task = new CompressTask(
            (DirectoryListing) data,
            source,
            LocalFileSystem.getInstance(),
            new VfsPath(path)
        );
        main.startTask(panelId, FileAction.N_ARCHIVE, task, main.resolvePasteTarget(pane, false));
    }
}
