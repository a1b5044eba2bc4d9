package it.medieval.library.task;

import it.medieval.dualfm.MediaScanner;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.fixed.FixedItem;
import it.medieval.library.fs.local.LocalFileSystem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Recursive copy/move task between {@link FileSystem}s. When a name conflict arises it consults the
 * supplied {@link ConflictListener} so the user can skip/overwrite/rename; {@code newName}, when
 * non-null, is used as the name of every copied file. With {@code moveMode} set, successfully
 * transferred sources are deleted.
 *
 * @see FileSystem
 */
public final class CopyJob extends Task {

    // Buffer size for copying data between streams (32KB).
    private final static int BUFFER_SIZE = 32768;

    /**
     * Holds clones of destination paths. They are matched against source folders from the same
     * file system, so a folder this job has just created in the root is not copied again into
     * itself.
     */
    private final ArrayList copiedFolders; // Folders created directly in the destination root (skipped if met again as sources).
    private final byte[] buffer;           // Bytes buffer (32KB) for read/write.
    private final boolean moveMode;        // True if copying entries must be moved (ie delete the originals).
    private final ConflictListener listener;      // Asks the user on a name conflict; may be null (auto-policy).
    private final ConflictPolicy[] conflictActions; // The user choice cached per kind during one job [0] files, [1] folders.

    private DirectoryListing folder;  // Entries to copy/move.
    private final FileSystem fileSystem;    // Destination file system.
    private final VfsPath destination;   // To navigate on the destination target file system.
    private final VfsPath rootDestination; // Current destination root file system path.
    private final String newName;     // Null or file's new name.

    // CONSTRUCTORS
    public CopyJob(ConflictListener listener, DirectoryListing lister, FileSystem fileSystem, VfsPath rootPath, boolean asMove) {
        super();
        this.folder = lister;
        this.listener = listener;
        this.fileSystem = fileSystem;
        this.destination = new VfsPath(rootPath);
        // A separate copy, because destination is changed in place by append and moveUp during
        // recursion, while rootDestination must keep the starting folder.
        this.rootDestination = this.destination.clone(); // Keep old reference.
        this.copiedFolders = new ArrayList();
        this.newName = null;
        this.moveMode = asMove;
        this.buffer = new byte[BUFFER_SIZE];
        this.conflictActions = new ConflictPolicy[2];
    } // Constructs this object.

    // CONSTRUCTOR (rename)
    public CopyJob(ConflictListener listener, DirectoryListing lister, FileSystem fileSystem, VfsPath rootPath, String renameTo, boolean asMove) {
        super();
        this.folder = lister;
        this.listener = listener;
        this.fileSystem = fileSystem;
        this.destination = new VfsPath(rootPath);
        this.rootDestination = this.destination.clone(); // Keep old reference.
        this.copiedFolders = new ArrayList();
        this.newName = renameTo;
        this.moveMode = asMove;
        this.buffer = new byte[BUFFER_SIZE];
        this.conflictActions = new ConflictPolicy[2];
    } // Constructs this object.

    // SET LISTING
    public final void setFolder(DirectoryListing folder) {
        this.folder = folder;
    } // Sets the folder to be copied.

    // START THE TASK
    @Override
    public final boolean start(Listener listener) {
        if (super.start(listener)) {
            this.copyFolder(this.folder);
            return true;
        } else return false; // Task already started or other problems.
    } // Starts the task.

    private final void copyFolder(DirectoryListing lister) {
        FsItem item;
        String name;
        String key;
        VfsPath path;
        // Stays null when the source listing is empty or the destination cannot be listed;
        // resolveName then sees no conflicts and keeps every source name.
        HashMap map = null; // Names clash resolved by lower-case.
        boolean found;
        // Sets status.
        this.setCurrentName(null);
        this.setLocation(this.destination);
        this.setTotalBytes(Long.MIN_VALUE);
        this.notifyListener(true);
        // Gets current folder's files and folders names and builds a map with them.
        if (lister.getItems().size() > 0) try {
            Vector vector = this.fileSystem.listFolder(this.destination).getItems();
            map = new HashMap(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                item = (FsItem)vector.elementAt(i);
                // Keys are lower-cased so names differing only in case count as a conflict; a
                // later entry with the same key replaces an earlier one.
                map.put(item.toString().toLowerCase(), item);
            }
        } catch (Throwable e) {} // Can fail (eg, permission denied to list root folder).
        // Folders.
        for (int i = 0; i < lister.getFolders().size(); i++) {
            if (!this.isRunning()) break; // Quits!
            // If the source folder was just created here within this single copy operation (because it came
            // from the same file system) it will be found in the copiedFolders array and thus it will be skipped.
            item = lister.getFolders().elementAt(i);
            // The file system must be the very same instance and the path must be one this job
            // created in the root folder.
            found = (item.getFileSystem() == this.fileSystem && this.copiedFolders.contains(item.getPathNamed()));
            // Let's create the folder if necessary.
            if (!found && this.isRunning()) {
                // This path is extended and shortened around the recursive call; it is later used
                // to report the location.
                path = item.getPath();
                // On a name conflict consult the conflict policy; a null name means "skip this folder".
                name = this.resolveName(false, item, item.getName(), map);
                // A folder is entered only if createDirectory returns true; otherwise its whole
                // content is skipped.
                if (name != null) try {
                    if (this.fileSystem.createDirectory(this.destination, name)) {
                        // Clone with old destination root path.
                        found = (this.destination.equals(this.rootDestination));
                        // Appends current source and destination folders.
                        path.append(item.getName());
                        // Whether this is the root is decided before this append, since afterwards
                        // destination points inside the new folder.
                        this.destination.append(name);
                        // Remember (new) folders created directly in current destination root folder.
                        if (found) this.copiedFolders.add(this.destination.clone());
                        // Updates task data.
                        this.setCurrentName(null);
                        this.setLocation(path);
                        this.setTotalBytes(1);
                        this.setDoneBytes(0);
                        this.notifyListener(true);
                        // Copy the current source folder content into the just created one.
                        try {
                            this.copyFolder(item.getFileSystem().listFolder(path));
                        } catch (Throwable e) {} // Can fail (eg, permission denied to list folder).
                        // Move back and restore old values.
                        this.destination.moveUp();
                        path.moveUp();
                        // Fixes the consumed name.
                        if (map != null) {
                            // Recording the created name lets later entries of this listing with
                            // the same name detect the conflict.
                            key = name.toLowerCase(); // Name can have been changed (eg, numbered) by 'resolveName'.
                            if (!map.containsKey(key)) // Only if not already there.
                                map.put(key, new FixedItem(true, this.fileSystem, this.destination, name, System.currentTimeMillis(), -1));
                        } // Fixes the map.
                        // Perhaps delete the source folder.
                        if (this.moveMode && this.isRunning()) try {
                            // Runs only if the job is still running after the folder content was
                            // processed; a failed delete is ignored.
                            item.getFileSystem().delete(item.getPath(), item.getName());
                        } catch (Throwable f) {} // Couldn't delete the source folder: ignore the error.
                        // Updates task data.
                        this.setCurrentName(null);
                        this.setLocation(path);
                        this.setTotalBytes(1);
                        this.setDoneBytes(0);
                        this.notifyListener(true);
                    } // If the destination folder was created.
                } catch (Throwable e) {} // Can fail (eg, permission denied to write).
            } // Creates the folder.
        } // Folders copy.
        // Files.
        long newSize; // Used in move mode to decide whether the source can be deleted.
        for (int i = 0; i < lister.getFiles().size(); i++) {
            if (!this.isRunning()) break; // Quits!
            item = lister.getFiles().elementAt(i);
            // On a name conflict consult the conflict policy; a null name means "skip this file".
            if (this.isRunning()) {
                // With a fixed newName the conflict map is not consulted, so the file is written
                // under that name even if it exists.
                name = (this.newName == null ? this.resolveName(true, item, item.getName(), map) : this.newName);
                if (name != null) {
                    // Same file system: copy through a temporary file.
                    if (item.getFileSystem() != this.fileSystem || !this.fileSystem.exists(this.destination)) {
                        // newSize is the byte count on success and -1 on failure or cancellation.
                        newSize = this.copyEntry(item, name); // Direct copy.
                    } else {
                        // Reached only when both sides are the same FileSystem instance and the
                        // destination folder exists.
                        newSize = this.copyViaTemp(item, name);
                    } // Copy the file.
                    // Success? Then fix the map: other entries could have the same name.
                    if (newSize >= 0 && map != null) {
                        // Skipped on failure, so a failed copy does not mark the name as taken.
                        key = name.toLowerCase(); // Name can have been changed (eg, numbered) by 'resolveName'.
                        if (!map.containsKey(key)) // Only if not already there.
                            map.put(key, new FixedItem(false, this.fileSystem, this.destination, name, System.currentTimeMillis(), newSize));
                    } // Fixes the map.
                    // Perhaps delete the source file.
                    if (newSize >= 0 && this.moveMode && this.isRunning()) try {
                        // The source is deleted only after a successful transfer and only if the
                        // job was not cancelled; a name resolved to null never gets here, so
                        // skipped entries are kept.
                        item.getFileSystem().delete(item.getPath(), item.getName());
                    } catch (Throwable e) {} // Couldn't delete the source file: ignore the error.
                } // If we have to copy / move the entry.
            } // If the thread is running.
        } // Files copy.
    } // Copies a folder (recursively).

    // Handles a name conflict between the source entry and an existing destination entry with the
    // same (lower-case) name. Returns the name to use, null to skip the entry.
    private final String resolveName(boolean newIsFile, FsItem source, String name, HashMap map) {
        String resolved;
        // No map or no entry with the same lower-case name means no conflict: the source name is
        // returned unchanged.
        if (map != null && map.containsKey(name.toLowerCase())) {
            boolean sameKind;
            FsItem item = (FsItem)map.get(name.toLowerCase());
            FsItem newItem = source.asItem();
            // sameKind also requires equal file and folder flags, so a file and a folder with
            // the same name never count as identical.
            if (item != null && newItem.equals(item)) sameKind = (newItem.isFile() == item.isFile() && newItem.isFolder() == item.isFolder());
               else sameKind = false;
            // In move mode identical entries are skipped without asking; because the name is null,
            // the source is not deleted either.
            if (this.moveMode && sameKind) return null; // Move mode and identical entries: skip.
            if (this.listener != null) {
                // Index 0 caches the choice for files, index 1 for folders.
                int kind = (newIsFile ? 0 : 1);
                it.medieval.library.task.ConflictPolicy choice = this.conflictActions[kind];
                if (choice == null) { // Not remembered yet: ask (blocking this task's thread).
                    ConflictQuery query = new ConflictQuery(source, item);
                    // The query's monitor is held across the callback and the wait, so this task's
                    // thread stays blocked until awaitChoice returns.
                    synchronized (query) {
                        this.listener.onConflict(query);
                        query.awaitChoice();
                    }
                    choice = query.getChoice();
                    // The choice is cached only when the query reports it as remembered; otherwise
                    // the next conflict of this kind asks again. A null choice matches no branch
                    // below, and the source name is used.
                    if (query.isRemembered()) this.conflictActions[kind] = choice;
                }
                if (choice == it.medieval.library.task.ConflictPolicy.RENAME) { // Both files (numbered).
                    // Numbers from 1 upward until the name is free in the map. With "a.txt" and
                    // "[1] a.txt" both present, this returns "[2] a.txt".
                    int n = 0;
                    do { // Finds the first free numbered name.
                        resolved = "[" + Integer.toString(++n) + "] " + name;
                    } while (map.containsKey(resolved.toLowerCase()));
                    return resolved;
                } else if (choice == it.medieval.library.task.ConflictPolicy.SKIP ||
                           (choice == it.medieval.library.task.ConflictPolicy.OVERWRITE && sameKind && newIsFile)) {
                    // OVERWRITE of an identical file is also treated as a skip.
                    return null; // Leave the existing entry untouched.
                } // Otherwise OVERWRITE: copy, replacing the destination.
            } else if (sameKind && newIsFile) return null; // Auto-policy: skip identical files.
        } // If the destination file/folder exists with the given name.
        return name; // Otherwise just use the source name as is.
    } // Resolves a destination name conflict.

    // Safe closing of stream 'c' (if not null): ignores errors.
    private final static void closeQuietly(Closeable c) {
        if (c != null) try {
            c.close();
        } catch (Throwable e) {} // Ignore the error.
    } // Closes a stream (if not null) ignoring any exception.

    // Copies the single 'source' entry into the destination file system with 'newName' name.
    private final long copyEntry(FsItem source, String newName) {
        FileName newFileName = new FileName(newName);
        InputStream in = null;
        OutputStream out = null;
        long read, size, totalSize;
        // The rename shortcut is tested on this item's file system rather than on the source's.
        FsItem item = source.asItem();
        // In case of 2 two local files, we can use the fast and safe rename method (of java.io.File class).
        if (this.moveMode && item.getFileSystem() instanceof LocalFileSystem &&
            this.fileSystem instanceof LocalFileSystem) try {
            // Sets status.
            this.setLocation(source.getPath());
            this.setCurrentName(newFileName);
            this.setDoneBytes(0);
            this.setTotalBytes(-1);
            this.notifyListener(true);
            // Let's use the java.io.File's rename, which is safe and fast too.
            File fileA = new File(item.getPath().toString(), item.getName());
            File fileB = new File(this.destination.toString(), newName);
            // The returned length is the moved file's size, the same meaning as the byte count of
            // a stream copy.
            if (fileA.renameTo(fileB)) return fileB.length();
            // else some error occurred: let's go on with the copy compatibility mode.
        } catch (Throwable e) {} // Ignore errors: let's go on with the copy compatibility mode.
        try {
            // Both streams are closed in the finally block, including when the second open throws.
            out = this.fileSystem.openWrite(this.destination, newFileName, source.getFormat(), source.getSize(), source.getLastModified());
            in = source.getFileSystem().openInput(source.getPath(), source.getFileName(), source.getSize());
            size = source.getSize(); // 0 for folders and unknown file sizes.
            // With no usable size, available() is only an estimate of the total shown as progress.
            totalSize = (size <= 0 ? in.available() : size);
            read = 0L;
            // Sets status.
            this.setLocation(source.getPath());
            this.setCurrentName(newFileName);
            this.setDoneBytes(0);
            this.setTotalBytes(totalSize);
            this.notifyListener(true);
            // Cancellation ends the loop early; the method then returns -1 although part of the
            // data was written.
            while (this.isRunning()) {
                size = in.read(this.buffer);
                if (size <= 0) break;
                out.write(this.buffer, 0, (int)size);
                read += size;
                this.setDoneBytes(read);
                this.notifyListener(false);
            } // Copies a file.
            out.flush();
            // We copied a file to the local file system: let's notify MediaStore that a new file was added.
            if (this.fileSystem == LocalFileSystem.getInstance())
                MediaScanner.scan((new File(this.destination.toString(), newName)).toString());
            // -1 on cancellation makes the caller neither record the name nor delete the source.
            return (this.isRunning() ? read : -1);
        } catch (Throwable e) { // Ignore errors (eg, permission denied).
            return -1;
        } finally {
            CopyJob.closeQuietly(out);
            CopyJob.closeQuietly(in);
        }
    } // Copies a single entry.

    // Copies a file by means of a temporary file.
    private final long copyViaTemp(FsItem source, String newName) {
        FileName newFileName = new FileName(newName);
        InputStream ins = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        OutputStream out = null;
        File temp;
        long read, size, written, result;
        // Creates a new (empty) temporary file.
        try {
            read = 0;
            // deleteOnExit is a fallback in case one of the explicit deletes below does not run or
            // fails.
            temp = File.createTempFile("dualfm", ".temp");
            if (!temp.exists()) temp.createNewFile();
            temp.deleteOnExit();
        } catch (Throwable e) {
            return -1; // Can fail due IO error or when the file already exists.
        }
        // Writes current 'source' into the temporary file.
        try {
            fos = new FileOutputStream(temp);
            ins = source.getFileSystem().openInput(source.getPath(), source.getFileName(), source.getSize());
            size = 0L;
            // Sets status.
            this.setCurrentName(newFileName);
            this.setLocation(source.getPath());
            this.setDoneBytes(size);
            size = source.getSize();  // 0 for folders and unknown file sizes.
            if (size <= 0) size = ins.available();
            // The total is doubled because every byte is read once into the temporary file and
            // once out of it. A 1000-byte source gives a total of 2000.
            this.setTotalBytes(size > 0 ? size << 1 : -1); // The data is read and written twice.
            this.notifyListener(true);
            while (this.isRunning()) {
                size = ins.read(this.buffer);
                if (size <= 0) break;
                fos.write(this.buffer, 0, (int)size);
                read += size;
                this.setDoneBytes(read);
                this.notifyListener(false);
            } // Copies a file.
            // read keeps growing through both phases, so progress runs from 0 to twice the size.
            fos.flush();
        } catch (Throwable e) {
            CopyJob.closeQuietly(fos);
            CopyJob.closeQuietly(ins);
            try {
                temp.delete();
            } catch (Throwable f) {} // Not so important...
            return -1;
        }
        // The temporary file is closed before it is reopened for reading.
        CopyJob.closeQuietly(fos);
        CopyJob.closeQuietly(ins);
        // Cancellation between the two phases still removes the temporary file.
        if (!this.isRunning()) {
            try {
                temp.delete();
            } catch (Throwable e) {} // Not so important...
            return -1; // Quits... but after deleting the temp file...
        }
        // Let's copy the temporary file into the destination.
        try {
            // The destination is opened only after the whole source has been read into the
            // temporary file.
            out = this.fileSystem.openWrite(this.destination, newFileName, source.getFormat(), source.getSize(), source.getLastModified());
            fis = new FileInputStream(temp);
            // written counts only this phase and is what the method returns as the copied size.
            written = 0L;
            while (this.isRunning()) {
                size = fis.read(this.buffer);
                if (size <= 0) break;
                out.write(this.buffer, 0, (int)size);
                written += size;
                read += size;
                this.setDoneBytes(read);
                this.notifyListener(false);
            } // Copies a file.
            out.flush();
        } catch (Throwable e) {
            // Ignore errors (eg, permission denied).
            CopyJob.closeQuietly(out);
            CopyJob.closeQuietly(fis);
            try {
                temp.delete();
            } catch (Throwable f) {} // Not so important...
            return -1;
        }
        CopyJob.closeQuietly(out);
        CopyJob.closeQuietly(fis);
        result = (this.isRunning() ? written : -1);
        // All done: we don't need the temporary file anymore.
        try {
            temp.delete();
        } catch (Throwable e) {} // Not so important...
        return result;
    } // Copies to new file by means of a temporary file.

} // CopyJob class.
