/*
 * Holds a slash-separated path as a string without leading or trailing slashes; the empty string
 * stands for the root. Every setter goes through normalize, and navigation edits the same object
 * in place, so callers take a copy (clone, copy or the copy constructor) when they need a stable
 * value. Assigning the public path field directly skips normalization. toString adds the outer
 * slashes back for display.
 */
package it.medieval.library.fs;

/**
 * The class {@code VfsPath} represent a common internal virtual fylesystem path implementation.
 * App's routines can traverse both real and virtual filesystems using this object.
 * <p>
 * The path is stored without leading and trailing slashes. All the path comparisons are case sensitives.
 *
 * @see FileSystem
 */
public final class VfsPath {
	
	/** The virtual filesystem path string */
	public String path = "";


	/**
	 * Builds an empty {@code VfsPath} pointing to the virtual filesystem root folder ('/').
	 */
	public VfsPath() {
	}

	/**
	 * Builds a new {@code VfsPath} object using a copy of this {@code VfsPath} attributes.
	 * 
	 * @param src a {@code VfsPath} object
	 */
	public VfsPath(final VfsPath src) {
		if(src != null) {
			// Copies the already normalized string; a null source leaves the root.
			path = src.path;
		}
	}

	/**
	 * Builds a new {@code VfsPath} object filled with a path string.
	 * 
	 * @param path the virtual file system path
	 */
	public VfsPath(final String path) {
		setPath(path);
	}

	/**
	 * Gets a copy of the given {@code VfsPath}, or a root path if it is null.
	 *
	 * @param src a {@code VfsPath} object or null
	 * @return a new {@code VfsPath} object
	 */
	public static final VfsPath copy(final VfsPath src) {
		// Maps null to a root path, so callers always get a usable object.
		return (src != null) ? (src.clone()) : (new VfsPath());
	}

	/**
	 * Gets a deep copy of this {@code VfsPath} object.
	 *
	 * @return A deep copy of this {@code VfsPath} object
	 */
	@Override
	public final VfsPath clone() {
		return new VfsPath(path);
	}

	/**
	 * Tells if the given path string is empty (indexing the root folder).
	 * 
	 * @param path a path string
	 * @return is this path empty?
	 */
	private static final boolean isEmpty(final String path) {
		return path.length() <= 0;
	}

	/**
	 * Normalizes a path to make that path "relative" although it points to an absolute folder.
	 * 
	 * @param path a path string
	 * @return the normalized path string
	 */
	private static final String normalize(final String path) {
		// Only outer slashes are stripped, and inner repeats stay. Examples: "//a/b//" becomes
		// "a/b", "///" becomes the empty root path, and null becomes "".
		String normal = "";

		// Normalizzazione
		if(path != null) {

			// Elimina gli slash in testa
			int pos = 0;
			while(pos < path.length() && path.charAt(pos) == '/') {
				pos++;
			}
			if(pos > 0) {
				normal = path.substring(pos);
			} else {
				normal = path;
			}

			// Elimina gli slash in coda
			pos = normal.length() - 1;
			int endPos = pos;
			while((pos >= 0) && (normal.charAt(pos) == '/')) {
				pos--;
			}
			if(pos < endPos) {
				normal = normal.substring(0, pos + 1);
			}
		}
		return normal;
	}

	/**
	 * Sets up this {@code VfsPath} object with a new path string.
	 * 
	 * @param path a path string, normalized here
	 */
	public final void setPath(final String path) {
		this.path = normalize(path);
	}

	/**
	 * Sets a new path segment (a folder name without slashes) to this {@code VfsPath} string.
	 * 
	 * @param segment the name of the segment to set
	 * @param level   the level of the segment that need to be set
	 * @return is correctly set?
	 */
	public final boolean setSegment(final String segment, final int level) {
		final String[] currPath = segments();
		// The root has no segments, so setSegment on it always returns false.
		if(level < 0 || level >= currPath.length) {
			return false;
		}
		// The segment is not normalized, so a value containing '/' adds levels. Example: "a/b/c"
		// with "x" at level 1 becomes "a/x/c".
		currPath[level] = segment;

		// Ricostruisce il path dai segmenti
		path = currPath[0];
		for(int i = 1; i < currPath.length; ++i) {
			path = path + '/' + currPath[i];
		}
		return true;
	}
	
	/**
	 * Returns true if this path points to the root folder.
	 * 
	 * @return is root?
	 */
	public final boolean isRoot() {
		return isEmpty(path);
	}

	/**
	 * Returns true if this path is the given path or one of its subfolders.
	 * A null or root path is the start of any path.
	 * 
	 * @param parent the parent path to check
	 * @return is of a sub-folder?
	 */
	public final boolean startsWith(final VfsPath parent) {
		if(parent != null && !isEmpty(parent.path)) {
			final int pos = parent.path.length();
			// The prefix must be followed by '/' or the end of the path, so "ab/c" does not start
			// with "a", while "a/c" and "a" do.
			return (path.startsWith(parent.path) && (path.length() == pos || path.charAt(pos) == '/'));
		}
		return true;
	}

	/**
	 * Appends a segment to the current folder path string.
	 * 
	 * @param name the name of the folder
	 * @return is this new path legal?
	 */
	public final boolean append(final String name) {
		final String next = normalize(name);
		// Names that normalize to empty are refused, and the path stays as it was.
		if(isEmpty(next)) {
			return false;
		}
		if(isEmpty(path)) {
			path = next;
		} else {
			// The name may hold several segments: "docs" plus "/x/y/" gives "docs/x/y".
			path = path + "/" + next;
		}
		return true;
	}

	/**
	 * Makes a move up in the fileysystem to a parent folder.
	 * 
	 * @return is a parent folder?
	 */
	public final boolean moveUp() {
		boolean ok = true;

		if(isEmpty(path)) {
			ok = false;
		} else {
			// Drops everything from the last slash onward: "a/b/c" becomes "a/b", and "a" becomes
			// the root.
			final int posSlash = path.lastIndexOf('/', path.length() - 1);
			path = (posSlash != -1) ? (path.substring(0, posSlash)) : ("");
		}
		return ok;
	}

	/**
	 * Gets the path partial count (segment are divided by slashes).
	 * The root folder has zero segments.
	 *
	 * @return the path partial count
	 */
	public final int segmentCount() {
		if(!isEmpty(path)) {
			// Counts slashes plus one, which agrees with segments() on a normalized path; "a/b/c"
			// has 3.
			int count = 1;
			for(int i = 0; i < path.length(); i++) {
			    if(path.charAt(i) == '/') {
		        	count++;
			    }
			}
			return count;
		} else {
			return 0;
		}
	}

	/**
	 * Gets a vector with the string representation of all the reachable segments by this path.
	 * The root folder has no segments.
	 * 
	 * @return An array of reachable segments of this path
	 */
	public final String[] segments() {
		return isEmpty(path) ? (new String[] { }) : path.split("/");
	}

	/**
	 * Tells if a given object is equal to this one.
	 * The comparison is case sensitive.
	 * 
	 * @return is this object equal to another object?
	 */
	@Override
	public final boolean equals(final Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null) {
			return false;
		} else if(obj instanceof VfsPath) {
			return path.equals(((VfsPath)obj).path);
		} else if(obj instanceof String) {
			// A String is normalized first, so "/a/b/" equals a path holding "a/b".
			return path.equals(normalize((String)obj));
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return path.hashCode();
	}


	@Override
	public final String toString() {
		// The root prints as "/", and any other path with slashes at both ends, such as "/a/b/".
		return isEmpty(path) ? ("/") : (new StringBuilder("/").append(path).append("/").toString());
	}
}
