/*
 * Passes one entry's data straight to the archive stream and counts the bytes, so that close can
 * fill the last 512-byte block with zeros. The stream belongs to TarArchiver and is only flushed
 * here, never closed.
 */
package it.medieval.library.archive.tar;

import it.medieval.library.archive.api.EntryWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The class {@code TarRecordWriter} implements (private to this package) methods to write a single file entry
 * into a Tar archive stream.
 *
 * @see EntryWriter
 * @see TarArchiver
 */
final class TarRecordWriter implements EntryWriter {

    /* Zero Block per riempimenti */
    protected static final byte[] zeroBlock = new byte[512];

    private final OutputStream out;
    private final long size;
    private int bytesWritten;


    /**
     * Builds an instance of the TAR record writer for a single file. A single {@code TarRecordWriter} is created
     * for each file contained in the TAR archive.
     *
     * @param out  the tar {@code OutputStream}
     * @param size the file size in bytes, filled to 512 bytes blocks.
     * @see TarArchiver
     */
    public TarRecordWriter(final OutputStream out, final long size) {
        this.out = out;
        this.size = size;
    }

    @Override
    public final void close() throws IOException {
        // size is the block-rounded size, so the difference is the padding. Example: 1000 bytes
        // written against 1024 leaves 24 zero bytes to write. A gap of 0, or of 512 or more,
        // writes nothing.
        int missingPadding = (int) size - bytesWritten;
        if(missingPadding > 0 && missingPadding < 512) {
            out.write(zeroBlock, 0, missingPadding);
        }
        out.flush();
    }

    @Override
    public final void write(final byte[] data, final int count) throws IOException {
        out.write(data, 0, count);
        bytesWritten += count;
    }
}
