/*
 * Directory listing for one folder inside an archive; ownPath exposes the inherited path so
 * entries can record their folder.
 */
package it.medieval.library.archive;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.VfsPath;

final class ArchiveDirectory extends DirectoryListing
{                
    protected ArchiveDirectory(FileSystem owner, VfsPath path)
    {
        super(owner, path);
    }                   
    
    protected final VfsPath ownPath()
    {
        return (path);
    }
}
