/*
 * Presents the single header of a gzip archive as a listable entry that is always a file and never
 * a directory. Its info, name, equality and hash all come from that one header object, and each
 * returns null or a fixed value when the header is null.
 */
package it.medieval.library.gzip;

import it.medieval.library.archive.api.ArchiveEntry;
import it.medieval.library.archive.api.EntryInfo;

/** Entry descriptor for GZip archives. */
public final class GZipEntry extends ArchiveEntry {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/**
	 * Header of this archive, we have only one for gzip files. 
	 */
	private GZipHeader				  header;

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

	/** Constructors only visible to package classes. */
	protected GZipEntry(GZipHeader header) {
		// The header is kept by reference, so entries built from the same loaded header compare
		// equal.
		this.header =  header;
	}

// *************************************************************************************************
// * PUBLIC METHODS
// *************************************************************************************************

	@Override
	public final EntryInfo getInfo() {
		// A new GZipEntryInfo is built on each call; its constructor reads header fields, hence
		// the null check.
		return (header != null) ? new GZipEntryInfo(header) : null;
	}

	@Override
	public final boolean isDirectory() {
		return false;
	}

	@Override
	public final boolean isFile() {
		return true;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof GZipEntry) {
			GZipEntry other = (GZipEntry) obj;
			// Compares header references, not contents, so two null-header entries are equal.
			return this.header == other.header;
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		// A null header gives 0 + 301 = 301, matching equals for null-header entries.
		int val = (this.header != null) ? this.header.hashCode() : 0;
		return val + 301;
	}
	
	@Override
	public final String toString() {
		return (header != null) ? header.name : null;
	}

}
