/*
 * Reads little-endian unsigned values and byte runs from an array in sequence; position points at
 * the last byte consumed, starting at -1, so each read pre-increments it.
 */
package it.medieval.library.zip.archive;

/**
 * Byte array reader utility helper.
 * 
 */
final class ByteArrayReader
{

	private byte[] data;
	private int position;

	public ByteArrayReader (final byte[] data)
	{
		this.data = data;
		this.position = -1;
	}

	public final int readUnsignedByte ()
	{
		return this.data [++this.position] & 0xFF;
	}

	public final void skip (final int length)
	{
		this.position += length;
	}

	public final int readUnsignedShort ()
	{
		// Low byte first: the bytes 0x34 then 0x12 give 0x1234.
		return this.data [++this.position] & 0xFF | (this.data [++this.position] & 0xFF) << 8;
	}

	public final byte[] readBytes (final int len)
	{
		// read is the count of bytes left; the copy is clipped to it, and null is returned when
		// none are left, though position has still advanced by one.
		int read = this.data.length - ++this.position;

		if (len <= read)
			read = len;

		if (read <= 0)
			return null;
		else
		{
			final byte[] bytes = new byte [read];
			System.arraycopy (this.data, this.position, bytes, 0, read);
			// Leaves position on the last byte copied, ready for the next pre-increment.
			this.position = read - 1 + this.position;
			return bytes;
		}
	}

	public final int readInt ()
	{
		return this.data [++this.position] & 0xFF |
		       (this.data [++this.position] & 0xFF) << 8 |
		       (this.data [++this.position] & 0xFF) << 16 |
		       (this.data [++this.position] & 0xFF) << 24;
	}

}
