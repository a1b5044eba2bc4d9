package it.medieval.library.archive.api;

import java.util.Date;

/**
 * This class represents the information of an entry of an archive file.
 */
public class EntryInfo
{
    /**
     * All fields are set once by the constructor and stored exactly as given, so name, comment and
     * modified may be null.
     */
    public final String name;
    public final String comment;
    public final Date   modified;
    public final int    crc;
    public final int    compressedSize;
    public final int    uncompressedSize;

    public EntryInfo(String entryName, String entryComment, Date modDate,
                     int entryCrc, int entryCompressedSize, int entryUncompressedSize)
    {
        this.name     = entryName;
        this.comment  = entryComment;
        this.modified = modDate;
        this.crc      = entryCrc;
        this.compressedSize   = entryCompressedSize;
        this.uncompressedSize = entryUncompressedSize;
    }
}
