/*
 * Represents one local entry backed by a java.io.File and answers kind, size, time and permission
 * queries live from that File. setName and setPathSegment first run the inherited update, then
 * rebuild the File, so later queries follow the new location.
 */
package it.medieval.library.fs.local;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

import java.io.File;

public final class LocalItem extends FsItem
	{
	/**
	 * Not final: it is replaced after each successful rename, so it tracks the current path and
	 * name.
	 */
	private File file;
	
	
	public LocalItem(final FileSystem fileSystem, final DirectoryListing directory, final VfsPath path, final String name, final File file)
		{
		super(fileSystem, directory, path, name);
		this.file = file;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#setPathSegment(java.lang.String, int)
	 */
	@Override
	public final boolean setPathSegment(final String name, final int positionFromEnd)
		{
		// When the inherited update refuses, the File stays as it is and false is returned.
		if (!super.setPathSegment(name, positionFromEnd))
			return false;
			
		// Rebuilt from the already updated inherited path and name, so queries follow the renamed
		// ancestor.
		this.file = new File(this.path.toString(), this.name);
		return true;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#setName(java.lang.String)
	 */
	@Override
	public final boolean setName(final String name)
		{
		if (!super.setName(name))
			return false;
			
		// Keeps the current parent directory and swaps only the last element. When getParent is
		// null for a bare name, File uses the name alone.
		this.file = new File(this.file.getParent(), name);
		return true;
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#isFile()
	 */
	@Override
	public final boolean isFile()
		{
		return this.file.isFile();
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#isFolder()
	 */
	@Override
	public final boolean isFolder()
		{
		return this.file.isDirectory();
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#getSize()
	 */
	@Override
	public final long getSize()
		{
		// File.length returns 0 for a missing file, and its value for a directory is unspecified.
		return this.file.length();
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#getLastModified()
	 */
	@Override
	public final long getLastModified()
		{
		// File.lastModified gives milliseconds since the epoch, or 0 when the file is missing or
		// an I/O error occurs.
		return this.file.lastModified();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isHidden()
	 */
	@Override
	public final boolean isHidden()
		{
		return this.file.isHidden();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canRead()
	 */
	@Override
	public final boolean canRead()
		{
		return this.file.canRead();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canWrite()
	 */
	@Override
	public final boolean canWrite()
		{
		return this.file.canWrite();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canDelete()
	 */
	@Override
	public final boolean canDelete()
		{
		// Deletion is judged only by write access to the entry itself.
		return this.file.canWrite();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isExecutable()
	 */
	@Override
	public final boolean isExecutable()
		{
		return false;
		}
	}
