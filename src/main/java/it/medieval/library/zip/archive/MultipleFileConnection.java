/*
 * Keeps the ordered list of files that form one archive and opens them as streams. It starts with
 * the single given file, which loadChain treats as the last part and expands into a full chain of
 * sibling files. openStream then either wraps a part in a SplitInputStream that carries on into
 * later parts or opens the lone file directly.
 */
package it.medieval.library.zip.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Multiple file connection, used to feed to <code>ZipReader</code> either a
 * single or a spanned/split archive.
 * 
 */
final class MultipleFileConnection
{

	private File[] files;

	public MultipleFileConnection (final File singleFile)
	{
		this.files = new File [] { singleFile };
	}

	/**
	 * Example: archive.zip with 3 splits becomes archive.z01, archive.z02, archive.zip; the
	 * extension is cut only after the last '/', and a missing part raises an IOException naming
	 * it.
	 */
	public final void loadChain (final int numSplits) throws IOException
	{
		if (numSplits > 1 && this.files != null && this.files.length > 0 && this.files [this.files.length - 1] != null)
		{
			final File zipFile = this.files [this.files.length - 1];
			this.files = new File [numSplits];
			this.files [numSplits - 1] = zipFile;

			final String realName;
			final String zipName = zipFile.toString ();
			final int beforePos = zipName.lastIndexOf ('.');

			if (beforePos != -1 && beforePos > zipName.lastIndexOf ('/'))
				realName = zipName.substring (0, beforePos);
			else
				realName = zipName;

			String name;

			for (int i = 1; i < numSplits; i ++)
			{
				// Numbers below 10 are zero-padded to two digits, giving .z01 to .z09, then .z10
				// onward.
				name = ".z" + (i < 10 ? "0" : "") + Integer.toString (i);
				try
				{
					this.files [i - 1] = new File (realName + name);
					if (!this.files [i - 1].exists ())
						throw new Exception ("File does not exists!");
				}
				catch (Exception e)
				{
					throw new IOException (
						"MultipleFileConnection->loadChain) Can't open '" + name + "' part of the chain, chunk number " +
							Integer.toString (i) + " of " + Integer.toString (numSplits) + " (" + e.getMessage () + ").");
				}
			}
		}
	}

	public final InputStream openStream (final int splitIndex) throws FileNotFoundException
	{
		// With a single file the index is ignored and file 0 is opened.
		return this.files.length > 1 ? new SplitInputStream (this, this.openPart (splitIndex), splitIndex, this.files.length) : this.openPart (0);
	}

	protected final InputStream openPart (final int index) throws FileNotFoundException
	{
		return new FileInputStream (this.files [index]);
	}

	public final String toString ()
	{
		return this.files != null && this.files.length > 0 && this.files [this.files.length - 1] != null ?
			this.files [this.files.length - 1].toString () : null;
	}

}
