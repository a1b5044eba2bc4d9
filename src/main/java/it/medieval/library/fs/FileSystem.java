/*
 * Defines the operations every browsable filesystem provides, each addressed by the VfsPath of a
 * container plus, where needed, an entry name. Listing a container yields a DirectoryListing of
 * FsItems, and reading or writing yields streams the caller works with. Only the stream methods
 * and close declare checked exceptions; the others report failure through a boolean result or, for
 * getRealPath, null. Filesystems are Closeable, and FolderNavigator closes every one it has
 * stacked when it is itself closed.
 */
package it.medieval.library.fs;

import it.medieval.library.exception.DataFormatException;
import it.medieval.library.exception.WrongPasswordException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class {@code FileSystem} is the common base interface for App's internal filesystem objects.
 * <p>
 * Filesystems are also used by the {@code FolderNavigator} class to keep track of open filesystems.
 */
public abstract class FileSystem implements Closeable {

	/**
	 * Builds a new filesystem object. 
	 */
	protected FileSystem() {
	}

	/**
	 * Lists a specific container from this filesystem.
	 * 
	 * @param path       VfsPath of container to be listed
	 * @return           a new filesystem directory listing containing new items.
	 */
	public abstract DirectoryListing listFolder(final VfsPath path);

	/**
	 * Opens a file of this filesystem for writing.
	 * 
	 * @param path         the VfsPath of the folder of the data that must be created
	 * @param name         the name of the file entry that must be created
	 * @param format       the format of the new entry
	 * @param inputSize    the space allocated on the medium (if known) or -1
	 * @param inputDate    the modification time of the new entry
	 * @return             our new {@code OutputStream} for writing
	 * @throws IOException if impossible to write data here
	 */
	public abstract OutputStream openWrite(VfsPath path, final FileName name, EntryFormat format, final long inputSize, final long inputDate) throws IOException;
	
	/**
	 * Opens a file of this filesystem for reading.
	 * 
	 * @param path        path to folder of file to be opened
	 * @param name        name of file to be opened
	 * @param inputSize   the space allocated on the medium (if known) or -1
	 * @return            a new {@code InputStream} for reading (can be a decoder instance)
	 * @throws DataFormatException    if the data can't be decoded
	 * @throws WrongPasswordException if the password is wrong
	 * @throws IOException            if impossible to read data from here
	 */
	public abstract InputStream openInput(final VfsPath path, final FileName name, final long inputSize) throws DataFormatException, WrongPasswordException, IOException;

	/**
	 * Method called to prepare a new filesystem directory.
	 *
	 * @param path           VfsPath of the folder that must be created
	 * @param name           name of the folder that must be created
	 * @return               are the entries of this new container available?
	 */
	public abstract boolean createDirectory(final VfsPath path, final String name);

	/**
	 * Method called to rename an existing file or directory.
	 *
	 * @param path           VfsPath of the folder of the folder/file that must be renamed
	 * @param oldName        old folder/file name
	 * @param newName        new target folder/file name
	 * @return               if item is now renamed correctly
	 */
	public abstract boolean rename(final VfsPath path, final String oldName, final String newName);

	/**
	 * Asks for the path of a given container on the real filesystem behind this one.
	 * 
	 * @param path          the path of the container where the entry resides
	 * @return              the path of that container on the real filesystem, or null if it can't be resolved
	 */
	public abstract VfsPath getRealPath(final VfsPath path);

	/**
	 * Asks for the filesystem owning the current container.
	 * 
	 * @return             this filesystem.
	 */
	public FileSystem getFileSystem() {
		// The method is not final, so a subclass may name another owner; by default the owner is
		// this object.
		return this;
	}

	/**
	 * Deletes an item of this filesystem.
	 * 
	 * @param path         the path of the container
	 * @param name         name of the item that needs to be deleted
	 * @return             if the item was removed
	 */
	public abstract boolean delete(final VfsPath path, final String name);

	/**
	 * Tells if a given filesystem entry exists.
	 * 
	 * @param path         the path of the container
	 * @return             if this exists in this filesystem
	 */
	public abstract boolean exists(final VfsPath path);
	
	/**
	 * Tells if a given filesystem entry is writable.
	 * 
	 * @param path         the path of the container
	 * @return             if this can be written
	 */
	public abstract boolean canWrite(final VfsPath path);
}
