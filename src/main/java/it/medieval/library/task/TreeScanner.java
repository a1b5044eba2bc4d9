package it.medieval.library.task;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.local.LocalFileSystem;

/**
 * A helper class. It scans a virtual file system from a base folder. Accounts for folders too.
 */
final class TreeScanner {

    private final VfsPath currentPath;
    private ScanTask owner;

    /**
     * Constructor.
     * @param owner the owner {@link ScanTask} object.
     * @param rootPath the {@link VfsPath} object that refers the scan root folder.
     */
    public TreeScanner(ScanTask owner, VfsPath rootPath) {
        super();
        // With 'owner' we share the tree, the counts and so on.
        this.owner = owner;
        // A copy, because walkFolder changes this path in place with append and moveUp.
        this.currentPath = new VfsPath(rootPath);
    } // Constructs this object.

    // SCAN A FOLDER
    private final void walkFolder(DirectoryListing folder) {
        FsItem item;
        for (int i = 0; i < folder.getFolders().size(); i ++) {
            // With continue, the remaining iterations do nothing once the task stops, which ends
            // the loop like a break.
            if (!this.owner.isRunning()) continue; // Not running: skip.
            // Adds the folder to the tree map.
            item = folder.getFolders().elementAt(i);
            // Excluded folders are neither counted nor entered.
            if (this.owner.isRunning() && !ScanTask.isExcluded(item)) {
                // accept only controls what goes into the tree: rejected folders are still counted
                // in the total and scanned.
                if (this.owner.filter.accept(item)) {
                    this.owner.tree.addItem(item);
                    // Done counts accepted items, total counts every visited item, so done never
                    // exceeds total.
                    this.owner.setDoneBytes(++ this.owner.matchCount);
                } // Accept?
                // openFolder lists currentPath, so the name is appended first and removed afterwards
                // even if listing fails.
                this.currentPath.append(item.getName());
                this.owner.setTotalBytes(++ this.owner.visitedCount);
                this.owner.notifyListener(false);
                // Scans nested folders (recursive).
                try {
                    this.walkFolder(this.openFolder(item.getFileSystem()));
                } catch (Throwable e) {} // Can fail for various reasons.
                this.currentPath.moveUp(); // Back.
            } // Scans nested folders and sub-folders.
        } // Folders.
        for (int i = 0; i < folder.getFiles().size(); i ++) {
            if (!this.owner.isRunning()) continue; // Not running: skip.
            // Adds the file to the tree map.
            item = folder.getFiles().elementAt(i);
            if (this.owner.isRunning()) {
                if (this.owner.filter.accept(item)) {
                    this.owner.tree.addItem(item);
                    this.owner.setDoneBytes(++ this.owner.matchCount);
                } // Accept?
                this.owner.setTotalBytes(++ this.owner.visitedCount);
                this.owner.notifyListener(false);
                // Scans entries of archive files.
                if (this.owner.filter.isScanArchives() && this.owner.isRunning() &&
                    item.asItem().getFileSystem() instanceof LocalFileSystem) { // Let's see if it is an archive file.
                    // Only items whose file system is a LocalFileSystem and whose lower-cased
                    // extension is recognized are opened as archives.
                    ArchiveType type = ArchiveReader.typeForExtension(item.getFileName().getExtension(true).toLowerCase());
                    if (type != null) { // It's a (recognized) archive file.
                        try {
                            // Scans current archive and gets info and handler.
                            this.owner.setCurrentName(item.getFileName());
                            this.owner.setStatus("OA");
                            this.owner.notifyListener(true);
                            ArchiveReader archive = new ArchiveReader(item, type);
                            // The nested scanner shares the owner, so archive entries go into the
                            // same tree and counts.
                            TreeScanner ts = new TreeScanner(this.owner, null);
                            this.owner.setStatus(null);
                            ts.scan(archive);
                        } catch (Throwable e) {} // Can fail for various reasons.
                        finally { // Back.
                            // The nested scan changes the location and name, so they are reset to
                            // the current folder whether the scan failed or not.
                            this.owner.setLocation(this.currentPath);
                            this.owner.setCurrentName(null);
                            this.owner.setStatus(null);
                            this.owner.notifyListener(true);
                        }
                    } // If it's an archive (extension recognized).
                } // Also scans the archive entries (if any).
            } // If the thread is running.
        } // Files.
    } // Scans a folder (and nested folders).

    // OPEN A FOLDER
    private final DirectoryListing openFolder(FileSystem fileSystem) {
        // Open.
        this.owner.setLocation(this.currentPath);
        this.owner.notifyListener(true);
        // May throw; every caller catches it and skips the folder.
        return fileSystem.listFolder(this.currentPath);
    } // Opens folder.

    // Scans the 'fileSystem' file system from current path.
    public final void scan(FileSystem fileSystem) {
        if (this.owner.isRunning()) try {
            this.walkFolder(this.openFolder(fileSystem));
        } catch (Throwable e) {} // Can fail for various reasons.
    } // Scans 'fileSystem' file system.
    
} // TreeScanner class.
