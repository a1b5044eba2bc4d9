/*
 * Checks a stored path against the local file system through java.io.File.
 */
package it.medieval.dualfm.cache;

import java.io.File;

/**
 * Tells whether a remembered path can still be used as a start folder.
 */
public final class PathChecker {

	/** Returns true when the path is a readable local directory; any exception reports false. */
	public static final boolean isValid(String path) {
		boolean valid = false;
		// A null path makes the File constructor throw, and the catch turns that into false.
		try {
			File f = new File(path);
			valid = f.isDirectory() && f.canRead();
		} catch(Throwable t) {
		}
		return valid;
	}
}
