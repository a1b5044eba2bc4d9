/*
 * Holds an archive's central file headers both in file order and in a name index. load opens the
 * part holding the directory, skips to its offset, parses the given number of headers one after
 * another and always closes the stream. writeTo emits the headers again in the same order, and
 * hasEncryptedEntries scans their flags.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.stream.WrappedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * ZIP central directory data structure, containing file headers.
 * 
 */
final class CentralDirectory
{

	/**
	 * Headers in file order; writeTo and getEntry rely on this order.
	 */
	protected final Vector entries;
	/**
	 * Maps file name to header; with duplicate names the later header wins here while both stay in
	 * entries.
	 */
	protected final HashMap entriesByName;

	public CentralDirectory ()
	{
		this.entries = new Vector ();
		this.entriesByName = new HashMap ();
	}

	public static final CentralDirectory load (final MultipleFileConnection files, final int firstPartIndex, final long offset, final int numEntries) throws IOException
	{
		final InputStream stream = files.openStream (firstPartIndex);
		try
		{
			final CentralDirectory cd = new CentralDirectory ();

			if (offset > 0L)
			{
				long skipped = 0L, count;

				// skip may move less than asked, so it is repeated until offset is reached or it
				// stops making progress.
				while (skipped < offset && (count = stream.skip (offset - skipped)) > 0L)
					skipped += count;
				if (skipped < offset)
					throw new IOException ("CentralDirectory->load) Can't move to the start of CentralDirectory data.");
			}

			CentralFileHeader header;
			final WrappedInputStream wrapped = new WrappedInputStream (stream);

			// Each CentralFileHeader.load consumes one header from the shared wrapped stream, so
			// headers must be read in sequence.
			for (int i = 0; i < numEntries; i ++)
			{
				header = CentralFileHeader.load (wrapped);
				cd.entriesByName.put (header.fileName, header);
				cd.entries.addElement (header);
			}
			return cd;
		}
		finally	{ stream.close (); }
	}

	public final int size ()
	{
		return this.entries.size ();
	}

	public final CentralFileHeader getEntry (final int index)
	{
		// An out-of-range index yields null instead of throwing.
		return index < 0 || index >= this.entries.size () ? null : (CentralFileHeader) this.entries.elementAt (index);
	}

	public final void writeTo (final OutputStream stream) throws IOException
	{
		final LittleEndianWriter helper = new LittleEndianWriter (stream);
		CentralFileHeader header;

		for (int i = 0; i < this.entries.size (); i ++)
		{
			header = (CentralFileHeader) this.entries.elementAt (i);

			if (header != null)
				header.writeTo (helper);
		}
	}

	public final boolean hasEncryptedEntries ()
	{
		CentralFileHeader header;

		for (int i = 0; i < this.entries.size (); i ++)
		{
			header = (CentralFileHeader) this.entries.elementAt (i);
			if (header.flags.isEncrypted ())
				return true;
		}
		return false;
	}

}
