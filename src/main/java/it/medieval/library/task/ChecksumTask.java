/*
 * Computes an MD5 and CRC32 checksum of one file, or, for a folder, counts the files and
 * subfolders beneath it and sums their sizes. start does the work on the calling thread once
 * Task.start has set the running flag and listener, and polls isRunning throughout so cancel from
 * another thread stops it. Results travel only through Task's state: hex strings in detail and
 * current name for a file, packed counts as total bytes and the summed size as done bytes for a
 * folder. Status null means busy, empty means finished, "none" means failure.
 */
package it.medieval.library.task;

import it.medieval.library.zip.archive.AesInputStream;
import it.medieval.library.zip.archive.ZipReader;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * @class ChecksumTask
 */
public final class ChecksumTask extends Task
{
    /** The entry to process. */
    public  final FsItem       entry;
    /** The flag indicating that the entry is a file. */
    public  final boolean      isFile;
    /** The flag indicating that the entry is a folder. */
    public  final boolean      isDir;
    /** The total size. */
    private long               totalSize;
    /** The bytes read, counted in units of 256 per chunk. */
    private long               bytesRead;
    /** The number of files. */
    private long               fileCount;
    /** The number of folders. */
    private long               dirCount;

    //---------------------------------------------------------------------------
    // ChecksumTask.ChecksumTask
    //---------------------------------------------------------------------------
    public ChecksumTask(FsItem item)
    {
        this.entry = item;
        // isFile follows isFile() and isDir follows isFolder(); a null item leaves both false
        // and start does no work.
        this.isFile = ((item != null) ? item.isFile() : false);
        this.isDir = ((item != null) ? item.isFolder() : false);
        return;
    }

    //---------------------------------------------------------------------------
    // ChecksumTask.publish
    //---------------------------------------------------------------------------
    private final void publish()
    {
        /* Folder count in the high half, file count in the low half */
        this.setTotalBytes((this.dirCount << 32) | this.fileCount);
        this.setDoneBytes(this.totalSize);
        // While status is null, as during the walk, each publish goes through the 250ms and 1s
        // throttle.
        this.notifyListener(this.getStatus() != null);
        return;
    }

    //---------------------------------------------------------------------------
    // ChecksumTask.walk
    //---------------------------------------------------------------------------
    private final void walk(FsItem folder)
    {
        if (this.isRunning())
        {
            DirectoryListing listing = null;

            try
            {
                // Listing uses the full path including the folder's own name; any failure leaves
                // listing null and the folder is skipped without being reported.
                listing = folder.getFileSystem().listFolder(folder.getPathNamed());
            }
            catch (Throwable e)
            {
            }
            if ((listing != null) && this.isRunning())
            {
                /* Files first, then folders */
                for (FsItem file : listing.getFiles())
                {
                    try
                    {
                         // The file is counted before the running check, so the one in hand when
                         // cancel arrives is still counted.
                         this.fileCount++;
                         if (this.isRunning())
                         {
                             final long size = file.getSize();

                             if (size > 0)
                             {
                                 this.totalSize += size;
                             }
                         }
                         else
                         {
                             break;
                         }
                    }
                    catch (Throwable e)
                    {
                    }
                }
                if (this.isRunning())
                {
                    // Publishing after each folder's files and before its subfolders lets the
                    // listener see the counts grow folder by folder.
                    this.publish();
                    for (FsItem subdir : listing.getFolders())
                    {
                        // dirCount counts subfolders only, never the starting folder: a folder
                        // with two empty subfolders ends with dirCount 2. After cancel the
                        // remaining subfolders are still counted, but walk returns at once for
                        // each.
                        this.dirCount++;
                        walk(subdir);
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // ChecksumTask.start
    //---------------------------------------------------------------------------
    @Override
    public final boolean start(Listener listener)
    {
        if (super.start(listener) == true)
        {
            // A null entry, or one that is neither file nor folder, still returns true but sets no
            // status and sends no notification.
            if ((this.entry != null) && (this.isFile || this.isDir))
            {
                if (this.isDir)
                {
                    // Status null means in progress; the empty status afterwards makes the closing
                    // publish a forced notification.
                    this.setStatus(null);
                    // The whole tree walk happens here, so start does not return until it ends or
                    // is cancelled.
                    walk(this.entry);
                    this.setStatus("");
                    this.publish();
                }
                else if (this.isFile)
                {
                    this.setStatus(null);
                    final FsItem item = this.entry;
                    if (isRunning())
                    {
                        InputStream stream = null;

                        try
                        {
                            // If MD5 is unavailable getInstance throws, which the catch below
                            // turns into status "none".
                            final MessageDigest digest = MessageDigest.getInstance("MD5");
                            final byte[]        buf    = new byte[16384];
                            final FileSystem    fs     = item.getFileSystem();
                            final CRC32         crc32  = new CRC32();
                            int                 read   = 0;

                            if (this.isRunning())
                            {
                                stream = fs.openInput(item.getPath(), item.getFileName(), item.getSize());
                                while (this.isRunning())
                                {
                                    read = stream.read(buf);
                                    // A read of -1 at end of stream, or of 0, ends the loop.
                                    if (read <= 0)
                                    {
                                        break;
                                    }
                                    digest.update(buf, 0, read);
                                    crc32.update(buf, 0, read);
                                    // bytesRead is in units of 256 bytes and drops each chunk's
                                    // remainder: a full 16384-byte read adds 64, a 1000-byte read
                                    // adds 3.
                                    this.bytesRead += ((long)read) >>> 8;
                                    this.setDoneBytes(this.bytesRead);
                                    // Unforced, so during the read the listener hears at most
                                    // every 250ms and 1s.
                                    this.notifyListener(false);
                                }
                            }
                            else
                            {
                                stream = null;
                            }
                            // If cancelled during the read, no checksum is published and no final
                            // notification is sent.
                            if (this.isRunning())
                            {
                                // Only a stream wrapping an AesInputStream supplies the second
                                // lines; otherwise storedCode and computedCode stay empty.
                                AesInputStream aes = ((AesInputStream)ZipReader.findWrappedStream(stream, AesInputStream.class));
                                String storedCode = "";
                                String computedCode = "";

                                if (aes != null)
                                {
                                    storedCode = Progress.bytesToHex(aes.getStoredAuthCode());
                                    computedCode = Progress.bytesToHex(aes.getComputedAuthCode());
                                }
                                // digest() finishes the MD5 over everything read; bytesToHex gives
                                // two lowercase hex digits per byte, 32 characters for the 16-byte
                                // MD5.
                                final String md5 = Progress.bytesToHex(digest.digest());
                                // formatHex keeps the low 32 bits as 8 hex digits, most
                                // significant first: 0x1A2B3C4D becomes "1a2b3c4d".
                                final String crc = Progress.formatHex(crc32.getValue());

                                // Detail holds the CRC32 hex then storedCode; the current name holds
                                // the MD5 hex then computedCode, each on its own line.
                                this.setDetail (new FileName(crc + '\n' + storedCode));
                                this.setCurrentName(new FileName(md5 + '\n' + computedCode));
                                this.setStatus("");
                                this.notifyListener(true);
                            }
                        }
                        catch (Throwable exc)
                        {
                            // Any failure, including opening or reading the stream, sets "none"
                            // and forces a notification; detail and current name keep whatever
                            // they held.
                            this.setStatus("none");
                            this.notifyListener(true);
                        }
                        finally
                        {
                            // stream stays null when opening failed or was skipped, so only an
                            // opened stream is closed; errors from close are ignored.
                            if (stream != null)
                            {
                                try
                                {
                                    stream.close();
                                }
                                catch (Throwable e)
                                {
                                }
                            }
                        }
                    }
                }
            }
            // true means only that this call ran; success or failure of the work is reported
            // through the status.
            return true;
        }
        return false;
    }
}
