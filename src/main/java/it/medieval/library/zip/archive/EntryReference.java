/*
 * Wraps an archive name and its central header, treating a null header as a directory and a
 * present one as a file. Equality needs the very same header object and names that are equal
 * ignoring case. hashCode lowercases the name so that names differing only in case hash alike,
 * which keeps hash lookups in step with equals.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.archive.api.EntryInfo;

/**
 * <code>Entry</code> implementation for ZIP archives.
 * 
 */
public final class EntryReference extends it.medieval.library.archive.api.ArchiveEntry
{
	
	private final String name;
	private CentralFileHeader header;

	protected EntryReference (final String entryName, final CentralFileHeader header)
	{
		this.name = entryName;
		this.header = header;
	}

	public final EntryInfo getInfo ()
	{
		// A new ZipEntryInfo is built on each call; directories give null.
		return this.header != null ? new ZipEntryInfo (this.header) : null;
	}

	public final boolean isDirectory ()
	{
		return this.header == null;
	}

	public final boolean isFile ()
	{
		return this.header != null;
	}

	public final boolean equals (final Object obj)
	{
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj instanceof EntryReference)
		{
			final EntryReference entry = (EntryReference)obj;
			boolean eq = this.header == entry.header;

			if (eq)
			{
				if (this.name != null)
					eq = this.name.equalsIgnoreCase (entry.name);
				else
					eq = entry.name == null;
			}
			return eq;
		}
		else
			return false;
	}

	public final int hashCode ()
	{
		int hash = 5;
		hash = 97 * hash + (this.name != null ? this.name.toLowerCase (java.util.Locale.ROOT).hashCode () : 0);
		return 97 * hash + (this.header != null ? this.header.hashCode () : 0);
	}

	public final String toString ()
	{
		return this.name;
	}

}
