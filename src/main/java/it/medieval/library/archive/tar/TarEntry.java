/*
 * Represents one item of a directory listing: a name relative to the listed path, plus either the
 * loaded TAR header it came from or no header for a directory that listDirectory creates itself.
 * Whether the header is null decides both the entry's kind and its info.
 */
package it.medieval.library.archive.tar;

import it.medieval.library.archive.api.ArchiveEntry;
import it.medieval.library.archive.api.EntryInfo;

public final class TarEntry extends ArchiveEntry
{
    private final String    name;
    private TarHeader       header;

    protected TarEntry(String name, TarHeader header)
    {
        this.name   = name;
        this.header = header;
    }

    @Override
    public final EntryInfo getInfo()
    {
        // Builds a new info object on each call; directory entries give null.
        return ( header != null ) ? new TarEntryInfo(header) : null;
    }

    @Override
    public final boolean isDirectory()
    {
        return ( header == null );
    }

    @Override
    public final boolean isFile()
    {
        return ( header != null );
    }

    @Override
    public final boolean equals(Object o)
    {
        TarEntry e;
        boolean  ret;

        if ( o == null )
            ret = false;
        else
        if ( o == this )
            ret = true;
        else
            if ( o instanceof TarEntry )
            {
                e   = (TarEntry)o;
                // Headers are compared by reference, so two entries match only when they wrap the
                // same loaded header or are both directories.
                ret = ( this.header == e.header );
                if ( ret == true )
                {
                    if ( this.name != null )
                        ret = this.name.equalsIgnoreCase(e.name);
                    else
                        ret = ( e.name == null );
                }
            }
            else
                ret = false;
        return ret;
    }

    public final int hashCode()
    {
        // Lowercasing the name gives names that differ only in case the same hash, in line with
        // equalsIgnoreCase in equals.
        return (( (name != null) ? name.toLowerCase(java.util.Locale.ROOT).hashCode() : 0)
                        + 553) * 79 + ((header != null) ? header.hashCode() : 0);
    }


    public final String toString()
    {   return name;
    }
}
