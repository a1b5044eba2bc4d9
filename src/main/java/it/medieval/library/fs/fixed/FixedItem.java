/*
 * Describes an entry whose kind, size and modification time are fixed when it is built, so no
 * query reaches any storage. It always reports itself visible, readable, writable, deletable and
 * not executable.
 */
package it.medieval.library.fs.fixed;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.EntryFormat;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

public final class FixedItem extends FsItem
	{
	/**
	 * Set once in the constructor; isFile and isFolder both derive from it, so exactly one of them
	 * is true.
	 */
	private final boolean isFolder;
	private final long modifiedTime;
	/**
	 * Returned as-is by getSize, with no check that it matches any content or is non-negative.
	 */
	private final long length;
	
	
	/**
	 * The public constructor always passes EntryFormat.DEFAULT as the format to the private
	 * constructor.
	 */
	public FixedItem(final boolean isFolder, final FileSystem fileSystem, final VfsPath path, final String name, final long modifiedTime, final long length)
		{
		this(isFolder, fileSystem, null, path, name, EntryFormat.DEFAULT, modifiedTime, length);
		}
	
	private FixedItem(final boolean isFolder, final FileSystem fileSystem, final DirectoryListing directory, final VfsPath path, final String name, final EntryFormat format, final long modifiedTime, final long length)
		{
		super(fileSystem, path, name, format);
		this.isFolder = isFolder;
		this.modifiedTime = modifiedTime;
		this.length = length;
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#isFile()
	 */
	@Override
	public final boolean isFile()
		{
		// Negates the single flag, so a FixedItem is a file exactly when it is not a folder.
		return !this.isFolder;
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#isFolder()
	 */
	@Override
	public final boolean isFolder()
		{
		return this.isFolder;
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#getSize()
	 */
	@Override
	public final long getSize()
		{
		return this.length;
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#getLastModified()
	 */
	@Override
	public final long getLastModified()
		{
		return this.modifiedTime;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isHidden()
	 */
	@Override
	public final boolean isHidden()
		{
		return false;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canRead()
	 */
	@Override
	public final boolean canRead()
		{
		return true;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canWrite()
	 */
	@Override
	public final boolean canWrite()
		{
		return true;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canDelete()
	 */
	@Override
	public final boolean canDelete()
		{
		return true;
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
