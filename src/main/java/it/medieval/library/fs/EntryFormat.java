package it.medieval.library.fs;

/**
 * This enum represents the format of a filesystem entry.
 *
 * @see FileSystem
 */
public enum EntryFormat {

	/** Application default format */
	DEFAULT,

	/** Deflate32 format */
	DEFLATE32,

	/** Deflate64 format */
	DEFLATE64,

	/** Compuserve graphics interchange format */
	GIF,

	/** Vcard format */
	VCARD
}
