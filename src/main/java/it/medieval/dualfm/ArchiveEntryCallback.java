package it.medieval.dualfm;

import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.task.CopyJob;

final class ArchiveEntryCallback implements CancelableListener {

    private AMain main;
    private final FileBrowser pane;
    private final int index;
    private final boolean refresh;

    ArchiveEntryCallback(AMain main, FileBrowser pane, int index, boolean refresh) {
        this.main = main;
        this.pane = pane;
        this.index = index;
        this.refresh = refresh;
    }

    public final void onCancel() {
        if (refresh) {
            pane.model.setItems(pane.adapter.getItems());
            pane.model.start(main, Prefs.isCacheSys());
        }
    }

    public final void onValue(String path) {
        // Only the first item of the context selection is used. If no ArchiveType comes back for
        // it, nothing starts.
        FsItem file = ((FsItem) main.contextSelection.getItems().firstElement()).asItem();
        ArchiveType type = AMain.getArchiveType(file);
        if (type != null) {
            FileBrowser other = main.otherPage(pane);
            boolean swapAfter;
            boolean swapPanes;

            // The other pane is passed to startTask only when it is local and already shows the
            // destination path.
            swapAfter = other != null
                && other.location.getFileSystem() instanceof LocalFileSystem
                && other.location.getPath().equals(path);

            swapPanes = pane.location.getFileSystem() instanceof LocalFileSystem
                && pane.location.getPath().equals(path);

            CopyJob copyTask = new CopyJob(
                main,
                null,
                LocalFileSystem.getInstance(),
                new VfsPath(path),
                false
            );

            // The params are, in order: item, archive type, copy task, and whether this pane shows
            // the destination.
            Object[] params = new Object[] { file, type, copyTask, Boolean.valueOf(swapPanes) };
            main.startTask(index, FileAction.E_ARCHIVE, params, swapAfter ? other : null);
        }
    }
}
