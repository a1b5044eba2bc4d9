package it.medieval.library.gzip;

import it.medieval.library.archive.api.Crc32;
import it.medieval.library.archive.api.EntryWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Writes a raw deflated data chunk followed by its crc and size. */
final class DeflaterWriter implements EntryWriter {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** The output stream where we do write compressed entry data from memory to. */
	private final OutputStream		  output;

	/** CRC32 computing utility. */
	private final Crc32				  crc				  = new Crc32((byte) 0);

	/** Raw deflater compression engine, used to compress the entry data. */
	private final Deflater			  deflater;

	/** Stream that compresses the entry data through the deflater. */
	private final DeflaterOutputStream deflaterStream;

// *************************************************************************************************
// * PUBLIC METHODS
// *************************************************************************************************

    /** Initializes the compression engine. */
    public DeflaterWriter(OutputStream output, int level) {
		// Initialize object references
    	this.output = output;

        // The true flag gives raw deflate without zlib header or trailer. GZipWriter writes the
        // gzip header itself, and close writes the trailer.
        this.deflater = new Deflater(level, true);
        this.deflaterStream = new DeflaterOutputStream(this.output, this.deflater);
    }

	/**
	 * finish must run before getTotalIn so the count covers all input, and the trailer must follow
	 * the last compressed byte. The output stream is left open; the deflater is ended, so this
	 * writer cannot be reused.
	 */
	@Override
	public final void close() throws IOException {
		try {
		// First flush and finish, then write the trailer with crc and uncompressed size
        deflaterStream.flush();
        deflaterStream.finish();

        // Both trailer fields are 4 bytes little-endian, e.g. a size of 70000 (0x11170) is written
        // as 70 11 01 00.
        int crcValue = (int) crc.getValue();
        int size = this.deflater.getTotalIn();

        byte[] trailer = new byte[] {
            (byte) ((crcValue) & 0xFF), (byte) ((crcValue >>> 8) & 0xFF),
            (byte) ((crcValue >>> 16) & 0xFF), (byte) ((crcValue >>> 24) & 0xFF),
            (byte) ((size) & 0xFF), (byte) ((size >>> 8) & 0xFF), 
            (byte) ((size >>> 16) & 0xFF), (byte) ((size >>> 24) & 0xFF)
        };

        // Write the trailer into the output stream
        output.write(trailer);
		} finally {
        // Release internal deflater
        deflater.end();
		}
	}

	/**
	 * Reads from index 0 only. The CRC is taken over the same uncompressed bytes the deflater
	 * receives.
	 */
	@Override
	public final void write(byte[] buffer, int length) throws IOException {
		// Write to stream and update crc
		deflaterStream.write(buffer, 0, length);
		crc.update(buffer, 0, length);
	}

}
