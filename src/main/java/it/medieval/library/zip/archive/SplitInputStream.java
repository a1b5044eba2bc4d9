/*
 * Reads a chain of archive parts as one continuous stream, starting at a given part and opening
 * the next through the MultipleFileConnection whenever the current one ends. Reads and skips cross
 * part boundaries without the caller noticing. mark, reset and available act only on the part
 * currently open.
 */
package it.medieval.library.zip.archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Spanning/split ZIP InputStream wrapper, to be used as single input stream
 * for all chunks.
 * 
 */
final class SplitInputStream extends InputStream
{

	private final MultipleFileConnection source;
	private InputStream stream;
	private int index;
	private final int partCount;

	protected SplitInputStream (MultipleFileConnection source, InputStream openedStream, int chunk, int totParts)
	{
		this.source = source;
		this.stream = openedStream;
		this.index = chunk;
		this.partCount = totParts;
	}

	/**
	 * Returns false after the last part without closing the current stream; otherwise it closes
	 * that stream, ignoring errors, and opens the next.
	 */
	private final boolean nextPart () throws FileNotFoundException
	{
		if (++this.index >= this.partCount)
			return false;
		try	{ this.stream.close (); }
		catch (Exception ignored) {}
		finally	{ this.stream = null; }
		this.stream = this.source.openPart (this.index);
		return true;
	}

	public final int available () throws IOException
	{
		return this.stream.available ();
	}

	public final void close () throws IOException
	{
		this.stream.close ();
	}

	public final void mark (int readlimit)
	{
		this.stream.mark (readlimit);
	}

	public final boolean markSupported ()
	{
		return this.stream.markSupported ();
	}

	public final int read () throws IOException
	{
		int i;

		for (;;)
		{
			i = this.stream.read ();
			if (i == -1)
			{
				if (!this.nextPart ())
					return -1;
				continue;
			}
			return i;
		}
	}

	public final int read (final byte[] b) throws IOException
	{
		return this.read (b, 0, b.length);
	}

	public final int read (final byte[] b, int offset, int length) throws IOException
	{
		int j, i = 0;

		// Keeps reading across parts until length bytes are filled, so a short count happens only
		// at the end of the last part; -1 comes only when nothing was read, and a zero length
		// returns 0.
		while (length > 0)
		{
			for (;;)
			{
				j = this.stream.read (b, offset, length);
				if (j <= 0)
				{
					if (!this.nextPart ())
						return i > 0 ? i : -1;
					continue;
				}
				break;
			}
			i += j;
			offset += j;
			length -= j;
		}
		return i;
	}

	public final void reset () throws IOException
	{
		this.stream.reset ();
	}

	public final long skip (long n) throws IOException
	{
		long i, l = 0L;

		while (n > 0L)
		{
			for (;;)
			{
				i = this.stream.skip (n);
				// Clamping guards against a part reporting more skipped bytes than were asked for.
				if (i > n)
					i = n;
				// A zero skip is taken as the end of the part, so the next part is tried; at the
				// end of the chain the total so far is returned.
				if (i <= 0L)
				{
					if (!this.nextPart ())
						return l;
					continue;
				}
				break;
			}
			l += i;
			n -= i;
		}
		return l;
	}
	
}
