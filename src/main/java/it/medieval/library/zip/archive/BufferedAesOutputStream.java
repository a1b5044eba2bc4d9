/*
 * Collects written bytes into an 8192-byte buffer and hands them to the AES encrypter, then to the
 * wrapped stream. A buffer is passed on only when it is full and more data arrives, or when flush
 * is called. Every encrypt call except the one made by flush therefore sees a full buffer.
 * getAuthCode is meaningful only after flush has pushed the final partial buffer through the
 * encrypter.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.aes.AesEncrypter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered AES encrypting OutputStream, wrapping all encryption calls to
 * provide buffering to AES input.
 * 
 */
public final class BufferedAesOutputStream extends OutputStream
{
	
	private final OutputStream out;
	private final AesEncrypter encoder;
	private final byte[] buffer;
	private int count;

	public BufferedAesOutputStream (final OutputStream out, final AesEncrypter encoder)
	{
		this.out = out;
		this.encoder = encoder;
		this.buffer = new byte [8192];
	}

	/**
	 * breakEncoding forces out a partial buffer; otherwise only a full one is written, so writing
	 * exactly 8192 bytes leaves them unencrypted until the next write or flush.
	 */
	private final void flushBuffer (final boolean breakEncoding) throws IOException
	{
		if ((breakEncoding && this.count > 0) || this.count == this.buffer.length)
		{
			this.encoder.encrypt (this.buffer, this.count);
			this.out.write (this.buffer, 0, this.count);
			this.count = 0;
		}
	}

	public final byte[] getAuthCode ()
	{
		return this.encoder.getAuthCode ();
	}

	public final void close () throws IOException
	{
		this.out.close ();
	}

	public final void flush () throws IOException
	{
		this.flushBuffer (true);
		this.out.flush ();
	}

	public final void write (final int data) throws IOException
	{
		this.flushBuffer (false);
		this.buffer [this.count ++] = (byte) data;
	}

	public final void write (final byte[] data) throws IOException
	{
		this.write (data, 0, data.length);
	}

	public final void write (final byte[] data, int offset, int length) throws IOException
	{
		int num;

		while (length > 0)
		{
			// Emptying a full buffer first guarantees room for at least one byte, so num is never
			// zero and the loop always progresses.
			this.flushBuffer (false);
			num = this.buffer.length - this.count;
			if (length <= num)
				num = length;
			System.arraycopy (data, offset, this.buffer, this.count, num);
			this.count += num;
			offset += num;
			length -= num;
		}
	}

}
