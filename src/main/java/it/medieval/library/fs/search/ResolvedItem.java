package it.medieval.library.fs.search;

import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

/**
 * Immutable pair of a real item and the path to use on its file system.
 */
final class ResolvedItem
	{
	/**
	 * Field <b>item</b> - the item on its real file system.
	 */
	public final FsItem item;
	
	/**
	 * Field <b>path</b> - the path on the item's file system.
	 */
	public final VfsPath path;
	
	public ResolvedItem(final FsItem item, final VfsPath path)
		{
		super();
		this.item = item;
		this.path = path;
		}
	}
