/*
 * Writes single bytes, 16-bit values, 32-bit values and raw arrays to a stream, always lowest byte
 * first.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class used to write data to the output, using little endian bytes
 * order.
 * 
 */
final class LittleEndianWriter
{

	private final OutputStream out;

	public LittleEndianWriter (final OutputStream out)
	{
		this.out = out;
	}

	public final void writeByte (final byte c) throws IOException
	{
		this.out.write (c);
	}

	public final void writeInt (final int i) throws IOException
	{
		// Example: 0x12345678 is written as 78 56 34 12.
		this.out.write (i & 0xFF);
		this.out.write (i >>> 8 & 0xFF);
		this.out.write (i >>> 16 & 0xFF);
		this.out.write (i >>> 24 & 0xFF);
	}

	public final void writeShort (final short s) throws IOException
	{
		this.out.write (s & 0xFF);
		// The shift acts on the sign-extended short, but masking with 0xFF still leaves exactly
		// the high byte.
		this.out.write (s >>> 8 & 0xFF);
	}

	public final void writeBytes (final byte[] data) throws IOException
	{
		this.out.write (data);
	}

}
