/*
 * Compresses an entry's bytes with raw deflate into the output stream while computing their CRC.
 * On close it records the CRC and sizes into the central header and, if that header's flags ask
 * for it, writes a data descriptor. When the output is a BufferedAesOutputStream, the
 * authentication code is also written to descriptorOut after the compressed data. write may be
 * called any number of times, and close exactly once.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.archive.api.Crc32;
import it.medieval.library.archive.api.EntryWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * <code>EntryWriter</code> used to write and deflate an entry into the archive.
 * 
 */
final class DeflatingEntryWriter implements EntryWriter
{

	private final OutputStream output, descriptorOut;
	/**
	 * Bytes written before the compressed data, such as an encryption header; they are added to
	 * the compressed size.
	 */
	private final int headerLength;
	private final Crc32 crc;
	private final Deflater deflater;
	private final CentralFileHeader entry;
    private final DeflaterOutputStream deflaterOut;

	public DeflatingEntryWriter (final OutputStream out,
									final OutputStream descriptorOut,
									final int headerLength,
									final int level,
									final CentralFileHeader entry) throws IOException
	{
		super ();
		this.output = out;
		this.descriptorOut = descriptorOut;
		this.headerLength = headerLength;
		this.entry = entry;

		this.output.flush ();

		this.crc = new Crc32 ((byte) 0);
		// nowrap true gives raw deflate data without the zlib header or checksum.
		this.deflater = new Deflater (level, true);
        this.deflaterOut = new DeflaterOutputStream (this.output, this.deflater);
	}

	public final void close () throws IOException
	{
        // finish and flush push the last compressed bytes through, and
        // BufferedAesOutputStream.flush encrypts its partial buffer, so the authentication code
        // fetched below covers all the data.
        this.deflaterOut.finish ();
		this.deflaterOut.flush ();

		// AES handling.
		if (this.output instanceof BufferedAesOutputStream)
		{
			// For AES version 2 the CRC is reset, so the recorded value is that of a fresh Crc32
			// rather than the data's.
			if (this.entry.aesExtra.version == 0x02)
				this.crc.reset ();
			
			final byte[] authCode = ((BufferedAesOutputStream)this.output).getAuthCode ();

			this.descriptorOut.write (authCode);
		}

		this.entry.crc32            = (int) this.crc.getValue ();
		// Example: 500 deflated bytes behind a 12-byte header give a compressed size of 512.
		this.entry.compressedSize   = this.deflater.getTotalOut () + this.headerLength;
		this.entry.uncompressedSize = this.deflater.getTotalIn ();

		if (this.entry.flags.hasDataDescriptor ())
		{
			final DataDescriptor descriptor = new DataDescriptor ();
			descriptor.crc              = this.entry.crc32;
			descriptor.compressedSize   = this.entry.compressedSize;
			descriptor.uncompressedSize = this.entry.uncompressedSize;
			descriptor.writeTo (this.descriptorOut);
		}

		// Frees the deflater's native resources; output itself is not closed here.
		this.deflater.end ();
	}

	public final void write (final byte[] buffer, final int length) throws IOException
	{
		this.deflaterOut.write (buffer, 0, length);
		this.crc.update (buffer, 0, length);
	}

}
