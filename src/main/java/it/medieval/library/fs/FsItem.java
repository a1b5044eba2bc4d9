/*
 * Base for one entry of a FileSystem listing. It records the owning filesystem, the container
 * path, the name and the EntryFormat, and caches a hash of the lowercased name. Subclasses answer
 * the attribute queries such as size, date and permission flags. Two items are equal when
 * filesystem, path and name all match exactly, while hashCode uses the cached case-insensitive
 * hash; equal items therefore always share a hash. The name and the hash must change together, and
 * setName keeps them in step.
 */
package it.medieval.library.fs;

/**
 * The class {@code FsItem} represent a common internal filesystem entry item implementation.
 * It also remember the {@code EntryFormat} format of this entry in his parent filesystem.
 *
 * @see EntryFormat
 * @see FileSystem
 * @see VfsPath
 * @see FileName
 */
public abstract class FsItem {

	/** The path object of this filesystem item  */
	protected final VfsPath path;

	/** The name associated to this filesystem item */
	protected String name;
	
	/** The {@code EntryFormat} of this filesystem entry */
	private EntryFormat format;

	/** The hashcode associated to the name of this filesystem entry */
	private int hash;
	
	/** The parent filesystem for this entry */
	private FileSystem fileSystem;


	/**
	 * Builds a new filesystem item, calculating his hash using his name.
	 * 
	 * @param filesytem the parent filesystem for this entry
	 * @param path      the path in the filesystem tree containing this item
	 * @param name      the name associated to this filesystem item
	 * @param format    the {@code EntryFormat} of this filesystem entry
	 */
	public FsItem(final FileSystem filesytem, final VfsPath path, final String name, final EntryFormat format) {
		fileSystem = filesytem;
		// Null arguments become DEFAULT, a root path and an empty name, so these getters never
		// return null.
		this.format = (format != null) ? (format) : (EntryFormat.DEFAULT);
		// A non-null path is stored as given, not copied, so setPathSegment also changes that
		// object for anyone else holding it.
		this.path = (path != null) ? (path) : (new VfsPath());
		this.name = (name != null) ? (name) : ("");
		// The hash is computed here and recomputed only by setName.
		hash = nameHash(this.name);
	}

	/**
	 * Builds a new filesystem item with the default format, calculating his hash using his name.
	 * 
	 * @param filesytem the parent filesystem for this entry
	 * @param dir       the listing containing this item (not used)
	 * @param path      the path in the filesystem tree containing this item
	 * @param name      the name associated to this filesystem item
	 */
	public FsItem(final FileSystem filesytem, final DirectoryListing dir, final VfsPath path, final String name) {
		this(filesytem, path, name, EntryFormat.DEFAULT); 
	}

	/**
	 * Gets the case-insensitive file name hash.
	 * 
	 * @param name    name to be hashed
	 * @return         hash of the lowercase name, or zero if name is null.
	 */
	public static final int nameHash(final String name) {
		// Lowercasing first makes names that differ only in case hash alike, so "Readme.TXT" and
		// "readme.txt" give the same value.
		return (name != null) ? (name.toLowerCase().hashCode()) : (0);
	}

	/**
	 * Gets the filesystem owning this entry item.
	 * 
	 * @return the parent {@code FileSystem} of this item
	 */
	public final FileSystem getFileSystem() {
		return fileSystem;
	}
	
	/**
	 * Sets a path segment of this {@code FsItem} filesystem path.
	 * 
	 * @param segment  the new path segment
	 * @param position the segment position number (0 for the first segment)
	 * @return         if position is valid
	 */
	public boolean setPathSegment(final String segment, final int position) {
		// Edits the stored path in place. An out-of-range position leaves it unchanged and returns
		// false.
		return path.setSegment(segment, position);
	}
	
	/**
	 * Gets the filesystem path of this entry item.
	 * 
	 * @return A copy of the {@code VfsPath} holding the path of this item
	 */
	public final VfsPath getPath() {
		// Returns a copy so callers cannot change the item's location.
		return new VfsPath(path);
	}
	
	/**
	 * Sets the name of this filesystem entry (and also recalculate the name hash).
	 * 
	 * @param name Name to be assigned to this filesystem item and his attached file
	 * @return     true if the given name was correctly assigned to this item
	 */
	public boolean setName(final String name) {
		boolean set = false;
		// A null name is refused, leaving both name and hash as they were.
		if(name != null) {
			hash = nameHash(name);
			this.name = name;
			set = true;
		}
		return set;
	}
	
	/**
	 * Gets the name associated to this filesystem item.
	 * 
	 * @return The name associated to this filesystem item
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Gets the hash calculated on the name associated to this filesystem item.
	 * 
	 * @return The case-insensitive name hash
	 */
	public final int getHash() {
		return hash;
	}
	
	/**
	 * Gets a new {@code FileName} object for file name manipulation routines.
	 * 
	 * @return The new {@code FileName} object
	 */
	public final FileName getFileName() {
		return new FileName(name);
	}

	/**
	 * Tells if this filesystem item is a file, not a folder (archive files included).
	 * 
	 * @return Do we have a file in this entry?
	 */
	public abstract boolean isFile();
	
	/**
	 * Tells if this filesystem item is a folder.
	 * 
	 * @return is this item a folder?
	 */
	public abstract boolean isFolder();
	
	/**
	 * Gets the (un)compressed file size of the file associated to this item.
	 * 
	 * @return the file size in bytes
	 */
	public abstract long getSize();

	/**
	 * Gets the last modification time of the file associated to this item.
	 * 
	 * @return the last modified date/time in milliseconds from 1970
	 */
	public abstract long getLastModified();

	/**
	 * Tells if the file or folder associated to this item is hidden (the list row's "H" flag).
	 * 
	 * @return is the data hidden?
	 */
	public abstract boolean isHidden();

	/**
	 * Tells if the file or folder associated to this item is readable (the "R" flag).
	 * 
	 * @return is the data readable?
	 */
	public abstract boolean canRead();

	/**
	 * Tells if the file or folder associated to this item is writable (the "W" flag).
	 * 
	 * @return Can the data be written?
	 */
	public abstract boolean canWrite();
	
	/**
	 * Tells if this item can be deleted (the "D" flag).
	 * 
	 * @return can this be deleted?
	 */
	public abstract boolean canDelete();

	/**
	 * Tells if this item represents an executable file.
	 * 
	 * @return is this an executable?
	 */
	public abstract boolean isExecutable();

	/**
	 * Gets the format of the file associated to this item in the filesystem tree.
	 * 
	 * @return  the format of the file in the filesystem
	 */
	public final EntryFormat getFormat() {
		return format;
	}

	@Override
	public final boolean equals(final Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null) {
			return false;
		} else if(obj instanceof FsItem) {
			final FsItem e = (FsItem)obj;
			// Names are compared case sensitively, so two items differing only in case are unequal
			// even though their hashes match.
			return ((fileSystem.equals(e.fileSystem)) && path.equals(e.path) && name.equals(e.name));
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Consistent with equals, because equal items have identical names and so identical
		// lowercased hashes.
		return hash;
	}

	/**
	 * Gets this {@code FsItem} as is.
	 * 
	 * @return as is
	 */
	public FsItem asItem() {
		return this;
	}

	/**
	 * Gets the path of this {@code FsItem} filesystem entry.
	 * 
	 * @return A {@code VfsPath} with item name filled on path string.
	 */
	public final VfsPath getPathNamed() {
		// Starts from a copy and appends the name as one more segment. An empty name is refused by
		// append, which leaves just the container path.
		VfsPath path = getPath();
		path.append(name);
		return path;
	}

	@Override
	public final String toString() {
		return name;
	}
}
