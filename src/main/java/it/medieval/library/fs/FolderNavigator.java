/*
 * Tracks where the user is browsing: the current FileSystem, the mutable VfsPath inside it, and
 * two parallel stacks that save each parent filesystem and the path it was left at. pushFileSystem
 * enters a nested filesystem at its root, goUp at that root pops back, and switchFileSystem and
 * open pop or replace levels; the two stacks are always pushed and popped together. Navigation
 * edits the current path in place and then calls refreshListing, which caches that folder's
 * listing, or null when it cannot be read. State changes hold lock, while inArchive and
 * cachedListing are atomics read without it.
 */
package it.medieval.library.fs;

import it.medieval.dualfm.AppResources;
import it.medieval.dualfm.R;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.fs.search.SearchFileSystem;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The class {@code FolderNavigator} holds a stack of {@code FileSystem}s being navigated
 * by the user.
 * <p>
 * Each time the user enters a nested filesystem (for example an archive or a search)
 * the previous {@code FileSystem} and its path are pushed to internal stacks, so that
 * going up from the nested root returns to them.
 *
 * @see FileSystem
 * @see ArchiveReader
 */
public final class FolderNavigator implements Closeable {
	
	/** Synchronization lock for synchronous FolderNavigator */
	private final Object lock;
	
	/** Current path inside the current filesystem */
	private VfsPath currentPath;
	
	/** Stack of the parent filesystems */
	private final Stack backStack;

	/** Stack of the paths in the parent filesystems */
	private final Stack pathStack;

	/** The current reference filesystem */
	private FileSystem current;

	/** Is this an archive filesytem? */
	private final AtomicBoolean inArchive;
	
	/** Current depth of a search stack */
	private int searchDepth;

	/** The {@code DirectoryListing} of current filesystem folder */
	private final AtomicReference cachedListing;

	
	/**
	 * Constructs an {@code FolderNavigator} on a given {@code FileSystem}.
	 *
	 * @param fileSystem the filesystem currently open
	 * @param path       the path to filesystem root of given filesystem
	 */
	public FolderNavigator(final FileSystem fileSystem, final VfsPath path) {
		// lock guards current, currentPath, both stacks and searchDepth. Java monitors are
		// reentrant, so switchFileSystem can call popState and pushFileSystem while already
		// holding it.
		lock = new Object();
		current = fileSystem;
		inArchive = new AtomicBoolean();
		// The starting path is copied so that navigation never edits the caller's object.
		currentPath = VfsPath.copy(path);
		backStack = new Stack();
		pathStack = new Stack();
		cachedListing = new AtomicReference();
	}
	
	/**
	 * Gets the current open filesystem path string.
	 * 
	 * @return the path relative to current filsystem.
	 */
	public final VfsPath getPath() {
		// peekPath returns the live object, so this copy keeps callers from moving the navigator.
		return new VfsPath(peekPath()); // Evita modifiche al path interno di peekPath
	}

	/**
	 * Gets the root path of this navigator, the first one kept in the path stack.
	 * 
	 * @return a VfsPath object representing filesystem root
	 */
	public final VfsPath getRootPath() {
		synchronized(lock) {
			// The bottom of pathStack is the root-filesystem path saved by the first push. With
			// nothing pushed, the live current path is returned rather than a copy.
			return !pathStack.isEmpty() ? ((VfsPath)pathStack.get(0)) : (currentPath);
		}
	}

	/**
	 * Tells if we are browsing an archive file.
	 * 
	 * @return is this an archive reader filesystem?
	 */
	public final boolean isInArchive() {
		return inArchive.get();
	}
	
	/**
	 * Gets the description of the current path, prefixed for searches and archives.
	 * 
	 * @return the description of the current path
	 */
	public final String getDescription() {
		// Search is checked before archive, and the search prefix is formatted with the current
		// count of nested searches.
		return (getFileSystem() instanceof SearchFileSystem) ? (String.format(AppResources.getString(R.string.path_search), getSearchDepth()) + ((peekPath().toString()))) : (getFileSystem() instanceof ArchiveReader) ? (AppResources.getString(R.string.path_archive) + ((peekPath().toString()))) : (peekPath().toString());
	}
	
	/**
	 * Is this filesystem pointing to it's root path?
	 * 
	 * @return is filesystem at his root?
	 */
	public final boolean isAtRoot() {
		synchronized(lock) {
			// True only with no nested filesystem and an empty current path.
			return pathStack.isEmpty() && currentPath.isRoot();
		}
	}

	/**
	 * Gets the open filesystem's root {@code FileSystem}.
	 * 
	 * @return the root {@code FileSystem}
	 */
	public final FileSystem getRootFileSystem() {
		synchronized(lock) {
			return !backStack.isEmpty() ? ((FileSystem)backStack.get(0)) : (current);
		}
	}
	
	/**
	 * Sets the current filsystem path and refreshes the listing.
	 * 
	 * @param newPath the new filesystem path string;
	 */
	public final void setFolder(final String newPath) {
		// The path is edited in place and normalized by setPath. The refresh result is ignored
		// here, so callers check getListing.
		peekPath().setPath(newPath);
		refreshListing();
	}

	/**
	 * Opens a path of the root filesystem, leaving the nested filesystems first; as
	 * {@link #enterFolder(String)}, a path that can't be listed is left and reported.
	 * 
	 * @param newPath the new path string in the root filesystem
	 */
	public final void open(final String newPath) {
		// When nested, the root filesystem sits at the bottom of backStack, so switchFileSystem
		// pops down to it; the levels it leaves are not closed.
		switchFileSystem(getRootFileSystem());
		// The old path is saved as a string so it can be restored if the new folder cannot be
		// listed.
		final String oldPath = peekPath().path;
		setFolder(newPath);
		if(getListing() == null) {
			peekPath().setPath(oldPath);
			refreshListing();
			// sneakyThrow raises the checked Exception without a throws clause. The outer throw
			// only satisfies the compiler, because the call never returns.
			throw sneakyThrow(new Exception("Can't open \"" + newPath + "\" folder: maybe it is not readable?"));
		}
	}

	/**
	 * Gets the listing of the current folder.
	 *
	 * @return     the last {@code DirectoryListing} read
	 */
	public final DirectoryListing getListing() {
		return (DirectoryListing)cachedListing.get();
	}

	/**
	 * Enters a subfolder of the current path; on failure the path is moved back up.
	 *
	 * @param folderName the name of the subfolder
	 */
	public final void enterFolder(final String folderName) {
		// append refuses names that normalize to empty, such as "" or "/", and in that case
		// nothing changes.
		if(!peekPath().append(folderName)) {
			return;
		}
		try {
			if(!refreshListing()) {
				throw new Exception("Can't enter into \"" + folderName + "\" folder: maybe it is not readable?");
			}
		} catch(final Exception value) {
			// On failure the last segment is removed and the listing reread, so the cached listing
			// matches the restored path before the exception propagates.
			peekPath().moveUp();
			refreshListing();
			throw sneakyThrow(value);
		}
	}

	/**
	 * Moves up one step in the current open filesystem.
	 * Remember that this filesystem has his parent path (or even a parent filesystem)
	 * that owns his root.
	 */
	public final void goUp() {
		// Inside a filesystem this moves up one segment. At its root it returns to the parent
		// filesystem and the path saved on entry. At the root of the bottom filesystem nothing
		// happens.
		if(!peekPath().isRoot()) {
			if(peekPath().moveUp()) {
				refreshListing();
			}
		} else if(popState()) { 
			refreshListing();
		}
	}
	
	/**
	 * Can the current folder of this filesystem be written?
	 * 
	 * @return can we write stuff here?
	 */
	public final boolean canWrite() {
		return getFileSystem().canWrite(peekPath());
	}

	/**
	 * Adds a new filesystem to the top of the filesystem stack and keeps
	 * the current path, so it can go back after it.
	 * 
	 * @param newFileSystem a new filesystem contained in the current path
	 */
	public final void pushFileSystem(final FileSystem newFileSystem) {
		// The new filesystem starts at its root, an empty path, and the listing is not refreshed
		// here.
		final VfsPath dummyPath = new VfsPath();
		synchronized(lock) {
			if(newFileSystem instanceof ArchiveReader) {
				inArchive.set(true);
			}
			if(newFileSystem instanceof SearchFileSystem) {
				searchDepth++;
			}
			// A copy is stacked, so later edits of the current path do not change the saved one.
			final VfsPath oldPath = new VfsPath(currentPath);
			backStack.push(current);
			pathStack.push(oldPath);
	
			current = newFileSystem;
			currentPath = dummyPath;
		}
	}

	/**
	 * Recalculate the current filsystem entries.
	 *
	 * @return if everything is ok
	 */
	public final boolean refreshListing() {
		// The cache is replaced even with null, so a failed read also discards the previous
		// listing.
		cachedListing.set(getFileSystem().listFolder(peekPath()));
		return (cachedListing.get() != null);
	}
	
	/**
	 * Closes all the {@code FolderNavigator} pushed filesystems and the current one.
	 * 
	 * @throws IOException  if the last filesystem can't be closed
	 */
	@Override
	public final void close() throws IOException {
		// The stacks are emptied under the lock and the filesystems closed outside it. Parents
		// close bottom first, and their errors are ignored; only an error from the current
		// filesystem is thrown. current and currentPath keep their values.
		FileSystem top = null;
		ArrayList allSources = null;
		synchronized(lock) {
			top = current;
			allSources = new ArrayList(backStack);
			searchDepth = 0;
			backStack.clear();
			pathStack.clear();
		}
		Iterator itera = allSources.iterator();
		while(itera.hasNext()) {
			try {
				((FileSystem)itera.next()).close();
			} catch(final Throwable value) {
			}
		}
		top.close();
	}
	
	/**
	 * Switches the current filesytem of this {@code FolderNavigator} to a given new one.
	 *
	 * @param newFilesystem the new filesystem to switch to
	 * @return is now this filesystem set up?
	 */
	public final boolean switchFileSystem(final FileSystem newFilesystem) {
		synchronized(lock) {
			// If the target is already current, nothing changes. If it is on the stack, levels are
			// popped until it is current. Otherwise the current level is replaced: with stack
			// [root] and current A, switching to B pops A and pushes B above root. With an empty
			// stack the pop fails, so the old current stays below B as its parent.
			if(current != newFilesystem) {
				if(backStack.contains(newFilesystem)) {
					while(current != newFilesystem) {
						popState();
					}
				} else {
					popState();
					pushFileSystem(newFilesystem);
				}
			}
		}
		return true;
	}

	/**
	 * Gets the current filesystem open for this {@code FolderNavigator}.
	 *
	 * @return the current open filesystem
	 */
	public final FileSystem getFileSystem() {
		synchronized(lock) {
			return current;
		}
	}

	/**
	 * @return current filesystem search depth (zero means no search is running now)
	 */
	private final int getSearchDepth() {
		synchronized(lock) {
			return searchDepth;
		}
	}
	
	/**
	 * Goes back to the previous open filesystem added to this {@code FolderNavigator}.
	 * 
	 * @return is now the previous filesystem open?
	 */
	private final boolean popState() {
		synchronized(lock) {
			if(backStack.isEmpty() || pathStack.isEmpty()) {
				return false;
			}
			// Leaving an archive clears inArchive unless another archive remains. The loop runs
			// before the pop, so it also checks the filesystem that is about to become current.
			if(current instanceof ArchiveReader) {
				inArchive.set(false);
				for(final Object parent: backStack) {
					if(parent instanceof ArchiveReader) {
						inArchive.set(true);
					}
				}
			}
			if(current instanceof SearchFileSystem) {
				searchDepth--;
			}
			current = (FileSystem)backStack.pop();
			currentPath = (VfsPath)pathStack.pop();
			return true;
		}
	}
	
	/**
	 * Gets the current open filesystem current path.
	 * 
	 * @return the path of current open filesystem
	 */
	private final VfsPath peekPath() {
		// Returns the live path object, which setFolder, enterFolder and goUp mutate directly.
		synchronized(lock) {
			return currentPath;
		}
	}

	/* Rilancia un'eccezione checked senza dichiararla */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// Type inference picks RuntimeException for T at the call sites, so a checked exception
		// passes without being declared. The cast is erased, and the original object is thrown
		// unchanged.
		throw (T) thrown;
	}
}
