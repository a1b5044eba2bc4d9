/*
 * Writes an entry's CRC and sizes after its data as a 16-byte little-endian record: a fixed 4-byte
 * signature followed by the three 32-bit values.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ZIP data descriptor structure.
 * 
 */
final class DataDescriptor
{

	protected int crc, compressedSize, uncompressedSize;

	public final void writeTo (final OutputStream stream) throws IOException
	{
		final LittleEndianWriter helper = new LittleEndianWriter (stream);
		helper.writeInt (0x08074b50);
		helper.writeInt (this.crc);
		helper.writeInt (this.compressedSize);
		helper.writeInt (this.uncompressedSize);
	}

}
