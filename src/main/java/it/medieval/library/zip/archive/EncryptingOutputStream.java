/*
 * Passes every byte through the given ZipCipher before writing it to the wrapped stream; since the
 * cipher's keys advance with each byte, bytes must be written once and in stream order.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Cypher-wrapping OutputStream, encrypting each byte of the stream with a given
 * cipher.
 * 
 */
public final class EncryptingOutputStream extends OutputStream
{
	
	private final OutputStream out;
	private final ZipCipher cipher;

	public EncryptingOutputStream (final OutputStream out, final ZipCipher cipher)
	{
		this.out = out;
		this.cipher = cipher;
	}

	public final void close () throws IOException
	{
		this.out.close ();
	}

	public final void flush () throws IOException
	{
		this.out.flush ();
	}

	public final void write (final int data) throws IOException
	{
		this.out.write (this.cipher.encryptByte ((byte) data) & 0xFF);
	}

	/**
	 * The caller's array is encrypted in place and holds ciphertext after the call.
	 */
	public final void write (final byte[] data) throws IOException
	{
		this.cipher.encrypt (data);
		this.out.write (data);
	}

	public final void write (final byte[] data, final int offset, final int length) throws IOException
	{
		// Only the given range is encrypted in place; the rest of the array is untouched.
		this.cipher.encryptRange (data, offset, length);
		this.out.write (data, offset, length);
	}

}
