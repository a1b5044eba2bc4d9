package it.medieval.library.task;

import it.medieval.library.archive.api.Crc32;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.tar.TarEntryInfo;
import it.medieval.library.zip.archive.ZipEntryInfo;
import it.medieval.library.fs.FileName;
import it.medieval.library.archive.ArchiveReader;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Verification task for archives. It reads every entry of an {@link ArchiveReader} object and
 * checks its CRC32 and size; the errors found are collected in a text report.
 */
public final class ArchiveVerifier extends Task {
    
    private final ArchiveReader archive;      // Archive to be tested.
    private final StringBuilder report;       // Error report.
    private final byte[] buffer;              // Entry bytes buffer.
    
    private int errorCount;                   // Errors count.
    private long entryBytes;                  // Bytes read from the current entry.
    private long entrySize;                   // Size of the current entry.
    private long entryIndex;                  // Current archive entry index.
    private long entryCount;                  // Archive entry count.

    /**
     * Constructor.
     * @param archive the {@link ArchiveReader} object that refers to the (already opened) 
     *     archive to test.
     */
    public ArchiveVerifier(ArchiveReader archive) {
        super();
        this.archive = archive;
        this.report = new StringBuilder();
        // Entries are read in chunks of this size; the CRC32 and the byte count are updated per
        // chunk.
        this.buffer = new byte[32768]; // 32KB buffer size for read operations.
    } // Constructs this object.
    
    // ADDS AN ERROR TO THE REPORT
    private final void appendError(EntryInfo entry, String message) {
        if (this.report.length() > 0) this.report.append("\n\n");
        this.report.append(entry.name);
        this.report.append(":\n");
        this.report.append(message);
        // The error count is shown as the task status for each entry.
        this.errorCount ++;
    } // Appends an error to the report.
    
    // Safe closing of stream 'c' (if not null): ignores errors.
    private final static void closeQuietly(Closeable c) {
        if (c != null) try {
            c.close();
        } catch(Throwable e) {} // Ignore the error.
    } // Closes a stream (if not null) ignoring any exception.
    
    // Sets the packed progress and notifies the listener.
    private final void reportProgress(boolean force) {
        // Packs two values into one long: the entry index in the low 20 bits and the bytes read
        // above them. Index 3 with 4096 bytes gives 3 | (4096 << 20) = 4294967299. Indices of
        // 1048576 or more wrap in the low field.
        this.setDoneBytes((this.entryIndex & 0xFFFFFL) | (this.entryBytes << 20));
        this.setTotalBytes((this.entryCount & 0xFFFFFL) | (this.entrySize << 20));
        this.notifyListener(force);
    } // Sets the packed progress and notifies the listener.
    
    /**
     * Returns current report. If there was no errors, null is returned, otherwise an english text report.
     * @return the current report.
     */
    public final String getReport() {
        // Null means no error was recorded, not that the check finished.
        return (this.report.length() == 0 ? null : this.report.toString());
    } // Returns current report.

    /**
     * Starts the task.
     * @param listener the {@link Listener} object that will get notification events.
     * @return true if the task started successfully; false otherwise.
     */
    @Override
    public final boolean start(Listener listener) {
        if (super.start(listener)) {
            EntryInfo item;
            long read;
            InputStream in;
            long size;
            Crc32 crc32;
            int value;
            String s;
            // We must read all the entries of the archive, sequentially!
            this.entryCount = this.archive.getEntryCount();
            // entryIndex is a field so that reportProgress can report it while the loop runs.
            for (this.entryIndex = 0; (this.entryIndex < this.entryCount && this.isRunning()); this.entryIndex ++) {
                item = this.archive.getEntry((int)this.entryIndex);
                if (item != null) {
                    // Gets the file name without the path.
                    s = item.name;
                    value = s.lastIndexOf('/');
                    if (value != -1) s = s.substring(value + 1);
                    // Initialize current entry job data.
                    this.entryBytes = 0;
                    // item.uncompressedSize holds the expected entry length here; it is compared with the
                    // bytes actually read.
                    this.entrySize = item.uncompressedSize;
                    // Sets status.
                    this.setStatus(Integer.toString(this.errorCount));
                    this.setCurrentName(new FileName(s));
                    this.reportProgress(true);
                    // Verify current archive entry.
                    in = null;
                    if (this.isRunning()) try {
                        crc32 = new Crc32((byte) 0);
                        in = this.archive.openEntryStream(item.name);
                        // An entry with no stream and all fields zero is not read or checked.
                        if (in != null || item.crc != 0 || item.compressedSize > 0 || item.uncompressedSize > 0) {
                            // Normal files.
                            size = 0;
                            while (this.isRunning()) {
                                // Reads up to 32KB of data from the input stream.
                                read = in.read(this.buffer);
                                if (read <= 0) break;
                                // Updates CRC32 and total size.
                                crc32.update(this.buffer, 0, (int)read);
                                size += read;
                                this.entryBytes += read;
                                // Notifies after every chunk, with false as the force flag.
                                this.reportProgress(false);
                            } // Reads entry's bytes.
                            if (this.isRunning()) {
                                // Checked only if reading was not cancelled. For TarEntryInfo and
                                // AE-2 zip entries the value is compared with itself, so only the
                                // size check can fail; for other entries item.crc holds the
                                // expected CRC32.
                                value = (int)crc32.getValue();
                                // Tar entries and AE-2 entries (AES, which store no CRC32) skip the CRC32 check.
                                if ((item instanceof TarEntryInfo || (item instanceof ZipEntryInfo && ((ZipEntryInfo)item).aesStrength == 2) ? value : item.crc) != value) this.appendError(item, "Wrong CRC32!");
                                else if (item.uncompressedSize != size) this.appendError(item, "Wrong size!");
                            } // Ok.
                        } // Normal files.
                    } catch (Throwable e) { // Can fail for various reasons (eg, IO exceptions).
                        // The exception text becomes the error message for this entry, and the
                        // loop goes on with the next one.
                        this.appendError(item, e.toString());
                    } finally {
                        ArchiveVerifier.closeQuietly(in);
                    } // Tests.
                } // If current entry is not null.
            } // Tests all archive entries.
            // True even when errors were found; they are read through getReport().
            return true;
        } else return false; // Task already started or other problems.
    } // Starts the task.

} // ArchiveVerifier class.
