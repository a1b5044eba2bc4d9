/*
 * Writes a TAR archive to a file one entry at a time. open must come first, because it creates the
 * stream that createEntry and close both use. Each createEntry writes the entry header and returns
 * a TarRecordWriter on the same stream for the entry's data. That writer must be closed, which
 * pads the data to its block boundary, before the next entry begins. close appends two zero blocks
 * to mark the end of the archive and then closes the file.
 */
package it.medieval.library.archive.tar;

import it.medieval.library.archive.api.ArchiveWriter;
import it.medieval.library.archive.api.EntryWriter;
import it.medieval.library.gzip.GZipWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * The class {@code TarArchiver} implements the TAR archives writer infrastructure methods:
 * allows writing TAR archives.
 *
 * @see ArchiveWriter
 * @see EntryWriter
 * @see TarRecordWriter
 */
public final class TarArchiver implements ArchiveWriter {

    private File archiveFile;
    private OutputStream outStream;
    /**
     * Passed to every header write; the public constructor sets it once per archiver, and the
     * package constructor leaves it 0.
     */
    private int randomId = 0;


    TarArchiver() {
    }

    /**
     * Builds an instance of this class.
     *
     * @param toCreate a {@code File} reference to the TAR archive that will be created
     *                 with this {@code TarArchiver}
     */
    public TarArchiver(final File toCreate) {
        archiveFile = toCreate;
        randomId = Math.abs(new Random().nextInt());
    }

    /* Arrotonda al multiplo successivo di un blocco TAR (512 bytes) */
    public static long roundUpToBlock(final long value) {
        // Rounds up to the next multiple of 512. Example: 1000 gives diff 488 and returns 1024,
        // while 1024 and 0 come back unchanged.
        final long diff = value % 512L;
        return value + ((diff != 0) ? (512L - diff) : 0);
    }

    @Override
    public final EntryWriter createEntry(final String name, final String password, final long size, final long modified, final int method,
            final int level) throws IOException {
        final String stripped = GZipWriter.stripLeadingSlashes(name);
        // Only a name ending in '/' with size 0 becomes a directory entry (type '5'); anything
        // else is written as a regular file (type '0').
        final boolean isDir = (stripped.endsWith("/") && size == 0);

        final TarHeader mainHeader = new TarHeader();
        mainHeader.typeFlag = isDir ? '5' : '0';
        mainHeader.name = stripped;
        // Octal 0600 gives read and write to the owner only.
        mainHeader.mode = 0600;
        mainHeader.realSize = size;
        mainHeader.size = size;
        // The record writer gets paddedSize so that its close can fill the gap up to the block
        // boundary.
        mainHeader.paddedSize = roundUpToBlock(size);
        mainHeader.modifiedTime = modified;
        mainHeader.writeTo(outStream, randomId);

        return new TarRecordWriter(outStream, mainHeader.paddedSize);
    }

    @Override
    public final void open() throws FileNotFoundException {
        outStream = new FileOutputStream(archiveFile, false);
    }

    @Override
    public final void close() throws IOException {
        /* Scrive due blocchi nulli per indicare la fine dell'archivio! */
        try {
            // The finally block closes the file even when writing the end blocks or flushing
            // fails.
            for(int n = 0; n < 2; n++) {
                outStream.write(TarRecordWriter.zeroBlock);
            }
            outStream.flush();
        } finally {
            outStream.close();
        }
    }
}
