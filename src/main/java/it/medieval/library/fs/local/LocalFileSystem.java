/*
 * Maps virtual paths straight onto java.io.File paths by their string form, so listing, streams,
 * folder creation, rename and delete run against local storage. One shared instance comes from
 * getInstance, because the constructor is private. listFolder builds a LocalFolder holding a
 * LocalItem for each entry, and each LocalItem queries its File live. Most operations report
 * failure by returning false, while opening a stream can throw.
 */
package it.medieval.library.fs.local;

import it.medieval.library.file.TimestampFileOutputStream;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.EntryFormat;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.VfsPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link FileSystem} over the local storage.
 * 
 */
public final class LocalFileSystem extends FileSystem
	{
	/**
	 * Set lazily by getInstance; it is guarded by the class lock because that method is static
	 * synchronized.
	 */
	private static LocalFileSystem instance = null;
	
	
	private LocalFileSystem()
		{
		super();
		}
	
	/**
	 * Method <b>getInstance</b>.
	 *
	 * @return the shared instance, created on first use
	 */
	public static final synchronized LocalFileSystem getInstance()
		{
		// Checked under the class lock, so concurrent first calls still create only one instance.
		if (instance == null)
			instance = new LocalFileSystem();
		
		return instance;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#listFolder(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final DirectoryListing listFolder(final VfsPath path)
		{
		// A null path falls back to a fresh VfsPath, and its string form then names the folder to
		// list.
		VfsPath folder = (path == null ? new VfsPath() : path);
		File[] files = (new File(folder.toString())).listFiles();
		// listFiles returns null when the path is not a listable directory or an I/O error occurs;
		// then no folder is built and null is returned.
		LocalFolder localFolder = (files == null ? null : new LocalFolder(this, folder));
		
		if (localFolder != null)
			for (int i=0; i<files.length; i++)
				if (files[i] != null)
					localFolder.addItem(new LocalItem(this, localFolder, localFolder.getFolderPath(), files[i].getName(), files[i]));
		
		return localFolder;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#openInput(it.medieval.library.fs.VfsPath, it.medieval.library.fs.FileName, long)
	 */
	@Override
	public final InputStream openInput(final VfsPath path, final FileName filename, final long totalBytes) throws FileNotFoundException
		{
		// The name is resolved against the path string; FileInputStream throws
		// FileNotFoundException when the file is missing, is a directory or cannot be opened.
		File file = new File(path.toString(), filename.toString());
		
		return new FileInputStream(file);
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#openWrite(it.medieval.library.fs.VfsPath, it.medieval.library.fs.FileName, it.medieval.library.fs.EntryFormat, long, long)
	 */
	@Override
	public final OutputStream openWrite(final VfsPath path, final FileName filename, final EntryFormat format, final long totalBytes, final long timestamp) throws IOException
		{
		File file = new File(path.toString(), filename.toString());
		
		// An absent file is first created empty; createNewFile can throw an IOException, which
		// passes to the caller.
		if (!file.exists())
			file.createNewFile();
		
		return new TimestampFileOutputStream(file, timestamp);
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#createDirectory(it.medieval.library.fs.VfsPath, java.lang.String)
	 */
	@Override
	public final boolean createDirectory(final VfsPath path, final String foldername)
		{
		File folder = new File(path.toString(), foldername);
		
		// An existing directory counts as success, so repeated calls return true; an existing
		// plain file with that name makes mkdir fail and return false.
		if (folder.exists() && folder.isDirectory())
			return true;
		
		return folder.mkdir();
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#rename(it.medieval.library.fs.VfsPath, java.lang.String, java.lang.String)
	 */
	@Override
	public final boolean rename(final VfsPath path, final String name, final String newName)
		{
		File file = new File(path.toString(), name);
		
		// a rename that only changes the case goes through a temporary name first
		if (name.equalsIgnoreCase(newName) && !name.equals(newName))
			{
			// For example, renaming a.txt to A.txt first moves the file to A.txt___A.txt, then to
			// A.txt. This keeps storage that ignores case from treating the two names as one
			// entry.
			File tmpFile = new File(path.toString(), (newName + "___" + newName));
			
			// If the temporary name is taken, this step is skipped and the direct rename is tried.
			// After the first renameTo, file points at the temporary name.
			if (!tmpFile.exists())
				{
				file.renameTo(tmpFile);
				file = tmpFile;
				}
			}
		
		// The method's result comes only from this final renameTo.
		return file.renameTo(new File(path.toString(), newName));
		}
	
	/**
	 * Returns the given path unchanged.
	 *
	 * @see it.medieval.library.fs.FileSystem#getRealPath(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final VfsPath getRealPath(final VfsPath directory)
		{
		return directory;
		}
	
	/**
	 * (non-Javadoc)
	 *
	 * @see it.medieval.library.fs.FileSystem#delete(it.medieval.library.fs.VfsPath, java.lang.String)
	 */
	@Override
	public final boolean delete(final VfsPath path, final String filename)
		{
		File file = new File(path.toString(), filename);
		
		// A missing entry counts as deleted, so deleting twice returns true; File.delete returns
		// false for a non-empty directory.
		if (!file.exists())
			return true;
		
		return file.delete();
		}
	
	/**
	 * Always returns <code>false</code>.
	 *
	 * @see it.medieval.library.fs.FileSystem#exists(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final boolean exists(final VfsPath parent)
		{
		return false;
		}
	
	/**
	 * Method <b>close</b>. Does nothing.
	 *
	 */
	@Override
	public final void close()
		{
		}
	
	/**
	 * Reports whether the path is writable; without a path the root "/" is checked.
	 *
	 * @see it.medieval.library.fs.FileSystem#canWrite(it.medieval.library.fs.VfsPath)
	 */
	@Override
	public final boolean canWrite(final VfsPath vpath)
		{
		// Starts false, so any Throwable raised while checking, such as a SecurityException,
		// leaves the answer false.
		boolean canWrite = false;
		
		try
			{
			canWrite = (new File(vpath == null ? "/" : vpath.toString())).canWrite();
			}
		catch (Throwable t) {}
		
		return canWrite;
		}
	}
