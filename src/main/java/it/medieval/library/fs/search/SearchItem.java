package it.medieval.library.fs.search;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.EntryFormat;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

/**
 * Wraps a real item and forwards every attribute query to it, while keeping its own name and path
 * in the search view.
 */
public final class SearchItem extends FsItem
	{
	private final FsItem item;
	
	
	/**
	 * Constructor <b>SearchItem</b>.
	 * 
	 * @param item the item to wrap; its underlying item is kept
	 * @param fileSystem
	 * @param directory
	 * @param path
	 * @param name
	 * @param format
	 */
	public SearchItem(final FsItem item, final FileSystem fileSystem, final DirectoryListing directory, final VfsPath path, final String name, final EntryFormat format)
		{
		super(fileSystem, path, name, format);
		// Taking asItem keeps wrapping one level deep when the given item is itself a SearchItem,
		// so search code reaches the real item in one step.
		this.item = item.asItem();
		}
	
	/**
	 * @see it.medieval.library.fs.FsItem#asItem()
	 */
	@Override
	public final FsItem asItem()
		{
		return this.item;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isFile()
	 */
	@Override
	public final boolean isFile()
		{
		return this.item.isFile();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isFolder()
	 */
	@Override
	public final boolean isFolder()
		{
		return this.item.isFolder();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#getSize()
	 */
	@Override
	public final long getSize()
		{
		return this.item.getSize();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#getLastModified()
	 */
	@Override
	public final long getLastModified()
		{
		return this.item.getLastModified();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isHidden()
	 */
	@Override
	public final boolean isHidden()
		{
		return this.item.isHidden();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canRead()
	 */
	@Override
	public final boolean canRead()
		{
		return this.item.canRead();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canWrite()
	 */
	@Override
	public final boolean canWrite()
		{
		return this.item.canWrite();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#canDelete()
	 */
	@Override
	public final boolean canDelete()
		{
		return this.item.canDelete();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FsItem#isExecutable()
	 */
	@Override
	public final boolean isExecutable()
		{
		return this.item.isExecutable();
		}
	}
