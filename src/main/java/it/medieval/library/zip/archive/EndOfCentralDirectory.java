/*
 * Locates and parses the end-of-central-directory record by reading the tail of the archive's
 * first part and scanning backward for its signature. It also writes the record back in
 * little-endian form. load returns null when no signature is found in the tail, and it always
 * closes its stream. The parsed offset, size and counts let CentralDirectory.load find and read
 * the headers.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ZIP End Of Central Directory structure.
 * 
 */
final class EndOfCentralDirectory
{

	protected short diskNumber, centralDirDisk, entriesOnDisk, totalEntries;
	protected int centralDirSize, centralDirOffset;
	protected String comment;

	public final static EndOfCentralDirectory load (final MultipleFileConnection files, final long fileSize) throws IOException
	{
		final InputStream stream = files.openStream (0);
		try
		{
			EndOfCentralDirectory endDir;
			// Fixed record (22 bytes) plus the longest possible comment.
			final int blockSize = fileSize >= 65557L ? 65557 : (int) fileSize;
			final byte[] buffer = new byte [blockSize];
			// Example: a 1,000,000-byte file skips 934443 bytes and reads the last 65557; a
			// 100-byte file is read whole with no skip.
			final long seekOffset = fileSize - (blockSize & 0xFFFFFFFFL);

			if (seekOffset > 0L)
			{
				long skipped = 0L, step;

				while (skipped < seekOffset && (step = stream.skip (seekOffset - skipped)) > 0L)
					skipped += step;
				if (skipped < seekOffset)
					throw new IOException ("EndOfCentralDirectory->load) Not able to skip data from stream.");
			}

			int read = 0, count;

			while (read < blockSize && (count = stream.read (buffer, read, blockSize - read)) > 0)
				read += count;

			// Fewer than 22 bytes cannot hold the fixed record, and a short read means the tail is
			// incomplete, so both are rejected.
			if (read != blockSize || read < 22)
				throw new IOException ("EndOfCentralDirectory->load) Not able to read enough data from file.");

			boolean eocdFound;
			final int len = read - 22;
			int sig = -1;

			// Scanning down from len finds the signature nearest the end, and every field read
			// afterward, up to i+21, stays inside the buffer.
			for (int i = len; i >= 0; i --)
			{
				// "PK\5\6" signature.
				eocdFound = (buffer [i] == 80 &&
							 buffer [i + 1] == 75 &&
							 buffer [i + 2] == 5 &&
							 buffer [i + 3] == 6);

				if (eocdFound)
				{
					sig = i;
					break;
				}
			}

			if (sig == -1)
				return null;

			sig += 4;
			endDir = new EndOfCentralDirectory ();
			// Each field is assembled low byte first; counts above 32767 wrap negative in the
			// short fields.
			endDir.diskNumber      = (short) (buffer [sig] & 0xFF | (buffer [sig + 1] & 0xFF) << 8);     sig += 2;
			endDir.centralDirDisk  = (short) (buffer [sig] & 0xFF | (buffer [sig + 1] & 0xFF) << 8);     sig += 2;
			endDir.entriesOnDisk   = (short) (buffer [sig] & 0xFF | (buffer [sig + 1] & 0xFF) << 8);     sig += 2;
			endDir.totalEntries    = (short) (buffer [sig] & 0xFF | (buffer [sig + 1] & 0xFF) << 8);     sig += 2;
			endDir.centralDirSize  = (buffer [sig] & 0xFF |
								            (buffer [sig + 1] & 0xFF) << 8 |
								            (buffer [sig + 2] & 0xFF) << 16 |
								            (buffer [sig + 3] & 0xFF) << 24); sig += 4;
			endDir.centralDirOffset = (buffer [sig] & 0xFF |
								             (buffer [sig + 1] & 0xFF) << 8 |
								             (buffer [sig + 2] & 0xFF) << 16 |
								             (buffer [sig + 3] & 0xFF) << 24); sig += 4;
			int commentLen = buffer [sig] & 0xFF | (buffer [sig + 1] & 0xFF) << 8; sig += 2;

			if (commentLen > 0)
			{
				// The declared comment length is clipped to the bytes actually in the buffer, so a
				// truncated comment is decoded only in part.
				if (commentLen > (buffer.length - sig))
					commentLen = buffer.length - sig;
				endDir.comment = ZipExtraField.decodeString (false, buffer, sig, commentLen);
			}
			return endDir;
		}
		finally	{ stream.close (); }
	}

	public final void writeTo (final OutputStream stream) throws IOException
	{
		final byte[] comment = ZipExtraField.encodeString (false, this.comment);
		final LittleEndianWriter helper = new LittleEndianWriter (stream);
		helper.writeInt (0x06054b50);
		helper.writeShort (this.diskNumber);
		helper.writeShort (this.centralDirDisk);
		helper.writeShort (this.entriesOnDisk);
		helper.writeShort (this.totalEntries);
		helper.writeInt (this.centralDirSize);
		helper.writeInt (this.centralDirOffset);
		helper.writeShort (ZipWriter.lengthOf (comment));
		if (comment != null)
			helper.writeBytes (comment);
	}

}
