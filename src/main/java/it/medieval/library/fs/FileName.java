/*
 * Wraps a file name string that is never null, and finds or replaces its extension, meaning the
 * text from the last dot onward. A dot at position 0 does not start an extension, so a name like
 * ".file" has none. Equality is exact and case sensitive, and it also accepts a plain String.
 */
package it.medieval.library.fs;

/**
 * The class {@code FileName} represent a basic filename string.
 * May contain a simple routine for file name extension management.
 */
public final class FileName {

	/** The name string of this filesystem file */
	private String name;

	/**
	 * Builds a new, empty {@code FileName} object.
	 */
	public FileName() {
		name = "";
	}

	/**
	 * Builds a new {@code FileName} object using a copy of a source object data.
	 * 
	 * @param src a {@code FileName} object
	 */
	public FileName(final FileName src) {
		name = (src != null) ? (src.name) : ("");
	}
	
	/**
	 * Builds a new {@code FileName} object using a copy of a string.
	 * 
	 * @param fileName a name string
	 */
	public FileName(final String fileName) {
		name = (fileName != null) ? (fileName) : ("");
	}

	/**
	 * Gets the position in the name string of the last dot before extension characters.
	 * A dot at the start of the name is not an extension.
	 *
	 * @param name    the name string
	 * @param minSize not used
	 * @return        the position of the last dot, or -1 if there is no extension
	 */
	private static final int lastDotIndex(final String name, final int minSize) {
		// The loop body runs at most once. It yields lastIndexOf('.') when that is above 0,
		// otherwise -1. Examples: "file.a.zip" gives 6, ".file" gives -1, and "file." gives 4.
		int i = -1 ;
		if(name != null) {
			int size = 0;
			while(size <= 0) {
				final int pos = name.lastIndexOf('.');
				if(pos <= 0) {
					break;
				}
				size++;
				i = pos;
			}
		}
		return i;
	}

	/**
	 * Gets the extension of this {@code FileName} object name including the starting dot.
	 * The string is the one starting from the latest dot in the name, so "file.a.zip" 
	 * extension is ".zip" and ".file" has no extension.
	 * 
	 * @return the name extension or an empty string if the file has no extension
	 */
	public final String getExtension() {
		return getExtension(false);
	}
	
	/**
	 * Gets the extension of this {@code FileName} object name.
	 * The string is the one starting from the latest dot in the name, so "file.a.zip" 
	 * extension is ".zip" (or "zip") and ".file" has no extension.
	 * 
	 * @param skipDot do you want to leave the dot out of the result?
	 * @return the extension string or an empty string if no extension is found
	 */
	public final String getExtension(final boolean skipDot) {
		final int i = lastDotIndex(name, 1);
		// skipDot moves the start one character past the dot: "file.a.zip" returns ".zip" or
		// "zip", and "file." returns "." or an empty string.
		return i != -1 ? name.substring(i + (!skipDot ? 0 : 1)) : "";
	}

	/**
	 * Sets the extension of this file name to a new one.
	 * Previous extension is now replaced by the new one. For no extension use NULL.
	 * 
	 * @param extension the new {@code FileName} extension
	 */
	public final void setExtension(final String extension) {
		// A null extension means none. A missing leading dot is added, so "zip" and ".zip" both
		// become ".zip".
		final String cleanExt = extension != null ? (extension != null ? (extension.startsWith(".") ? extension : ("." + extension)) : "") : "";

		int i = lastDotIndex(name, 1);
		// Everything before the old extension is kept. "a.txt" with "zip" becomes "a.zip", while
		// ".file" with "txt" becomes ".file.txt", because its dot is not an extension.
		final String dup = (i != -1) ? (name.substring(0, i)) : (name); 
		name = dup + cleanExt;
	}

	/**
	 * Creates and returns a copy of this object.
	 *
	 * @return A copy of this object.
	 */
	@Override
	public final Object clone() {
		return new FileName(new String(name));
	}

	/**
	 * Tells if a given object is equal to this one.
	 * The comparison is case sensitive.
	 * 
	 * @return is this object equal to another object?
	 */
	@Override
	public final boolean equals(final Object src) {
		if(src == this) {
			return true;
		} else if(src == null) {
			return false;
		} else if(src instanceof String) {
			// A String is compared with the name directly, case sensitively.
			return name.equals((String)src);
		} else if(src instanceof FileName) {
			return name.equals(((FileName)src).name);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Hashes the same string that equals compares, so equal names give equal hashes.
		return name.hashCode();
	}
	
	@Override
	public final String toString() {
		return name;
	}
}
