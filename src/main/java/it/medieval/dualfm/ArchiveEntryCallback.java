/*
 * Handles the destination folder chosen for unpacking an archive, which is the first item of the
 * shared context selection. It checks which panes already show that local folder and starts an
 * extraction task that copies into it. A cancelled choice restarts the pane's thumbnail loading
 * only if it was running.
 */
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
    private final boolean thumbnailsActive;

    ArchiveEntryCallback(AMain main, FileBrowser pane, int index, boolean thumbnailsActive) {
        this.main = main;
        this.pane = pane;
        this.index = index;
        this.thumbnailsActive = thumbnailsActive;
    }

    public final void onCancel() {
        if (thumbnailsActive) {
            pane.thumbnails.setItems(pane.adapter.getItems());
            pane.thumbnails.start(main, Prefs.isCacheSys());
        }
    }

    public final void onValue(String path) {
        // Only the first selected item is used; when getArchiveType gives null for it, nothing
        // starts.
        FsItem file = main.contextSelection.getItems().firstElement().asItem();
        ArchiveType type = AMain.getArchiveType(file);
        if (type != null) {
            FileBrowser other = main.otherPage(pane);
            boolean otherShowsTarget;
            boolean paneShowsTarget;

            // A pane counts as showing the target only on the local file system at the same path
            // string, so "/sdcard" and "/sdcard/" differ.
            otherShowsTarget = other != null
                && other.location.getFileSystem() instanceof LocalFileSystem
                && other.location.getPath().equals(path);

            paneShowsTarget = pane.location.getFileSystem() instanceof LocalFileSystem
                && pane.location.getPath().equals(path);

            CopyJob copyTask = new CopyJob(
                main,
                null,
                LocalFileSystem.getInstance(),
                new VfsPath(path),
                false
            );

            // Parameter order is archive item, its type, copy job, then whether this pane shows
            // the target; the other pane goes in as refresh page only when it shows the target.
            Object[] params = new Object[] { file, type, copyTask, Boolean.valueOf(paneShowsTarget) };
            main.startTask(index, FileAction.E_ARCHIVE, params, otherShowsTarget ? other : null);
        }
    }
}
