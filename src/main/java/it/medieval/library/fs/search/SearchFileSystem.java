package it.medieval.library.fs.search;

import it.medieval.library.exception.DataFormatException;
import it.medieval.library.exception.WrongPasswordException;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.EntryFormat;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Virtual {@link FileSystem} that shows the items of a {@link DirectoryListing} at its root
 * and forwards the operations to their real file systems.
 * 
 */
public final class SearchFileSystem extends FileSystem
	{
	/**
	 * Field <b>fileSystem</b> - this FileSystem is a virtual FileSystem so we need access to the real FileSystem.
	 */
	private final FileSystem fileSystem;
	
	/**
	 * Field <b>rootListing</b> - container for the real root directory listing.
	 */
	private final DirectoryListing rootListing;
	
	/**
	 * Field <b>searchRoot</b> - the virtual root listing.
	 */
	private final DirectoryListing searchRoot;
	
	/**
	 * Field <b>itemsByName</b> - root level items by their unique name.
	 */
	private final HashMap itemsByName;
	
	/**
	 * Fields <b>exactMatches</b> and <b>subtreeMatches</b> - items collected by {@link #collectMatches}.
	 */
	private final ArrayList exactMatches, subtreeMatches;
	
	/**
	 * Holds the same two list objects, so clearMatches empties it too, and removeMatches can walk
	 * both lists in one loop.
	 */
	private final ArrayList[] matchLists;
	
	
	/**
	 * Constructor <b>SearchFileSystem</b>.
	 * 
	 * @param directory directory to use for the search
	 */
	public SearchFileSystem(final DirectoryListing directory)
		{
		super();
		// Takes the file system that the directory's own file system reports. A nested
		// SearchFileSystem passes on its underlying one, so the real file system is kept.
		this.fileSystem = directory.getFileSystem().getFileSystem();
		this.rootListing = directory;
		// Virtual root with a null path; findByPathname maps null and root paths to it.
		this.searchRoot = new DirectoryListing(this, null);
		this.itemsByName = new HashMap();
		this.exactMatches = new ArrayList();
		this.subtreeMatches = new ArrayList();
		this.matchLists = new ArrayList[] { this.exactMatches, this.subtreeMatches };
		
		Vector<FsItem> items = this.rootListing.getItems();
		
		// Each item of the directory becomes a root level entry under a unique name.
		for (FsItem item: items)
			addItem(item, null);
		}
	
	/**
	 * Looks up a root level item by its name; returns <code>null</code> for an empty name.
	 */
	private final synchronized ResolvedItem findByItemName(final String name)
		{
		FsItem item;
		VfsPath vpath;
		
		// A null or empty name resolves to nothing, and callers treat it as unresolved.
		if (name == null || name.length() <= 0)
			return null;
		
		SearchItem sitem = (SearchItem) this.itemsByName.get(name);
		
		// An unknown name is thrown rather than returned as null, so callers without a catch see
		// the exception.
		if (sitem == null)
			throw sneakyThrow(new Exception("SearchFileSystem->findByItemname) Can't find virtual item at root level!"));
		
		item = sitem.asItem();
		// The path is the item's folder on its real file system. The name is taken from the item
		// by each caller.
		vpath = item.getPath();
		
		return new ResolvedItem(item, vpath);
		}
	
	/**
	 * Builds the root level name of an item, prefixed by the number when it is above zero.
	 */
	private final static String makeItemName(final FsItem item, final int number)
		{
		// For example "a.txt", then "[1] a.txt", then "[2] a.txt".
		return (number <= 0 ? item.getName() : ("[" + Integer.toString(number) + "] " + item.getName()));
		}
	
	private synchronized void clearMatches()
		{
		this.exactMatches.clear();
		this.subtreeMatches.clear();
		}
	
	/**
	 * Adds an item at root level under a unique name, or gives the existing search item a new unique name.
	 */
	private final void addItem(final FsItem item, final SearchItem destItem)
		{
		String itemName;
		int attempt;
		SearchItem sitem;
		
		// The old name is dropped first, so the item cannot collide with its own entry and no
		// stale key is left behind.
		if (destItem != null)
			this.itemsByName.remove(destItem.getName());
		
		itemName = makeItemName(item, 0);
		attempt = 0;
		
		// Numbers count up from 1 until a name is free.
		while (this.itemsByName.containsKey(itemName))
			itemName = makeItemName(item, (++attempt));
		
		if (destItem == null)
			{
			sitem = new SearchItem(item, this, this.searchRoot, null, itemName, item.getFormat());
			this.searchRoot.addItem(sitem);
			}
		else
			{
			sitem = destItem;
			// The existing search item is renamed in place, so it stays in searchRoot.
			sitem.setName(itemName);
			}
		
		this.itemsByName.put(itemName, sitem);
		}
	
	/**
	 * Collects the items that are the given entry and those that lie below it.
	 * 
	 * @param fileSystem
	 * @param path
	 * @param name
	 */
	private synchronized void collectMatches(final FileSystem fileSystem, final VfsPath path, final String name)
		{
		FsItem item;
		
		clearMatches();
		
		// Cloned so that appending the name leaves the caller's path unchanged; subPath is the
		// full path of the entry.
		VfsPath subPath = path.clone();
		subPath.append(name);
		
		Iterator<SearchItem> itsitems = this.itemsByName.values().iterator();
		
		while (itsitems.hasNext())
			{
			SearchItem sitem = itsitems.next();
			item = sitem.asItem();
			
			// Reference comparison: only items from the very same file system instance match.
			if (fileSystem == item.getFileSystem())
				{
				VfsPath itemPath = item.getPath();
				
				// Items whose folder path begins with the entry's full path lie inside it.
				if (itemPath.startsWith(subPath))
					this.subtreeMatches.add(sitem);
				
				// The name must match exactly, so a sibling differing only in case is left alone.
				if (path.equals(itemPath) && name.equals(item.getName()))
					this.exactMatches.add(sitem);
				}
			}
		}
	
	/**
	 * Updates the search items of this and of the root's search file system after a rename.
	 *
	 * @param fsystem
	 * @param path
	 * @param name
	 * @param newName
	 */
	private synchronized void renameItem(final FileSystem fsystem, final VfsPath path, final String name, final String newName)
		{
		// When the wrapped directory belongs to another SearchFileSystem, that view is updated
		// too, so both show the new state.
		SearchFileSystem rootSearch = ((rootListing.getFileSystem() instanceof SearchFileSystem) ? ((SearchFileSystem) rootListing.getFileSystem()) : null);
		
		if (rootSearch != null)
			rootSearch.collectMatches(fsystem, path, name);
		collectMatches(fsystem, path, name);
		
		// The parent's segment count is passed to setPathSegment as the position of the renamed
		// segment.
		int pathpos = path.segmentCount();
		
		if (rootSearch != null)
			rootSearch.updateNames(newName, pathpos);
		updateNames(newName, pathpos);
		
		// The lists are emptied after use so matches do not linger between operations.
		if (rootSearch != null)
			rootSearch.clearMatches();
		clearMatches();
		}
	
	/**
	 * Renames the exact matches and sets the path segment at <em>pathpos</em> of the subtree matches.
	 * 
	 * @param newName the new name
	 * @param pathpos position in the path of the segment to update
	 */
	private synchronized void updateNames(final String newName, final int pathpos)
		{
		SearchItem sitem;
		FsItem item;
		
		Iterator<SearchItem> it = this.exactMatches.iterator();
		
		while (it.hasNext())
			{
			sitem = it.next();
			item = sitem.asItem();
			// The real item is renamed first, so addItem builds the new unique root name from its
			// updated name.
			item.setName(newName);
			addItem(item, sitem);
			}
		
		it = this.subtreeMatches.iterator();
		
		while (it.hasNext())
			{
			sitem = it.next();
			item = sitem.asItem();
			// Items below the entry keep their names; only the segment in their path changes.
			item.setPathSegment(newName, pathpos);
			}
		}
	
	/**
	 * Removes the search items of this and of the root's search file system after a delete.
	 */
	private synchronized void deleteItem(final FileSystem fsystem, final VfsPath path, final String name)
		{
		SearchFileSystem rootSearch = ((rootListing.getFileSystem() instanceof SearchFileSystem) ? ((SearchFileSystem) rootListing.getFileSystem()) : null);
		
		if (rootSearch != null)
			rootSearch.collectMatches(fsystem, path, name);
		collectMatches(fsystem, path, name);
		
		if (rootSearch != null)
			rootSearch.removeMatches();
		removeMatches();
		
		if (rootSearch != null)
			rootSearch.clearMatches();
		clearMatches();
		}
	
	/**
	 * Removes the collected matches from the root level.
	 */
	private synchronized void removeMatches()
		{
		Iterator<SearchItem> it;
		SearchItem sitem;
		
		// Items at the entry and items below it both leave the root level.
		for (ArrayList aList: this.matchLists)
			{
			it = aList.iterator();
			
			while(it.hasNext())
				{
				sitem = it.next();
				this.itemsByName.remove(sitem.getName());
				this.searchRoot.removeItem(sitem);
				}
			}
		}
	
	/**
	 * Resolves a virtual path to the real item and path it points into; returns <code>null</code> for the root.
	 */
	private final synchronized ResolvedItem findByPathname(final VfsPath vpath)
		{
		if (vpath == null || vpath.isRoot())
			return null;
		
		String[] parts = vpath.segments();
		// The first segment is a root level name, possibly with a "[n] " prefix. The remaining
		// segments are appended to the item's real path.
		SearchItem sitem = (SearchItem) this.itemsByName.get(parts[0]);
		
		if (sitem == null)
			throw sneakyThrow(new Exception("SearchFileSystem->findByPathname) Can't find virtual folder at root level!"));
		
		// Only folders can be entered through a virtual path.
		if (!sitem.isFolder())
			throw sneakyThrow(new Exception("SearchFileSystem->findByPathname) The item found is not a folder!"));
		
		FsItem item = sitem.asItem();
		VfsPath itemPath = item.getPathNamed();
		
		for (int i=1; i<parts.length; i++)
			itemPath.append(parts[i]);
		
		return new ResolvedItem(item, itemPath);
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#listFolder(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final DirectoryListing listFolder(final VfsPath vpath)
		{
		ResolvedItem resolved = findByPathname(vpath);
		DirectoryListing destInfo;
		// A resolved folder's listing keeps the virtual path, while the root listing gets a null
		// path.
		VfsPath resolvedPath = (resolved == null ? null : vpath);
		DirectoryListing items = null;
		
		destInfo = ((resolved == null) ? this.searchRoot : (resolved.item.getFileSystem().listFolder(resolved.path)));
		
		if (destInfo != null)
			{
			VfsPath folderPath = new VfsPath(resolvedPath);
			items = new DirectoryListing(this, folderPath);
			Vector<FsItem> destItems = destInfo.getItems();
			
			// Children are wrapped so that later operations on them pass through this file system.
			for (FsItem item: destItems)
				items.addItem(new SearchItem(item, this, items, folderPath, item.getName(), item.getFormat()));
			}
		
		return items;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @throws WrongPasswordException
	 * @throws DataFormatException
	 * @throws IOException
	 * @see it.medieval.library.fs.FileSystem#openInput(it.medieval.library.fs.VfsPath, it.medieval.library.fs.FileName, long)
	 */
	@Override
	public final InputStream openInput(final VfsPath vpath, final FileName filename, final long totalBytes) throws DataFormatException, WrongPasswordException, IOException 
		{
		ResolvedItem resolved = findByPathname(vpath);
		FileName destName = filename;
		
		if (resolved == null)
			{
			// At the root, the file name is a root level name, and it is mapped to the real item's
			// name and folder.
			resolved = findByItemName(filename.toString());
			
			if (resolved != null)
				destName = resolved.item.getFileName();
			}
		
		// Returns null when neither the path nor the name resolves.
		return ((resolved == null ? null : resolved.item.getFileSystem().openInput(resolved.path, destName, totalBytes)));
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @throws IOException
	 * @see it.medieval.library.fs.FileSystem#openWrite(it.medieval.library.fs.VfsPath, it.medieval.library.fs.FileName, it.medieval.library.fs.EntryFormat, long, long)
	 */
	@Override
	public final OutputStream openWrite(final VfsPath vpath, final FileName filename, final EntryFormat format, final long totalBytes, final long timestamp) throws IOException 
		{
		ResolvedItem resolved = findByPathname(vpath);
		FileName destName = filename;
		
		if (resolved == null)
			{
			resolved = findByItemName(filename.toString());
			
			if (resolved != null)
				destName = resolved.item.getFileName();
			}
		
		return ((resolved == null ? null : resolved.item.getFileSystem().openWrite(resolved.path, destName, format, totalBytes, timestamp)));
		}
	
	/**
	 * Create a folder with the specified name on the specified directory.
	 *
	 * @param vpath the directory where the folder must be created
	 * @param foldername the name that the folder must have
	 * @return <code>true</code> if the folder was created successfully.
	 * @see it.medieval.library.fs.FileSystem#createDirectory(it.medieval.library.fs.VfsPath, java.lang.String)
	 */
	@Override
	public final boolean createDirectory(final VfsPath vpath, final String foldername)
		{
		ResolvedItem resolved;
		
		resolved = findByPathname(vpath);
		
		// Creating a folder at the virtual root always returns false.
		return ((resolved == null ? false : resolved.item.getFileSystem().createDirectory(resolved.path, foldername)));
		}
	
	/**
	 * Renames an entry on its real file system and updates the matching search items.
	 *
	 * @see it.medieval.library.fs.FileSystem#rename(it.medieval.library.fs.VfsPath, java.lang.String, java.lang.String)
	 */
	@Override
	public final boolean rename(final VfsPath vpath, final String name, final String newName)
		{
		ResolvedItem resolved = findByPathname(vpath);
		String destName = name;
		boolean result;
		
		if (resolved == null)
			{
			resolved = findByItemName(name);
			
			if (resolved != null)
				destName = resolved.item.getName();
			}
		
		result = ((resolved == null ? false : resolved.item.getFileSystem().rename(resolved.path, destName, newName)));
		
		// Search items are updated only after the real rename succeeds.
		if (!result)
			return false;
		
		renameItem(resolved.item.getFileSystem(), resolved.path, destName, newName);
		return true;
		}
	
	/**
	 * Returns the real path of the specified virtual path, or <code>null</code> when it can't be resolved.
	 *
	 * @see it.medieval.library.fs.FileSystem#getRealPath(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final VfsPath getRealPath(final VfsPath vpath)
		{
		VfsPath result = null;
		
		try
			{
			// A thrown lookup, or a null result dereferenced here, both end as null.
			result = findByPathname(vpath).path;
			}
		catch (Throwable t) {}
		
		return result;
		}
	
	/**
	 * Method <b>getFileSystem</b>.
	 *
	 * @see it.medieval.library.fs.FileSystem#getFileSystem()
	 */
	@Override
	public final FileSystem getFileSystem()
		{
		return this.fileSystem;
		}
	
	/**
	 * Deletes an entry on its real file system and removes the matching search items.
	 * When the path does not resolve, the name is looked up among the root level items.
	 *
	 * @return <code>true</code> if the item was deleted successfully, <code>false</code> if not.
	 */
	@Override
	public final boolean delete(final VfsPath vpath, final String filename)
		{
		ResolvedItem resolved = findByPathname(vpath);
		boolean result;
		String destName = filename;
		
		if (resolved == null)
			{
			resolved = findByItemName(filename);
			
			if (resolved != null)
				destName = resolved.item.getName();
			}
		
		result = ((resolved == null ? false : resolved.item.getFileSystem().delete(resolved.path, destName)));
		
		if (!result)
			return false;
		
		// Search items are removed only after the real delete succeeds.
		deleteItem(resolved.item.getFileSystem(), resolved.path, destName);
		return true;
		}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see it.medieval.library.fs.FileSystem#exists(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final boolean exists(final VfsPath vpath)
		{
		ResolvedItem resolved;
		boolean exists = false;
		
		try
			{
			resolved = findByPathname(vpath);
			exists = ((resolved == null ? false : resolved.item.getFileSystem().exists(resolved.path)));
			}
		catch (Throwable t) {}
		
		return exists;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#close()
	 */
	@Override
	public final void close()
		{
		// do nothing...
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#canWrite(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final boolean canWrite(final VfsPath vpath)
		{
		ResolvedItem resolved;
		boolean writable = false;
		
		try
			{
			resolved = findByPathname(vpath);
			writable = ((resolved == null ? false : resolved.item.getFileSystem().canWrite(resolved.path)));
			}
		catch (Throwable t) {}
		
		return writable;
		}
	
	/**
	 * Throws the given exception, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		// The cast is erased at run time, so any Throwable, checked or not, leaves unchanged. The
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
		}
	}
