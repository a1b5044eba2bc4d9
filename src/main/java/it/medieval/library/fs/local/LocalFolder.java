/*
 * Lists one local folder; getFolderPath exposes the inherited path, so LocalFileSystem can give it
 * to each LocalItem it adds.
 */
package it.medieval.library.fs.local;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.VfsPath;

/**
 * {@link DirectoryListing} of a local folder.
 * 
 */
public final class LocalFolder extends DirectoryListing
	{
	protected LocalFolder(final FileSystem fileSystem, final VfsPath path)
		{
		super(fileSystem, path);
		}
	
	protected final VfsPath getFolderPath()
		{
		return this.path;
		}
	}
