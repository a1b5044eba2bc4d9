/*
 * Adapts one entry from the archive layer into a filesystem item. Its name comes from the entry's
 * toString, its kind from isDirectory and isFile, and its size and date from the info read once at
 * construction. Write, delete and execute queries all answer false, so the item is read-only to
 * callers.
 */
package it.medieval.library.archive;

import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

public final class ArchiveEntry extends FsItem
{   
    private final EntryInfo entryInfo;
    private final it.medieval.library.archive.api.ArchiveEntry entry;
    
    /**
     * 
     * 
     * @param entry
     * @param owner
     * @param parent
     * @param ownerPath
     */
    public ArchiveEntry(it.medieval.library.archive.api.ArchiveEntry entry, FileSystem owner, DirectoryListing parent, VfsPath ownerPath)
    {
        // The shown name is whatever the entry's toString yields; the reader passes in the owner,
        // the parent listing and that listing's path.
        super(owner, parent, ownerPath, entry.toString());
        
        // The info is captured once here and may be null; getSize and getLastModified turn a null
        // into zero.
        entryInfo = entry.getInfo();
        this.entry = entry;
    }
    
    @Override
    public final boolean canDelete()
    {           
        return (false);
    }
    
    @Override
    public final boolean isExecutable()
    {
        return (false);
    }
    
    @Override
    public final boolean canWrite()
    {        
        return (false);
    }
    
    @Override
    public final long getSize()
    {
        // The uncompressed size; zero when the entry has no info.
        return ((entryInfo != null) ? entryInfo.uncompressedSize : 0L);
    }

    @Override
    public final boolean isFolder()
    {
        return (entry.isDirectory());
    }
    
    @Override
    public final boolean isFile()
    {
        return (entry.isFile());
    }   
               
    @Override
    public final boolean isHidden()
    {
        return (false); // an ArchiveEntry is never hidden
    }
    
    @Override
    public final boolean canRead()
    {
        return (true); // an ArchiveEntry can be read, though not written
    }
           
    @Override
    public final long getLastModified()
    {
        // Missing info or a missing date both give 0L, so callers can't tell an unknown time from
        // the epoch.
        return ((entryInfo != null && entryInfo.modified != null) ? entryInfo.modified.getTime() : 0L);
    }
    
    public final EntryInfo getEntryInfo()
    {   
        return (entryInfo);
    }
}
