package it.medieval.library.archive.api;

import java.util.Date;

/**
 * This class represents the information of an entry of an archive file.
 */
public class EntryInfo
{
    /**
     * All fields are set once by the constructor and stored exactly as given, so name, path and
     * modified may be null.
     */
    public final String name;
    public final String path;
    public final Date   modified;
    public final int    size;
    public final int    mode;
    public final int    type;

    public EntryInfo(String entryName, String entryPath, Date modDate,
                     int entrySize, int entryMode, int entryType)
    {
        this.name     = entryName;
        this.path     = entryPath;
        this.modified = modDate;
        this.size     = entrySize;
        this.mode     = entryMode;
        this.type     = entryType;
    }
}
