/*
 * Holds the entries of one folder of a FileSystem. Every entry goes into items and is also filed
 * into folders or files when it is added. The split is decided once, by isFolder at add time, and
 * removeItem takes an entry out of all three vectors to keep them consistent. The getters return
 * the live vectors, so changes made through them bypass that split.
 */
package it.medieval.library.fs;

import java.util.Vector;

/**
 * The class {@code DirectoryListing} represents a collection of filesystem entries.
 * <p>
 * It holds a pointer to the {@code FileSystem} that owns all its {@code FsItems}.
 * All entries in the collection are cumulate in a generic {@code Vector}, and are
 * also maintained in two separate collections: one for folders and
 * another one for files.
 *
 * @see FsItem
 * @see EntryFormat
 */
public class DirectoryListing {

	/** The parent {@code FileSystem} for this collection */
	private FileSystem fileSystem;

	/** The directory VfsPath represented by this filesystem list */
	protected final VfsPath path;
	
	/** Collection of all {@code FsItems} in the represented path */
	private Vector<FsItem> items;
	
	/** Collection of all real folders in represented path */
	private Vector<FsItem> folders;
	
	/** Collection of all real files in represented path */
	private Vector<FsItem> files;


	/**
	 * Builds a new directory listing for a folder of a filesystem. 
	 * 
	 * @param filesystem the parent {@code FileSystem}
	 * @param path       the directory represented by this {@code DirectoryListing} instance
	 */
	public DirectoryListing(final FileSystem filesystem, final VfsPath path) {
		fileSystem = filesystem;
		// The path is copied, so later edits to the caller's VfsPath do not move this listing.
		this.path = VfsPath.copy(path);
		items = new Vector<FsItem>();
		folders = new Vector<FsItem>();
		files = new Vector<FsItem>();
	}

	/**
	 * Adds a new {@code FsItem} entry to this collection. Null entries are skipped.
	 * 
	 * @param item the filesystem link to be added to this collection.
	 */
	public final void addItem(final FsItem item) {
		// Duplicates are not checked; adding the same item twice lists it twice.
		if(item != null) {
			items.add(item);
			if(item.isFolder()) {
				folders.add(item);
			} else {
				files.add(item);
			}
		}
	}

	/**
	 * Gets the {@code FileSystem} that contains this listing.
	 *
	 * @return The {@code FileSystem} associated to this listing.
	 */
	public final FileSystem getFileSystem() {
		return fileSystem;
	}

	/**
	 * Removes a {@code FsItem} entry from this collection.
	 * 
	 * @param toRemove the filesystem entry to be removed from the collection
	 */
	public final void removeItem(final FsItem toRemove) {
		if(toRemove != null) {
			// Vector.remove drops the first element equal to toRemove under FsItem.equals (same
			// filesystem, path and name). Calling it on all three vectors is harmless, since the
			// item sits in only one of folders or files.
			items.remove(toRemove);
			folders.remove(toRemove);
			files.remove(toRemove);
		}
	}

	/**
	 * Gets the path this {@code DirectoryListing} object represents.
	 *
	 * @return A new {@code VfsPath} object.
	 */
	public final VfsPath getPath() {
		// A new copy on each call, so callers cannot change the stored path.
		return new VfsPath(path);
	}

	/**
	 * Tells if this collection has no entries.
	 * 
	 * @return is this directory empty?
	 */
	public final boolean isEmpty() {
		return items.isEmpty();
	}

	/**
     * Gets the vector containing all the filesystem {@code FsItem} entries, both files and folders.
     * 
     * @return the vector with filesystem items in insertion order
     */
    public final Vector<FsItem> getItems() {
		return items;
	}

    /**
     * Gets the vector containing the folder entries for this collection,
     * in the order they were added by {@code addItem}.
     * 
     * @return the vector with folders, can be empty
     */
    public final Vector<FsItem> getFolders() {
		return folders;
	}
    
    /**
     * Gets the vector containing the file entries for this collection,
     * in the order they were added by {@code addItem}.
     * 
     * @return the vector with files, can be empty
     */
    public final Vector<FsItem> getFiles() {
		return files;
	}
}
