package it.medieval.library.gzip;

import it.medieval.library.archive.api.EntryInfo;

import java.util.Date;

/** Entry descriptor for GZip archives. */
public final class GZipEntryInfo extends EntryInfo {

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

	/** Constructors only visible to package classes. */
	protected GZipEntryInfo(GZipHeader header) {
		// modTime is already in milliseconds, as Date expects. compressedSize is narrowed to int,
		// and size is the footer's 32-bit value as read.
		super(header.name, header.comment, new Date(header.modTime), header.crc,
				(int) header.compressedSize, header.size);
	}

}
