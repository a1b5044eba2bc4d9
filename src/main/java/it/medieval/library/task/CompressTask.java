/*
 * Builds one archive file from a listing of items. The constructor fixes the output file, adding a
 * "[n] " prefix until the name is free in the target folder, and creates the Tar, GZip or Zip
 * writer for the requested type; nothing is written yet. start opens the writer and walks the
 * listing depth-first, folders before files. During the walk, workPath is the entry path inside
 * the archive, and progress goes out through the Task setters and notifyListener. start then sends
 * a final forced notification and closes the writer. Any entry that fails sets failed, which makes
 * start return false at the end while the other entries are still written.
 */
package it.medieval.library.task;

import it.medieval.dualfm.ArchiveRequest;
import it.medieval.library.archive.api.ArchiveWriter;
import it.medieval.library.archive.api.EntryWriter;
import it.medieval.library.gzip.GZipWriter;
import it.medieval.library.archive.tar.TarArchiver;
import it.medieval.library.zip.archive.ZipWriter;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.local.LocalFileSystem;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

/**
 * @class CompressTask
 *
 * Long-running worker that writes the entries of a listing into a
 * new archive file. Holds: the source listing, the
 * {@code ArchiveRequest} (name, password, type, mode, level), the
 * output file (numbered when the name is already taken), a reusable
 * copy buffer, and the archive writer.
 *
 * @see <Listener>
 */
public final class CompressTask extends Task
{
    /**
     * The password goes into every entry. Mode and level reach only file entries, and folder
     * entries get 0 for both.
     */
    private final ArchiveRequest  request;
    /** The entries to write. */
    private final DirectoryListing          listing;
    /**
     * Shared by the whole recursive walk, so every append must be undone by a moveUp before the
     * next sibling is handled.
     */
    private final VfsPath         workPath;
    /**
     * Shared by all entries, so the copy loop must never run on two threads at once.
     */
    private final byte[]          buffer;
    /**
     * Chosen once in the constructor; the writer targets it and getOutputName reports its name.
     */
    private final File            outputFile;
    /**
     * Null for an unknown type; every use of it sits inside a try that catches Throwable.
     */
    private final ArchiveWriter   writer;
    private final VfsPath         outputParent;
    private final String          outputName;
    /** Set when a file could not be read or written into the archive. */
    private boolean               failed;

    //---------------------------------------------------------------------------
    // CompressTask.CompressTask
    //---------------------------------------------------------------------------
    public CompressTask
    (
        final DirectoryListing root,
        final ArchiveRequest    req,
        final FileSystem        fileSystem,
        final VfsPath           path
    )
    {
        this.request = req;
        this.listing = root;
        // workPath is the path inside the archive; it grows by one name per folder level and
        // shrinks on the way back.
        this.workPath = new VfsPath();
        // One 32 KiB copy buffer is reused for every entry.
        this.buffer = new byte[32768];

        // The folder that getRealPath returns for path; its string form is the parent of the
        // output file.
        final VfsPath parent = fileSystem.getRealPath(path);
        // Starts at -1 so the first pass tries the plain name; later passes add a prefix, e.g. the
        // third try is "[2] name".
        int attempts = -1;
        String name = null;
        File file = null;

        do
        {
            attempts++;
            name = (attempts > 0) ? ("[" + Integer.toString(attempts) + "] " + req.name) : req.name;
            // Existence is checked through java.io.File on the parent's string form, whatever file
            // system fileSystem is.
            file = new File(parent.toString(), name);
        }
        while (file.exists() == true);

        this.outputFile = file;

        // Any other type leaves writer null; start then fails inside its try and returns false.
        switch (req.type)
        {
        case Tar:
            // Writers are only constructed here; open is called later, in start.
            this.writer = new TarArchiver(this.outputFile);
            break;

        case GZip:
            this.writer = new GZipWriter(this.outputFile);
            break;

        case Zip:
            this.writer = new ZipWriter(this.outputFile);
            break;

        default:
            this.writer = null;
            break;
        }
        // Kept so compressEntry can recognise the output file in the listing and skip it.
        this.outputParent = new VfsPath(outputFile.getParent());
        this.outputName   = this.outputFile.getName();
    }

    //---------------------------------------------------------------------------
    // CompressTask.closeEntry
    //---------------------------------------------------------------------------
    private static final void closeEntry(EntryWriter out)
    {
        // Null means createEntry never returned. Close errors are swallowed so that cleanup cannot
        // hide the entry's own result.
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    //---------------------------------------------------------------------------
    // CompressTask.closeQuietly
    //---------------------------------------------------------------------------
    private static final void closeQuietly(Closeable c)
    {
        // Used for the input stream, which is still null when openInput was not reached.
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    /**
     * Walk the listing recursively and write each node into the output
     * @param listing the tree or subtree
     */
    //---------------------------------------------------------------------------
    // CompressTask.compressAll
    //---------------------------------------------------------------------------
    private final void compressAll(DirectoryListing listing)
    {
        // At each level folders are written before files; cancel stops both loops.
        for (FsItem entry : listing.getFolders())
        {
            if (!this.isRunning())
            {
                break;
            }
            if (this.isRunning())
            {
                // folderPath is the folder's full source path, extended in place with its name.
                final VfsPath folderPath = entry.getPath();

                folderPath.append(entry.getName());
                try
                {
                    // Appended before the sub-listing is read, so progress and the names of nested
                    // entries include this folder.
                    this.workPath.append(entry.getName());
                    this.setCurrentName(null);
                    this.setLocation    (this.workPath);
                    // Total 1 and done 0, with a forced notification, for each folder entered and
                    // left.
                    this.setTotalBytes  (1);
                    this.setDoneBytes   (0);
                    this.notifyListener (true);
                    // Errors inside a folder leave failed unchanged, because only compressEntry
                    // sets it; the walk simply goes on with the next folder.
                    try
                    {
                        // Listed through the item's own file system, so sub-folders come from the
                        // same source as the item.
                        final DirectoryListing subDir = entry.getFileSystem().listFolder(folderPath);

                        // An empty folder gets an entry of size 0 and mode 0 in Zip and Tar only;
                        // GZip writes nothing for it.
                        if (subDir.isEmpty())
                        {
                            // Empty folders get an entry of their own in Zip and Tar
                            if ((this.request.type == ArchiveType.Zip) || (this.request.type == ArchiveType.Tar))
                            {
                                EntryWriter out = null;

                                try
                                {
                                    // The entry name is workPath itself; no separator is added
                                    // here.
                                    out = this.writer.createEntry(this.workPath.toString(), this.request.password, 0, entry.getLastModified(), 0, 0);
                                }
                                finally
                                {
                                    // Closed straight after creation, so the folder entry carries
                                    // no data.
                                    closeEntry(out);
                                }
                            }
                        }
                        else
                        {
                            // Recursion depth equals the nesting depth of the folders, and every
                            // level uses the same workPath and buffer.
                            compressAll(subDir);
                        }
                    }
                    catch (Throwable exc)
                    {
                    }
                    // Runs even when listing or writing the subfolder failed, so workPath goes
                    // back to this level.
                    this.workPath.moveUp();
                    this.setCurrentName(null);
                    this.setLocation    (this.workPath);
                    this.setTotalBytes  (1);
                    this.setDoneBytes   (0);
                    this.notifyListener (true);
                }
                catch (Throwable exc)
                {
                }
            }
        }
        // Files are written after all sub-folders of this level, when moveUp has brought workPath
        // back to this level.
        for (FsItem entry : listing.getFiles())
        {
            if (!this.isRunning())
            {
                break;
            }
            // The result is ignored here; failures are recorded in failed instead.
            this.compressEntry(entry);
        }
        return;
    }

    //---------------------------------------------------------------------------
    // CompressTask.compressEntry
    //---------------------------------------------------------------------------
    private final boolean compressEntry(final FsItem entry)
    {
        if (!isRunning())
        {
            return false;
        }

        final FsItem source = entry.asItem();

        /* Skip the archive being written */
        if ((source.getFileSystem() == LocalFileSystem.getInstance()) && source.getPath().equals(this.outputParent) && source.getName().equals(this.outputName))
        {
            // Returning here skips the item without setting failed, so the archive never contains
            // itself.
            return false;
        }

        final FileName filename = entry.getFileName();
        InputStream stream = null;
        EntryWriter out    = null;

        try
        {
            // The size is read once and used both as the declared entry length and as the length
            // given to openInput.
            final long length = entry.getSize();

            // The entry name is workPath plus the file name; request.mode goes in the high 16 bits
            // of the attribute, with 8 in the low bits.
            out = writer.createEntry(this.workPath.toString() + filename, this.request.password, length, entry.getLastModified(), (this.request.mode << 16) | 8, this.request.level);
            stream = entry.getFileSystem().openInput(entry.getPath(), entry.getFileName(), length);

            long    done     = 0;
            long    read     = 0;
            long    size     = 0;

            // When the length is not positive, available() supplies the total for progress.
            size = (length > 0) ? (length) : (stream.available());
            // A forced notification for each file, with done set to 0 and total set, before any
            // byte is copied.
            this.setCurrentName (filename);
            this.setLocation    (this.workPath);
            this.setDoneBytes   (0);
            this.setTotalBytes  (size);
            this.notifyListener (true);
            // Copies until end of stream or cancel, adding each chunk to done.
            while (this.isRunning())
            {
                 read = stream.read(this.buffer);
                 // Stops at end of stream (-1) and also on a read of 0 bytes.
                 if (read <= 0)
                 {
                     break;
                 }
                // read is at most 32768, the buffer size, so the cast to int is exact; the chunk
                // is written from offset 0.
                out.write(this.buffer, (int)read);
                done += read;
                this.setDoneBytes(done);
                // An unforced notification, unlike the forced ones at the start of each file and
                // folder.
                this.notifyListener(false);
            }
            if (!isRunning())
            {
                // A cancelled copy reports false; the partial entry is still closed in finally.
                return false;
            }
        }
        catch (Throwable exc)
        {
            // Any failure in creating the entry, opening the input, reading or writing marks the
            // whole task failed, but the walk continues with the next item.
            this.failed = true;
            return false;
        }
        finally
        {
            // Entry and stream are closed on every path, entry first.
            closeEntry(out);
            closeQuietly(stream);
        }
        return true;
    }

    /**
     * Retrieve the name of the output file.
     * @return the file name.
     */
    //---------------------------------------------------------------------------
    // CompressTask.getOutputName
    //---------------------------------------------------------------------------
    public final String getOutputName()
    {
        // The name may carry the [n] prefix added when the plain name was taken.
        return this.outputFile.getName();
    }

    /** Start the operation.
     * @param listener the observer to use
     * @return true on success else false
     */
    //---------------------------------------------------------------------------
    // CompressTask.start
    //---------------------------------------------------------------------------
    @Override
    public final boolean start(Listener listener)
    {
        // When super.start refuses, nothing is opened or written.
        if (super.start(listener) == false)
        {
            return false;
        }
        // Status is null while writing; the empty status at the end marks completion.
        this.setStatus(null);
        try
        {
            this.writer.open();
            // Errors for single items are caught inside compressAll, so they reach the catch below
            // only when thrown outside those try blocks.
            this.compressAll(this.listing);
        }
        catch (Throwable exc)
        {
            // An open or write failure closes the writer and returns false without a final
            // notification.
            try
            {
                this.writer.close();
            }
            catch (Throwable ignored)
            {
            }
            return false;
        }
        // A cancelled walk also gets here, so the completion report and the writer close happen
        // after a cancel too, and the result depends only on failed.
        this.setStatus      ("");
        this.setCurrentName (null);
        // Location and amounts are cleared before the closing forced notification.
        this.setLocation    (null);
        this.setTotalBytes  (0);
        this.setDoneBytes   (0);
        this.notifyListener (true);
        // Finish the archive.
        try
        {
            // Closing the writer finishes the archive; a failure here, or a file that could not be
            // written, returns false after completion was already reported.
            this.writer.close();
            // Example: if one file could not be read and close succeeds, the result is still
            // false.
            return !this.failed;
        }
        catch (Throwable e)
        {
        }
        return false;
    }
}
