/*
 * Decrypts a fixed-length run of AES-encrypted bytes read from a wrapped stream, filling the
 * inherited buffer in chunks of at most 8192 bytes and decrypting each chunk in place. The
 * constructor fixes how many encrypted bytes remain, and fillBuffer never reads past that count.
 * The moment the count reaches zero, the following 10 bytes are read as the stored authentication
 * code. Callers compare getStoredAuthCode with getComputedAuthCode once the data has been fully
 * consumed.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.aes.AesDecrypter;
import it.medieval.library.stream.BufferInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered AES decoding of given InputStream.
 * The 10 bytes AES authentication code following the encrypted data is read
 * as soon as all the encrypted data has been consumed.
 * 
 */
public final class AesInputStream extends BufferInputStream
{

	private final InputStream source;
	private final AesDecrypter decoder;
	/**
	 * Encrypted bytes not yet read from source; each read is capped by it so the trailing code is
	 * never decrypted as data.
	 */
	private int remaining;
	private byte[] authCode;

	public AesInputStream (final InputStream source, final AesDecrypter decoder, final int encDataSize)
	{
		if (source == null)
			throw new NullPointerException ("Given InputStream is null.");
		if (decoder == null)
			throw new NullPointerException ("Given AES decoder is null.");

		this.source = source;
		this.decoder = decoder;
		this.remaining = encDataSize;

		this.buffer = new byte [8192];
		
		// With no encrypted data the code follows immediately, so it is read here; a read failure
		// is ignored, leaving the code partly or wholly zero.
		if (encDataSize == 0)
		{
			try
			{
				this.readAuthCode ();
			}
			catch (Throwable ignored) {}
		}
	}

	private final void readAuthCode () throws IOException
	{
		int i, count = 0;

		this.authCode = new byte [10];
		// Loops because read may return fewer bytes than asked; at end of stream the rest of the
		// array stays zero.
		while (count < 10 && (i = this.source.read (this.authCode, count, 10 - count)) > 0)
			count += i;
	}

	protected final boolean fillBuffer () throws IOException
	{
		this.position = 0;
		// Example: with 10000 bytes remaining the first call reads up to 8192 and the next at most
		// the 1808 left; once remaining is zero, limit becomes -1 and the end is reported.
		this.limit = this.remaining > 0 ?
					 (this.remaining > this.buffer.length ?
					  this.source.read (this.buffer) :
					  this.source.read (this.buffer, 0, this.remaining)) : -1;

		if (this.limit == -1)
		{
			this.endReached = true;
			return false;
		}
		else
		{
			this.remaining -= this.limit;

			// The code is taken from source before decrypt runs, so it is ready as soon as the
			// last data chunk is returned.
			if (this.remaining <= 0)
				this.readAuthCode ();
			
			this.decoder.decrypt (this.buffer, this.limit);
			return true;
		}
	}

	public final int available () throws IOException
	{
		final int i = this.source.available ();
		if (i >= 0)
		{
			// Sync with other threads!
            synchronized (this)
			{
            	// Counts the bytes still in source plus the decrypted bytes waiting unread in the
            	// buffer.
            	return i + (this.limit != -1 ? this.limit - this.position : 0);
			}
		}
		else
			return i;
	}

	public final synchronized byte[] getStoredAuthCode ()
	{
		return this.authCode;
	}

	public final synchronized byte[] getComputedAuthCode ()
	{
		return this.decoder.getAuthCode ();
	}

	public final void close () throws IOException
	{
		super.close ();
		this.source.close ();
	}
	
}
