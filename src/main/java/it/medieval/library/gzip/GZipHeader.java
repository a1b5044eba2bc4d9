package it.medieval.library.gzip;

/** GZip entry header container. */
final class GZipHeader {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** Flags for this entry header. */
	protected GZipFlags             flags;

	/** Entry modification time. */
	protected long					modTime;

	/** Entry name. */
	protected String				name;

	/** Entry comment. */
	protected String				comment;

	/** Checksum as read from input buffer. */
	protected int					crc;
	
	/** Uncompressed data size as read from input buffer. */
	protected int					size;

	/** Compressed data size as read from input buffer. */
	protected long				    compressedSize;

}
